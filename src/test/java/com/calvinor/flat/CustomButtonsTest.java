/*
 * Drives the custom-buttons screen under Robolectric by clicking through its add, edit and remove
 * dialogs, then reloads the file CustomButtons wrote and checks its entries. It also calls
 * CustomButtons' helpers directly for command rules, labels, JSON round trips and slot layout. The
 * helpers all and withText find views by type or text, either in the activity's content view or in
 * the newest AlertDialog's decor view. dialog idles the main looper before fetching, so a dialog
 * posted by a click is showing. save presses the positive button and idles again, so the write and
 * list refresh have run before the file is reloaded.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomButtonsTest {

    /**
     * Walks the tree depth first and collects every view of the given type, the root included, in
     * pre-order. Index 0 is therefore the first match in layout order, which is what fields.get(1)
     * and the ImageView lookup depend on.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /**
     * Returns the first TextView, buttons included, whose text equals text exactly. It throws an
     * AssertionError rather than returning null, so a missing label fails with the text it looked
     * for.
     */
    static View withText(View root, String text) {
        for (TextView view : all(root, TextView.class)) if (text.contentEquals(view.getText())) return view;
        throw new AssertionError("no " + text);
    }

    /**
     * This is the latest dialog shown, which can be an error message dialog rather than the editor
     * when one was opened after it.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    private static void save() {
        // The dialog may stay open when the input is refused, as the second test expects, so
        // callers check the file or the dialog afterwards.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buttonsAreAddedListedEditedAndRemoved() throws Exception {
        // setup() runs create, start and resume, so the list and the add button exist before
        // anything is clicked.
        CustomButtonsActivity activity = Robolectric.buildActivity(CustomButtonsActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        withText(screen, "添加按钮").performClick();
        List<EditText> fields = all(dialogView(), EditText.class);
        // The second edit field is the label; a new key button defaults it to "G", and the saved
        // key KEY_G confirms the default key.
        EditText label = fields.get(1);
        assertEquals("G", label.getText().toString());
        label.setText("NO");
        save();
        List<CustomButtons.Entry> saved = CustomButtons.load(CustomButtons.file(activity));
        assertEquals(1, saved.size());
        assertEquals("KEY_G", saved.get(0).key);
        assertEquals("NO", saved.get(0).label);
        ImageView icon = all(screen, ImageView.class).get(0);
        // The icon bitmap is 256 pixels wide while the view is laid out at 44 dp; at density 2.0,
        // for example, the expected view width is 88.
        assertEquals(256, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // the row keeps the icon at the 44 dp it asks for, whatever the bitmap's size
        assertEquals(Math.round(44 * activity.getResources().getDisplayMetrics().density), icon.getWidth());

        // a command button, then the first one edited
        withText(screen, "添加按钮").performClick();
        // In Command mode the first edit field is the command text. The label is left untouched
        // and is derived from the command: "+duck; +attack" gives "DUCK". The new button takes the
        // slot right after the first one.
        withText(dialogView(), "Command").performClick();
        all(dialogView(), EditText.class).get(0).setText("+duck; +attack");
        save();
        saved = CustomButtons.load(CustomButtons.file(activity));
        assertEquals("+duck; +attack", saved.get(1).consoleCommand);
        assertEquals("DUCK", saved.get(1).label);
        assertEquals(saved.get(0).slot + 1, saved.get(1).slot);

        // Each row shows "label  ·  key", and the row itself is the grandparent of that text.
        // Clicking a row opens the editor titled for changing a button instead of adding one.
        View row = (View) withText(screen, "NO  ·  G").getParent().getParent();
        row.performClick();
        assertEquals("更改按钮", org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString());
        all(dialogView(), EditText.class).get(1).setText("G2");
        save();
        saved = CustomButtons.load(CustomButtons.file(activity));
        assertEquals("G2", saved.get(0).label);
        // Editing replaces the entry in place, so the count stays at two.
        assertEquals(2, saved.size());

        row = (View) withText(screen, "G2  ·  G").getParent().getParent();
        // A long click asks for removal, and save confirms it. Only the command entry remains.
        row.performLongClick();
        save();
        saved = CustomButtons.load(CustomButtons.file(activity));
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).isCommand());
    }

    @Test
    public void badInputKeepsTheDialogOpenWithItsMessage() throws Exception {
        CustomButtonsActivity activity = Robolectric.buildActivity(CustomButtonsActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        withText(screen, "添加按钮").performClick();
        AlertDialog editor = dialog();
        EditText label = all(dialogView(), EditText.class).get(1);
        // An empty label is refused with an inline error on the field, and the editor stays open
        // rather than closing.
        label.setText("");
        save();
        assertEquals("1 到 4 个字符", label.getError().toString());
        assertTrue(editor.isShowing());

        label.setText("G");
        Spinner chord = all(dialogView(), Spinner.class).get(1);
        // The +1 skips the spinner's first position, so the chord key is set to KEY_G, the same
        // key as the main key.
        chord.setSelection(CustomButtonKeys.indexOf("KEY_G") + 1);
        // Idling lets the spinner's selection callback run before the save reads it.
        ShadowLooper.idleMainLooper();
        save();
        // Picking one key twice brings up a separate message dialog, which dialog() now returns;
        // it is dismissed so the editor underneath can be used again.
        assertEquals("选择两个不同的按键，或“无”。",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();

        // The editor was kept open, so from here on the test works through the saved editor
        // reference instead of dialog().
        withText(editor.getWindow().getDecorView(), "Command").performClick();
        EditText command = all(editor.getWindow().getDecorView(), EditText.class).get(0);
        // Only blanks and separators leave no command parts. The field shows commandError's own
        // text, and the file is never created because no save went through.
        command.setText(" ; ");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CustomButtons.commandError(" ; "), command.getError().toString());
        assertTrue(editor.isShowing());
        assertFalse(CustomButtons.file(activity).exists());
    }

    @Test
    public void commandRulesDecideHoldAndToggle() {
        // In these cases a single + part is enough to hold ("say hi; +attack") while a plain
        // "noclip" does not hold. Toggle fails when a plain part follows, or when the + command
        // has an argument.
        assertTrue(CustomButtons.holdsCommands("say hi; +attack"));
        assertFalse(CustomButtons.holdsCommands("noclip"));
        assertTrue(CustomButtons.canToggle("+duck; +attack"));
        assertFalse(CustomButtons.canToggle("+attack; say hi"));
        assertFalse(CustomButtons.canToggle("+speed 1"));
        // Parts are trimmed, and the empty ones left by ";;" and a trailing ";" are dropped.
        assertEquals(Arrays.asList("+duck", "+attack"), CustomButtons.commandParts(" +duck ;; +attack ;"));
        assertNull(CustomButtons.commandError("say hi"));
        // A newline inside the command and a 256-character command are both refused.
        assertNotNull(CustomButtons.commandError("say\nkill"));
        assertNotNull(CustomButtons.commandError("x".repeat(256)));
        CustomButtons.Entry toggled = CustomButtons.Entry.ofCommand(1, 0, "+attack; say hi", "ATT",
                CustomButtons.Shape.CIRCLE, CustomButtons.Mode.TOGGLE);
        // This command cannot toggle, so effectiveMode gives HOLD even though TOGGLE was asked
        // for.
        assertEquals(CustomButtons.Mode.HOLD, toggled.effectiveMode());
        // A command label is the first four letters, upper-cased: "+attack2" gives "ATTA". A key
        // label puts the second key's letter first: ("KEY_R", "KEY_E") gives "E+R", and KEY_LSHIFT
        // shows as "S".
        assertEquals("ATTA", CustomButtons.defaultCommandLabel("+attack2"));
        assertEquals("E+R", CustomButtons.defaultLabel("KEY_R", "KEY_E"));
        assertEquals("S+E", CustomButtons.defaultLabel("KEY_E", "KEY_LSHIFT"));
        // A label longer than four characters gives null; a command label is trimmed.
        assertNull(CustomButtons.normalizeLabel("TOOLONG", "KEY_G", null));
        assertEquals("AB", CustomButtons.normalizeCommandLabel("  AB ", "kill"));
    }

    @Test
    public void filesKeepButtonsAndRefuseBrokenOnes() throws Exception {
        List<CustomButtons.Entry> entries = Arrays.asList(
                new CustomButtons.Entry(4, 0, "KEY_E", "KEY_LSHIFT", "S+E", CustomButtons.Shape.SHARP, CustomButtons.Mode.TOGGLE),
                CustomButtons.Entry.ofCommand(9, 2, "say \"hi\"", "SAY", CustomButtons.Shape.SQUARE, CustomButtons.Mode.HOLD));
        // The JSON carries a version 2 field. After the round trip, keySpec lists the chord key
        // first: "KEY_LSHIFT + KEY_E".
        String json = CustomButtons.toJson(entries);
        assertTrue(json.contains("\"version\": 2"));
        List<CustomButtons.Entry> back = CustomButtons.fromJson(json);
        assertEquals("KEY_LSHIFT + KEY_E", back.get(0).keySpec());
        assertEquals(CustomButtons.Mode.TOGGLE, back.get(0).mode);
        assertEquals("say \"hi\"", back.get(1).consoleCommand);
        // With ids 4 and 9, nextId gives 10. With slots 0 and 2, nextSlot gives 1, the gap, and
        // lastSlot gives 2, the highest slot used.
        assertEquals(10, CustomButtons.nextId(back));
        assertEquals(1, CustomButtons.nextSlot(back));
        assertEquals(2, CustomButtons.lastSlot(back));
        // Each variant breaks exactly one rule: a duplicate id, the same key twice, an empty
        // label, or an unknown shape name. fromJson must throw JSONException for every one.
        for (String bad : new String[] {
                json.replace("\"id\": 9", "\"id\": 4"),
                json.replace("KEY_LSHIFT", "KEY_E"),
                json.replace("\"SAY\"", "\"\""),
                json.replace("sharp", "star")}) {
            try {
                CustomButtons.fromJson(bad);
                fail(bad);
            } catch (JSONException expected) {
            }
        }
        // Rects are read as left, top, right, bottom: slot 1 lies below slot 0, slot 6 lies to its
        // right, and the two together are centred on 0.5 horizontally.
        float[] first = CustomButtons.slotRect(0, 7), below = CustomButtons.slotRect(1, 7), next = CustomButtons.slotRect(6, 7);
        assertTrue(below[1] >= first[3]);
        assertTrue(next[0] >= first[2]);
        assertEquals(.5f, (first[0] + next[2]) / 2, 1e-4);
    }
}
