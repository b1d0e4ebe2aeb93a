/*
 * Checks two input filters used by the workshop code. WorkshopLinks.itemPage is expected to turn a
 * pasted item link into a canonical Steam item page, and to return null rather than throw for
 * anything else. AddonIconSource.allowedImage is expected to accept preview images only from
 * Steam's user-content host over https.
 */
package com.calvinor.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorkshopLinksTest {
    @Test
    public void itemPageRefusesWhatNamesNoItemWithoutThrowing() {
        // The leading space and the searchtext parameter are expected to be removed, leaving only
        // the id in the page address.
        assertEquals("https://steamcommunity.com/sharedfiles/filedetails/?id=104603291",
                WorkshopLinks.itemPage(" https://steamcommunity.com/sharedfiles/filedetails/?id=104603291&searchtext=x"));
        // The refused cases are blank text, a bare map name, a non-numeric id, zero, an id too
        // large for a long, a foreign host, a malformed link and null.
        for (String field : new String[] {"", "  ", "gm_construct", "12ab", "0", "99999999999999999999999",
                "https://example.com/sharedfiles/filedetails/?id=1", "https://steamcommunity.com/ bad", null})
            assertNull(field, WorkshopLinks.itemPage(field));
    }

    @Test
    public void previewImagesComeOnlyFromSteamOverHttps() {
        assertTrue(AddonIconSource.allowedImage("https://images.steamusercontent.com/ugc/1/A/"));
        assertFalse(AddonIconSource.allowedImage("http://images.steamusercontent.com/ugc/1/A/"));
        // Credentials in the authority and a host that only begins with the Steam host name must
        // both be refused.
        assertFalse(AddonIconSource.allowedImage("https://user:pw@images.steamusercontent.com/a"));
        assertFalse(AddonIconSource.allowedImage("https://steamusercontent.com.example.org/a"));
        assertFalse(AddonIconSource.allowedImage(""));
    }
}
