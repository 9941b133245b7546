/*
 * Drives Change Map Set, Credits and packs read from a URL source through the real activity, with
 * packs written to the app's files, external files and cache dirs. The checks read the screen text
 * through Host.screen and the loaded map through Host.map.
 */
package au.dalvelor.asciiportal;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.dalvelor.utils.Preferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Change Map Set over every source, Credits, and packs by URL.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSetTest {
    @Test
    public void changeMapSetListsEverySourceAndMakesAPackCurrent() {
        Host host = new Host();
        // Host.pack writes this text as Mine/001.txt; its first line gives the level's name.
        host.pack("Mine", "name: Mine One\n#####\n#@ Q#\n#####");
        new File(host.main.getExternalFilesDir(null), "maps/Yours").mkdirs();
        Preferences.Editor e = host.main.getPreferences().edit();
        // A stored level of 3 for Mine shows as 2 in the list, while packs with nothing stored
        // show 0.
        e.putInt("Mine", 3);
        e.commit();

        host.keys(KEYCODE_DPAD_DOWN, 2);
        host.key(KEYCODE_ENTER);
        host.waitFor(SelectMapSetState.class);
        String screen = host.screen();
        for (String row : new String[] { "Default                  0", "Mine                     2", "Yours                    0" })
            assertTrue(row, screen.contains(row));

        // The list starts on Default, so one step down selects Mine, the next row.
        host.key(KEYCODE_DPAD_DOWN);
        host.key(KEYCODE_ENTER);
        host.waitFor(MainMenuState.class);
        // the pack's name over Default's title map
        assertTrue(host.screen().startsWith(" Mine "));
        // MapState draws '#' as code 0xB2 and the treads as 0xAF and 0xAE, which Host.text turns
        // into ▓, » and «.
        assertTrue(host.screen().contains("▓▓▓▓▓▓▓▓▓▓»»»»»»»»»»»»»»«««"));
        // Enter picks New game, which loads level 1 of the pack made current.
        host.key(KEYCODE_ENTER);
        assertEquals("Mine One", host.map().getName());
    }

    @Test
    public void fireOnAnEmptyListKeepsIt() {
        Host host = new Host();
        // With no sources the list is empty, so fire must leave the menu in place and back must
        // still return to the title menu.
        host.settings().maps.clear();
        host.keys(KEYCODE_DPAD_DOWN, 2);
        host.key(KEYCODE_ENTER);
        host.waitFor(SelectMapSetState.class);
        host.key(KEYCODE_ENTER);
        host.key(KEYCODE_BACK);
        host.waitFor(MainMenuState.class);
    }

    @Test
    public void creditsScrollUpThenReturnToTheTitleOrOnAKey() {
        Host host = new Host();
        host.keys(KEYCODE_DPAD_DOWN, 3);
        host.key(KEYCODE_ENTER);
        host.waitFor(CreditsState.class);
        // After eight 100 ms ticks the title line has scrolled to the fourth row from the bottom.
        host.ticks(8);
        String[] rows = host.screen().split("\n");
        assertEquals("Text Portal Puzzle", rows[rows.length - 4].trim());
        // Another 120 ticks, 12 seconds, end the credits with no key, and the second run below
        // ends them with Enter.
        host.ticks(120);
        host.waitFor(MainMenuState.class);

        host.keys(KEYCODE_DPAD_DOWN, 3);
        host.key(KEYCODE_ENTER);
        host.waitFor(CreditsState.class);
        host.key(KEYCODE_ENTER);
        host.waitFor(MainMenuState.class);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /**
     * The source is a file URI to a folder in the cache dir; its dir.txt names the pack, and the
     * pack's files sit under the name with its space written as '+'.
     */
    @Test
    public void aUrlSourceIsListedThroughItsDirTxtAndReadThroughTheCache() throws IOException {
        Host host = new Host();
        File web = new File(host.main.getCacheDir(), "web");
        write(new File(web, "dir.txt"), "Far Pack\n");
        File level = new File(web, "Far+Pack/001.txt");
        write(level, "name: Far One\n####\n#@Q#\n####\n");
        host.settings().maps.add(web.toURI().toString());

        // Default takes row 0 of the list, so the URL pack is row 1.
        Map map = host.play(1);
        assertEquals("Far One", map.getName());
        // read again from the FileCache once the file is gone
        level.delete();
        host.key(KEYCODE_MENU);
        // In the in-game menu one step down from Resume is Reload, which reads level 1 again and
        // must now find it in the cache.
        host.key(KEYCODE_DPAD_DOWN);
        host.key(KEYCODE_ENTER);
        assertEquals("Far One", host.map().getName());
    }
}
