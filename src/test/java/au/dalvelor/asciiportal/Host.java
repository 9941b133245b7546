package au.dalvelor.asciiportal;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;

import au.dalvelor.android.AsciiView;
import au.dalvelor.ascii.CharInfo;
import au.dalvelor.ascii.State;
import au.dalvelor.ascii.Window;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper: starts Main on the Robolectric host as a user starts it, sends keys through the
 * activity, runs its animation loop and reads the screen's text rows.
 */
class Host {
    /** Code page 437's pictures for codes below 32. */
    private static final String LOW = "\u0000☺☻♥♦♣♠•◘○◙♂♀♪♫☼►◄↕‼¶§▬↨↑↓→←∟↔▲▼";

    final ActivityController<Main> controller;
    final Main main;

    Host() {
        // The host's MediaPlayer knows no clip; give every clip a length so that music can play.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        waitFor(MainMenuState.class);
    }

    AsciiView view() {
        return (AsciiView) main.findViewById(R.id.main);
    }

    State state() {
        return view().getState();
    }

    /** Idles the UI thread until the loading threads have set a state of the given class. */
    <T> T waitFor(Class<T> c) {
        for (int i = 0; i < 500 && !c.isInstance(state()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        // lets the loading thread finish drawing the state it set
        sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        if (!c.isInstance(state()))
            throw new AssertionError("expected " + c.getSimpleName() + " but is " + state());
        return c.cast(state());
    }

    void key(int code) {
        down(code);
        up(code);
    }

    void keys(int code, int times) {
        for (int i = 0; i < times; i++)
            key(code);
    }

    void down(int code) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void up(int code) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the animation loop run for the given number of 100 ms steps. */
    void ticks(int n) {
        for (int i = 0; i < n; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    Map map() {
        return (Map) field(waitFor(MapState.class), "map_");
    }

    Settings settings() {
        return (Settings) field(state(), "settings_");
    }

    /** Writes a map pack into the app's files dir, one map a level. */
    void pack(String name, String... levels) {
        File dir = new File(main.getFilesDir(), "maps/" + name);
        dir.mkdirs();
        for (int i = 0; i < levels.length; i++) {
            try (FileWriter w = new FileWriter(new File(dir, String.format("%03d.txt", i + 1)))) {
                w.write(levels[i]);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** From the title menu: Change Map Set, the pack at that row, then New game. */
    Map play(int row) {
        keys(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        key(KeyEvent.KEYCODE_ENTER);
        waitFor(SelectMapSetState.class);
        keys(KeyEvent.KEYCODE_DPAD_DOWN, row);
        key(KeyEvent.KEYCODE_ENTER);
        waitFor(MainMenuState.class);
        key(KeyEvent.KEYCODE_ENTER);
        return map();
    }

    /** A level of its own, the first of the pack Test, played from the title. */
    Map play(String... rows) {
        pack("Test", String.join("\n", rows));
        return play(1);
    }

    Object sound() {
        return field(main, "sound_");
    }

    boolean played(int res) {
        return shadowOf((SoundPool) field(sound(), "soundPool_")).wasResourcePlayed(res);
    }

    /** The music clip that plays, or 0. */
    int music() {
        MediaPlayer mp = (MediaPlayer) field(sound(), "musicPlayer_");
        return mp != null && mp.isPlaying() ? shadowOf(mp).getSourceResId() : 0;
    }

    Window window() {
        return (Window) field(view(), "asciiData_");
    }

    /** The screen as text, one line a row. */
    String screen() {
        Window w = window();
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < w.getHeight(); y++) {
            for (int x = 0; x < w.getWidth(); x++)
                sb.append(text(w.get(x, y).c));
            sb.append('\n');
        }
        return sb.toString();
    }

    static char text(char c) {
        if (c < 32)
            return LOW.charAt(c);
        if (c == 127)
            return '⌂';
        return new String(new byte[] { (byte) c }, Charset.forName("IBM437")).charAt(0);
    }

    /** The cell at the map position, with the player on the window's centre cell. */
    CharInfo cell(Map map, int x, int y) {
        Window w = window();
        Coord p = map.getPlayer().pos;
        return w.get(x - p.x + (w.getWidth() - 1) / 2, y - p.y + (w.getHeight() - 1) / 2);
    }

    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
