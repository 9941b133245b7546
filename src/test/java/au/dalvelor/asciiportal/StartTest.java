/*
 * Starts the game through Host and checks the first screen: the menu items, the pack name and
 * version, the greyed title map, five map sets, seventeen loaded clips and the menu music. The
 * screen text is printed to standard output. Then the activity's decor view is drawn onto a bitmap
 * canvas, and Robolectric's description of that canvas must name the font drawable.
 */
package au.dalvelor.asciiportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start. Run alone (see the README), it prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheDefaultTitleWithItsMenuAndMusic() {
        Host host = new Host();
        String screen = host.screen();
        System.out.print(screen);

        for (String item : new String[] { "New game", "Select Level", "Change Map Set", "Credits", "Options", "QUIT" })
            assertTrue(item, screen.contains(item));
        assertTrue(screen.contains(" Default ") && screen.contains("v1.0"));
        // the title map, greyed under the menu
        assertTrue(screen.contains("▓▓▓▓▓▓▓▓▓▓»»»»»»»»»»»»»»«««"));
        assertEquals(5, host.settings().maps.size());
        // Reads the sound object's private map of loaded clips by reflection; it should hold 17
        // entries.
        assertEquals(17, ((HashMap<?, ?>) Host.field(host.sound(), "soundPoolMap_")).size());
        assertEquals(R.raw.music_menu, host.music());

        // the window, drawn, paints the map view's glyphs
        View decor = host.main.getWindow().getDecorView();
        // The bitmap is sized from the decor view's laid-out width and height, so the whole window
        // fits on the canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        decor.draw(canvas);
        assertTrue(shadowOf(canvas).getDescription().contains("drawable/font_default"));
    }
}
