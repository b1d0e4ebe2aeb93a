/*
 * Drives the workshop browser activity under Robolectric. It types a link into the first EditText
 * that the CustomButtonsTest helper returns, then presses the pick button, which it finds by its
 * label. A link on a host other than Steam's is expected to put an error on the field and leave
 * the activity open. A Steam item link is expected to finish the activity with RESULT_OK.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkshopBrowserTest {
    @Test
    public void aPickedItemGoesBackAsItsId() {
        WorkshopBrowserActivity activity = Robolectric.buildActivity(WorkshopBrowserActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        EditText item = CustomButtonsTest.all(screen, EditText.class).get(0);
        item.setText("https://example.com/sharedfiles/filedetails/?id=12");
        CustomButtonsTest.withText(screen, "选择此项目").performClick();
        assertNotNull(item.getError());
        assertFalse(activity.isFinishing());

        // The trailing searchtext parameter is expected to be dropped, so the workshop_item extra
        // carries only the bare numeric id.
        item.setText("https://steamcommunity.com/sharedfiles/filedetails/?id=104479&searchtext=x");
        CustomButtonsTest.withText(screen, "选择此项目").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("104479", shadowOf(activity).getResultIntent().getStringExtra("workshop_item"));
    }
}
