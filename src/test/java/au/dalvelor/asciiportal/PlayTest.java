/*
 * Drives the game end to end through a Host by feeding key presses and clock ticks, then checks
 * the map, the clips played, the screen text and the saved progress. The first test starts a new
 * game with Enter and clears three levels in turn. After each Enter it takes the map again from
 * host.map(), and the asserted level names change with it. The second test loads a level from text
 * rows whose player dies on the first tick. It checks that keys no longer move that player and
 * that Enter gives a map that is not dead.
 */
package au.dalvelor.asciiportal;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Default pack played from New game through its last level, by keys.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Presses the key, lets the given number of ticks pass while it stays down, and only then
     * releases it, so every tick in between sees the key held rather than tapped.
     */
    static void walk(Host host, int key, int ticks) {
        host.down(key);
        host.ticks(ticks);
        host.up(key);
    }

    /**
     * Reads the level reached in the Default pack from the activity's preferences, with 1 when
     * nothing is stored; each cleared level raises it by one, as the asserts of 2, 3 and 4 show.
     */
    static int reached(Host host) {
        return host.main.getPreferences().getInt("Default", 1);
    }

    @Test
    public void newGamePlaysEveryLevelToItsExitAndEndsOnTheTitle() {
        Host host = new Host();
        host.key(KEYCODE_ENTER);
        Map map = host.map();
        assertEquals("First Steps", map.getName());
        // Entering the first level switches the music from the menu track to the ascii track.
        assertEquals(R.raw.music_ascii, host.music());
        assertTrue(host.screen().contains(map.getMessage()));
        // paused and resumed while a step is posted: still one step a tick
        host.controller.pause().resume();
        // walk to the ladder, climb it, walk to the exit
        walk(host, KEYCODE_DPAD_LEFT, 9);
        walk(host, KEYCODE_DPAD_UP, 6);
        assertEquals(2, map.getPlayer().pos.y);
        walk(host, KEYCODE_DPAD_LEFT, 4);
        assertTrue(map.isExit());
        assertTrue(host.played(R.raw.sound_win));
        assertTrue(host.screen().contains("Done! 16 moves, 0 portals"));
        assertEquals(2, reached(host));

        host.key(KEYCODE_ENTER);
        map = host.map();
        assertEquals("Through the Glass", map.getName());
        walk(host, KEYCODE_DPAD_RIGHT, 5);
        // blue through the glass onto the ceiling beyond, yellow into the floor below
        host.key(KEYCODE_DPAD_UP);
        host.key(KEYCODE_X);
        assertTrue(host.played(R.raw.sound_gunshot));
        // The blue shot takes one tick to land, and then sits in the top row at column 12.
        host.ticks(1);
        assertEquals(Map.PORTAL_BLUE, map.getCell(new Coord(12, 0)).getPortal().type);
        assertTrue(host.played(R.raw.sound_portalshot));
        // Three taps of down turn the aim before yellow is fired; two ticks let that shot land and
        // the player pass through.
        host.keys(KEYCODE_DPAD_DOWN, 3);
        host.key(KEYCODE_Z);
        host.ticks(2);
        assertTrue(host.played(R.raw.sound_portalthrough));
        assertTrue(map.getPlayer().pos.x > 9);
        walk(host, KEYCODE_DPAD_RIGHT, 6);
        assertTrue(map.isExit());
        // The level ends having counted two portals, one for each colour fired.
        assertEquals(2, map.getPortals());
        assertEquals(3, reached(host));

        host.key(KEYCODE_ENTER);
        map = host.map();
        assertEquals("Push and Press", map.getName());
        // push the block onto the switch, past the trigger, and climb over it
        walk(host, KEYCODE_DPAD_RIGHT, 9);
        assertTrue(host.screen().contains("A block can hold a switch down."));
        assertTrue(host.played(R.raw.sound_switchhit) && host.played(R.raw.sound_dooropen));
        // The first walk has pushed the block to column 9.
        assertEquals(9, map.getObject(Map.BLOCK).pos.x);
        host.ticks(4);
        walk(host, KEYCODE_DPAD_RIGHT, 9);
        assertTrue(map.isExit());
        assertEquals(4, reached(host));

        host.key(KEYCODE_ENTER);
        // After the pack's last level, Enter leads to the main menu state, which waitFor waits on.
        host.waitFor(MainMenuState.class);
        assertTrue(host.screen().contains("New game"));
    }

    @Test
    public void aDeadPlayerReloadsTheLevel() {
        Host host = new Host();
        // play builds a level from the given rows and returns its map.
        Map map = host.play("#####", "#@  #", "#XXX#", "#####");
        host.ticks(1);
        assertTrue(map.isDead());
        assertTrue(host.played(R.raw.sound_crush));
        assertTrue(host.screen().contains("You died"));
        // While dead, a right key leaves the player at column 1.
        host.key(KEYCODE_DPAD_RIGHT);
        assertEquals(1, map.getPlayer().pos.x);

        // Enter reloads the level, so the host's map is no longer dead.
        host.key(KEYCODE_ENTER);
        assertFalse(host.map().isDead());
    }
}
