/*
 * Checks that letter keys and game controller buttons drive the same moves, aim and portal shots
 * as the D-pad and fire keys, by playing level 1 of the default pack from the title and reading
 * the map's fields after each key. Each key() sends both the key down and key up, so a direction
 * key is never left held for the ticks that follow.
 */
package au.dalvelor.asciiportal;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Letters and game controller buttons play as the D-pad and fire keys do.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    @Test
    public void lettersAndControllerButtonsPlay() {
        Host host = new Host();
        // The centre key acts as fire on the title menu, whose first item, New game, is the one
        // selected at start.
        host.key(KEYCODE_DPAD_CENTER);
        Map map = host.map();
        host.key(KEYCODE_A);
        host.key(KEYCODE_A);
        host.ticks(1);
        assertEquals(15, map.getPlayer().pos.x);
        // W and S only turn the aim here, going by shoot_.y: up gives -1 and down brings it back
        // to 0.
        host.key(KEYCODE_W);
        assertEquals(-1, map.shoot_.y);
        host.key(KEYCODE_S);
        assertEquals(0, map.shoot_.y);

        // Going by MapState, only fire_b fires blue, fire_a fires yellow and fire_c clears both
        // portals, so these buttons must map to those keys; the ticks let the shot fly until it
        // lands.
        host.key(KEYCODE_BUTTON_R1);
        host.ticks(4);
        assertEquals(Map.PORTAL_BLUE, map.getCell(new Coord(0, 6)).getPortal().type);
        host.key(KEYCODE_D);
        host.key(KEYCODE_BUTTON_A);
        host.ticks(2);
        assertEquals(Map.PORTAL_YELLOW, map.getCell(new Coord(19, 6)).getPortal().type);
        host.key(KEYCODE_BUTTON_C);
        host.ticks(1);
        assertNull(map.getObject(Map.PORTAL_BLUE));
        assertNull(map.getObject(Map.PORTAL_YELLOW));
    }
}
