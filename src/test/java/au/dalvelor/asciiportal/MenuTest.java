/*
 * Checks the title menu, the in-game menu and Select Level by their effect on the screen and the
 * loaded map. The selected menu item is drawn in yellow and the others in white, so colour() finds
 * which item is selected by reading the foreground of the first letter of the first row holding
 * the text.
 */
package au.dalvelor.asciiportal;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import au.dalvelor.utils.Color;
import au.dalvelor.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The title menu, the in-game menu and Select Level.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /** The colour of the text's first letter on the screen. */
    static Color colour(Host host, String text) {
        String[] rows = host.screen().split("\n");
        for (int y = 0; y < rows.length; y++) {
            // indexOf gives the column, which is also the window's x, because screen() writes one
            // character for each cell in a row.
            int x = rows[y].indexOf(text);
            if (x >= 0)
                return host.window().get(x, y).fg;
        }
        throw new AssertionError(text + " is not on the screen");
    }

    @Test
    public void titleMenuWrapsGoesBackToTheTitleMapAndQuits() {
        Host host = new Host();
        assertEquals(Color.yellow, colour(host, "New game"));
        // Up from the first item wraps to QUIT, the last, and down from there wraps back to New
        // game.
        host.key(KEYCODE_DPAD_UP);
        assertEquals(Color.yellow, colour(host, "QUIT"));
        assertEquals(Color.white, colour(host, "New game"));
        host.key(KEYCODE_DPAD_DOWN);
        assertEquals(Color.yellow, colour(host, "New game"));

        // Back on the title menu shows the title map with no player; a fire key such as space
        // brings the menu back.
        host.key(KEYCODE_BACK);
        MapState title = host.waitFor(MapState.class);
        assertFalse(title.hasPlayer());
        String before = host.screen();
        // Four ticks move the title map's barrels, so the screen has to change.
        host.ticks(4);
        assertNotEquals("the barrels move", before, host.screen());
        host.key(KEYCODE_SPACE);
        host.waitFor(MainMenuState.class);

        host.key(KEYCODE_DPAD_UP);
        host.key(KEYCODE_ENTER);
        assertTrue(host.main.isFinishing());
    }

    @Test
    public void gameMenuResumesReloadsAndQuitsToTheTitle() {
        Host host = new Host();
        host.key(KEYCODE_ENTER);
        Map map = host.map();
        MapState level = host.waitFor(MapState.class);
        // Holding right moves the player once on the key down and again on the ticks while it
        // stays held.
        host.down(KEYCODE_DPAD_RIGHT);
        host.ticks(2);
        host.up(KEYCODE_DPAD_RIGHT);
        assertEquals(18, map.getPlayer().pos.x);

        host.key(KEYCODE_MENU);
        String screen = host.screen();
        assertTrue(screen.contains("Resume") && screen.contains("Reload") && screen.contains("Options"));
        assertFalse(screen.contains("New game"));
        // The first item, Resume, returns the very same MapState with the player where it was.
        host.key(KEYCODE_ENTER);
        assertSame(level, host.state());
        assertEquals(18, host.map().getPlayer().pos.x);

        // Back opens the same menu as the menu key; the second item, Reload, reads the level again
        // into the same MapState, so the player is back at the start, x 16.
        host.key(KEYCODE_BACK);
        host.key(KEYCODE_DPAD_DOWN);
        host.key(KEYCODE_ENTER);
        assertSame(level, host.state());
        assertEquals(16, host.map().getPlayer().pos.x);

        host.key(KEYCODE_MENU);
        // Up from Resume wraps to the last item, which quits to the title menu.
        host.key(KEYCODE_DPAD_UP);
        host.key(KEYCODE_ENTER);
        host.waitFor(MainMenuState.class);
        assertTrue(host.screen().contains("New game"));
    }

    @Test
    public void selectLevelOffersTheLevelsReachedAndLoadsOne() {
        Host host = new Host();
        Preferences.Editor e = host.main.getPreferences().edit();
        // With level 3 reached in Default, Select Level starts on 3.
        e.putInt("Default", 3);
        e.commit();
        host.key(KEYCODE_DPAD_DOWN);
        host.key(KEYCODE_ENTER);
        host.waitFor(SelectLevelState.class);
        assertTrue(host.screen().contains("<  3 >"));
        // Right from 3, the highest, wraps to 1, and left twice goes 1 to 3 to 2; Enter loads
        // level 2.
        host.key(KEYCODE_DPAD_RIGHT);
        assertTrue(host.screen().contains("<  1 >"));
        host.keys(KEYCODE_DPAD_LEFT, 2);
        assertTrue(host.screen().contains("<  2 >"));
        host.key(KEYCODE_ENTER);
        assertEquals("Through the Glass", host.map().getName());
    }
}
