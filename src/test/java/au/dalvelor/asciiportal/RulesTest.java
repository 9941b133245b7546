/*
 * Checks single rules of the game, each on a small level built from text rows through Host.play,
 * driven by keys and ticks and checked through the map, the clips and the screen. The last test
 * reads the glyphs the view draws at cells beside the map through shown. It flips display options
 * through the menu with toggle and checks where the player's image appears behind a portal after
 * option 3 and after option 2.
 */
package au.dalvelor.asciiportal;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The level's rules on levels of their own, and what the level screen draws.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void aFallingBarrelAndASpikedWallKill() {
        Host host = new Host();
        Map map = host.play("####", "#O #", "#  #", "#@ #", "####");
        host.ticks(1);
        assertTrue(map.isDead());

        // The first host's activity is finished before a new Host builds the second level.
        host.main.finish();
        host = new Host();
        map = host.play("####", "#@\"#", "####");
        host.key(KEYCODE_DPAD_RIGHT);
        host.ticks(1);
        assertTrue(map.isDead());
        assertTrue(host.screen().contains("You died"));
    }

    @Test
    public void copiersCopyAndTreadsCarry() {
        Host host = new Host();
        Map map = host.play("#######", "# &   #", "# =   #", "#     #", "#   @ #", "####)##");
        host.ticks(3);
        // After three ticks exactly two '■' glyphs are on screen.
        assertEquals(2, host.screen().chars().filter(c -> c == '■').count());
        assertTrue(host.played(R.raw.sound_dispenser));
        assertEquals("the tread carries the player on", 5, map.getPlayer().pos.x);
    }

    @Test
    public void aFieldClearsThePortals() {
        Host host = new Host();
        Map map = host.play("#######", "#     #", "#  @ %#", "#######");
        host.key(KEYCODE_DPAD_LEFT);
        host.key(KEYCODE_X);
        host.ticks(1);
        host.key(KEYCODE_DPAD_DOWN);
        host.key(KEYCODE_Z);
        host.ticks(1);
        // Blue was fired left and yellow fired down, and the yellow portal is found at (2, 3)
        // below where the player stood.
        assertEquals(Map.PORTAL_YELLOW, map.getCell(new Coord(2, 3)).getPortal().type);
        host.key(KEYCODE_DPAD_RIGHT);
        // Right is held for three ticks, by which time the collapse clip has played; one more tick
        // and neither portal object remains on the map.
        host.down(KEYCODE_DPAD_RIGHT);
        host.ticks(3);
        assertTrue(host.played(R.raw.sound_collapseportals));
        host.ticks(1);
        assertNull(map.getObject(Map.PORTAL_BLUE));
        assertNull(map.getObject(Map.PORTAL_YELLOW));
    }

    /**
     * Passes x and y straight to host.cell with the map, then turns the cell's glyph into a plain
     * char through Host.text, so asserts can compare characters.
     */
    static char shown(Host host, Map map, int x, int y) {
        return Host.text(host.cell(map, x, y).c);
    }

    /**
     * Opens the menu, goes two items down and enters, then goes option items down and enters to
     * flip that entry, and backs out twice to the level. Each Enter acts on the item the downs
     * before it reached, so the order of keys matters.
     */
    static void toggle(Host host, int option) {
        host.key(KEYCODE_MENU);
        host.keys(KEYCODE_DPAD_DOWN, 2);
        host.key(KEYCODE_ENTER);
        host.keys(KEYCODE_DPAD_DOWN, option);
        host.key(KEYCODE_ENTER);
        host.key(KEYCODE_BACK);
        host.key(KEYCODE_BACK);
    }

    @Test
    public void theWallBehindAPortalShowsTheOtherTurnedOrShifted() {
        Host host = new Host();
        Map map = host.play("##########", "#        #", "#     @  #", "##########");
        // blue on the left wall, facing left; yellow in the floor down right, facing down
        host.key(KEYCODE_DPAD_LEFT);
        host.key(KEYCODE_X);
        host.ticks(2);
        host.key(KEYCODE_DPAD_RIGHT);
        host.key(KEYCODE_DPAD_DOWN);
        host.key(KEYCODE_Z);
        host.ticks(2);
        assertEquals(Map.PORTAL_YELLOW, map.getCell(new Coord(7, 3)).getPortal().type);
        // The wall cell at (0, 2), where blue was fired, still draws as a solid '█'.
        assertEquals('█', shown(host, map, 0, 2));

        // the player stands up left of the yellow portal: turned, that is down left of blue
        assertEquals('☻', shown(host, map, -1, 3));
        assertNotEquals('☻', shown(host, map, -1, 1));
        // With option 3 flipped, the player's image moves from row 3 to row 1; flipping option 2
        // then leaves it on neither row.
        toggle(host, 3);
        assertEquals('☻', shown(host, map, -1, 1));
        assertNotEquals('☻', shown(host, map, -1, 3));
        toggle(host, 2);
        assertNotEquals('☻', shown(host, map, -1, 1));
        assertNotEquals('☻', shown(host, map, -1, 3));
    }
}
