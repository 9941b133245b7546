/*
 * Checks that the Sound and Music options take effect as soon as they are toggled and are read
 * back from the saved settings after the activity is destroyed and started again. The screen shows
 * X for an option that is on and O for one that is off.
 */
package au.dalvelor.asciiportal;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The options act at once, are saved on back and read at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    @Test
    public void soundAndMusicToggleAtOnceAndAreReadAtTheNextStart() {
        Host host = new Host();
        // Options is the fifth item, four steps down from New game.
        host.keys(KEYCODE_DPAD_DOWN, 4);
        host.key(KEYCODE_ENTER);
        host.waitFor(OptionsState.class);
        assertTrue(host.screen().contains("Sound          X"));

        host.key(KEYCODE_ENTER);
        assertTrue(host.screen().contains("Sound          O"));
        // Clearing the played list first makes sure that the menu step just after sound is turned
        // off plays no key sound.
        shadowOf((SoundPool) Host.field(host.sound(), "soundPool_")).clearPlayed();
        host.key(KEYCODE_DPAD_DOWN);
        assertFalse(host.played(R.raw.sound_keyhit));

        // Host gives every clip a length, so the menu music can be seen playing when Music is on
        // and 0 when it is off.
        host.key(KEYCODE_ENTER);
        assertTrue(host.screen().contains("Music          O"));
        assertEquals(0, host.music());
        host.key(KEYCODE_ENTER);
        assertEquals(R.raw.music_menu, host.music());
        host.key(KEYCODE_ENTER);
        assertEquals(0, host.music());
        host.key(KEYCODE_BACK);
        host.waitFor(MainMenuState.class);
        // Music is left off, and back from Options saves the settings before the activity is torn
        // down.
        host.controller.pause().stop().destroy();

        host = new Host();
        assertFalse(host.settings().sound);
        assertFalse(host.settings().music);
        // Portal View was never changed, so it keeps its default of on.
        assertTrue(host.settings().portalView);
        assertEquals(0, host.music());
    }
}
