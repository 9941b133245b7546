/*
 * Checks that game events play their clips and that the music follows the current map and the
 * activity's lifecycle. The first test plays a small level that carries a message line, drives it
 * by keys, and asserts each clip once its event has happened. The second takes the controller
 * through pause and resume, a level with a music line, and direct playMusic calls. Last comes
 * destroy, with private fields of the sound object read through Host.field to see the pool
 * released and the async player stopped.
 */
package au.dalvelor.asciiportal;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's events play their clips, and the music follows the maps and the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    @Test
    public void eventsPlayTheirClips() {
        Host host = new Host();
        // The first row is a message line, not map text; its text, Hello, is later asserted on
        // screen.
        Map map = host.play("message1: Hello", "#########", "#1@ >% g#", "###G#####");
        host.key(KEYCODE_ENTER);
        host.ticks(2);
        assertTrue(host.played(R.raw.sound_portalmiss));
        assertTrue(host.played(R.raw.sound_sizzle));
        host.key(KEYCODE_DPAD_RIGHT);
        host.ticks(5);
        assertTrue(host.played(R.raw.sound_switchhit));
        assertTrue(host.played(R.raw.sound_dooropen));
        host.keys(KEYCODE_DPAD_LEFT, 2);
        host.ticks(2);
        assertTrue(host.played(R.raw.sound_doorclose));
        host.key(KEYCODE_DPAD_LEFT);
        host.ticks(1);
        assertEquals(1, map.getPlayer().pos.x);
        assertTrue(host.screen().contains("Hello"));
        // Any one of the three glad clips satisfies the check.
        assertTrue(host.played(R.raw.sound_glad1) || host.played(R.raw.sound_glad2) || host.played(R.raw.sound_glad3));
    }

    @Test
    public void musicFollowsTheMapsAndTheActivity() {
        Host host = new Host();
        assertEquals(R.raw.music_menu, host.music());
        host.controller.pause();
        // While paused, host.music() reports 0, meaning no track is playing.
        assertEquals(0, host.music());
        host.controller.resume();
        assertEquals(R.raw.music_menu, host.music());

        // A level whose music line names a URL still plays the built-in ascii track, and an asset:
        // name passed to playMusic leaves it playing too.
        host.play("music: http://example.invalid/song.ogg", "####", "#@ #", "####");
        assertEquals(R.raw.music_ascii, host.music());
        host.main.playMusic("asset:maps/song.ogg");
        assertEquals(R.raw.music_ascii, host.music());
        // any other name plays as a URI, on the AsyncPlayer's thread; destroy stops it too
        host.main.playMusic("file:///sdcard/song.ogg");
        Object async = Host.field(host.sound(), "asyncPlayer_");
        // The MediaPlayer is created on the AsyncPlayer's own thread, so this polls up to 200
        // times with 10 ms sleeps, about two seconds, until it appears.
        for (int i = 0; i < 200 && Host.field(async, "mPlayer") == null; i++)
            Host.sleep(10);
        assertTrue(((MediaPlayer) Host.field(async, "mPlayer")).isPlaying());
        host.controller.pause().stop().destroy();
        // Destroy sets the sound pool field to null.
        assertNull(Host.field(host.sound(), "soundPool_"));
        // This polls the same way until the async player's MediaPlayer is gone.
        for (int i = 0; i < 200 && Host.field(async, "mPlayer") != null; i++)
            Host.sleep(10);
        assertNull(Host.field(async, "mPlayer"));
    }
}
