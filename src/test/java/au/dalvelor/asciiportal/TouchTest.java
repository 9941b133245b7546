package au.dalvelor.asciiportal;

import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.MotionEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import au.dalvelor.android.AsciiView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Touches on the map view, the GamePad and the fire buttons, one finger or several.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    /** Sends a touch of one finger or more, each at an x, y pair. */
    static void touch(Host host, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        host.main.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen position of the map view's cell dx, dy from the centre cell. */
    static float[] at(Host host, int dx, int dy) {
        AsciiView v = host.view();
        int x = 0;
        int y = 0;
        while (v.getX(x) < dx)
            x++;
        while (v.getY(y) < dy)
            y++;
        return new float[] { x + 2, y + 2 };
    }

    static float[] centre(View v, float fx, float fy) {
        return new float[] { v.getLeft() + v.getWidth() * fx, v.getTop() + v.getHeight() * fy };
    }

    @Test
    public void onTheMapATapFiresADragHoldsAndALongPressIsBack() {
        Host host = new Host();
        float[] p = at(host, 0, 0);
        touch(host, ACTION_DOWN, p);
        touch(host, ACTION_UP, p);
        Map map = host.map();

        // a tap two cells left of the player aims there and fires
        float[] left = at(host, -2, 0);
        touch(host, ACTION_DOWN, left);
        touch(host, ACTION_UP, left);
        assertEquals(-1, map.shoot_.x);
        host.ticks(4);
        assertNotNull(map.getObject(Map.PORTAL_BLUE));

        // a gesture cancelled on the pad leaves the pad; a drag to the left holds left until the
        // finger lifts
        float[] up = centre(host.main.findViewById(R.id.gamepad), 0.5f, 0.1f);
        touch(host, ACTION_DOWN, up);
        touch(host, ACTION_CANCEL, up);
        touch(host, ACTION_DOWN, p);
        touch(host, ACTION_MOVE, at(host, -5, 0));
        host.ticks(3);
        int x = map.getPlayer().pos.x;
        assertTrue(x < 16);
        touch(host, ACTION_UP, at(host, -5, 0));
        host.ticks(3);
        assertEquals(x, map.getPlayer().pos.x);

        touch(host, ACTION_DOWN, p);
        Host.sleep(600);
        touch(host, ACTION_UP, p);
        host.waitFor(MainMenuState.class);
    }

    @Test
    public void thePadHoldsADirectionAndTheButtonsFireTheirColourWithSeveralFingers() {
        Host host = new Host();
        host.key(KEYCODE_ENTER);
        Map map = host.map();
        View pad = host.main.findViewById(R.id.gamepad);
        View blue = host.main.findViewById(R.id.blue);
        View yellow = host.main.findViewById(R.id.yellow);

        touch(host, ACTION_DOWN, centre(pad, 0.1f, 0.5f));
        host.ticks(3);
        touch(host, ACTION_UP, centre(pad, 0.1f, 0.5f));
        assertEquals(-1, map.shoot_.x);
        assertTrue(map.getPlayer().pos.x < 16);
        touch(host, ACTION_DOWN, centre(blue, 0.5f, 0.5f));
        touch(host, ACTION_UP, centre(blue, 0.5f, 0.5f));
        host.ticks(3);
        assertEquals(Map.PORTAL_BLUE, map.getCell(new Coord(0, 6)).getPortal().type);

        // one finger on the pad's right, another on the yellow button
        float[] both = new float[4];
        System.arraycopy(centre(pad, 0.9f, 0.5f), 0, both, 0, 2);
        System.arraycopy(centre(yellow, 0.5f, 0.5f), 0, both, 2, 2);
        touch(host, ACTION_DOWN, both[0], both[1]);
        touch(host, ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), both);
        touch(host, ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), both);
        touch(host, ACTION_UP, both[0], both[1]);
        host.ticks(3);
        assertEquals(Map.PORTAL_YELLOW, map.getCell(new Coord(19, 6)).getPortal().type);

        // a long press on a fire button clears the portals
        touch(host, ACTION_DOWN, centre(yellow, 0.5f, 0.5f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(host, ACTION_UP, centre(yellow, 0.5f, 0.5f));
        host.ticks(1);
        assertNull(map.getObject(Map.PORTAL_BLUE));
        assertNull(map.getObject(Map.PORTAL_YELLOW));
    }
}
