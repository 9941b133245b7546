/*
 * Android activity that hosts the game and serves as its Context. onCreate builds the Settings and
 * map search locations, registers sounds, sets up the AsciiView, which holds the current State,
 * and loads the first map state. A Handler loop calls animate again after each returned delay. The
 * loop stops on pause or a zero delay and restarts on resume or setState. Key and touch input is
 * translated and offered to the current state first. Named resources are resolved by prefix.
 */
package au.dalvelor.asciiportal;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import au.dalvelor.android.AsciiView;
import au.dalvelor.android.MultiTouchViewActivity;
import au.dalvelor.android.SoundManager;
import au.dalvelor.ascii.Context;
import au.dalvelor.ascii.State;
import au.dalvelor.utils.FileCache;
import au.dalvelor.utils.Log;
import au.dalvelor.utils.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class Main extends MultiTouchViewActivity implements au.dalvelor.ascii.Context
{
    /**
     * Prefix that marks a name as an APK asset; it is stripped before the AssetManager is called.
     */
    private static final String ASSET_BASE_ = "asset:";
    private static final String tag_ = "Main";

    private AsciiView av_ = null;
    private SoundManager sound_ = new SoundManager(this);
    private FileCache cache_ = new FileCache();
    /**
     * While true, animate does not reschedule itself. onPause and a zero delay set it; onResume
     * and setState clear it and restart the loop.
     */
    private boolean pause_ = false;
    /**
     * A Handler built with no arguments posts to the thread that constructed the activity, so
     * animation steps run on that thread.
     */
    private Handler handler_ = new Handler();
    /**
     * One shared Runnable, so removeCallbacks in animate can find and cancel a step that is
     * already posted.
     */
    private Runnable animateTimeTask_ =
        new Runnable()
        {
            public void run()
            {
                animate();
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Settings settings = new Settings(this);
        try
        {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
            settings.version = "v" + pkgInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The version string falls back to vUnknown when the package lookup fails.
            settings.version = "vUnknown";
        }

        // The asset folder must be first, because the initial MapLoader below takes get(0). Each
        // later directory is added only when Android returns a non-null base. Every entry ends
        // with '/', because subdir appends file names to it and trims that last character for
        // assets.
        settings.maps.add(ASSET_BASE_ + "maps/");
        settings.maps.add("http://downloads.example/u/00000000/games/maps/");

        File filesDir = getFilesDir();
        if (null != filesDir)
        {
            String dir = filesDir.getAbsolutePath() + "/maps/";
            Log.i(tag_, "Maps: " + dir);
            settings.maps.add(dir);
        }

        File externalFilesDir = getExternalFilesDir(null);
        if (null != externalFilesDir)
        {
            String dir = externalFilesDir.getAbsolutePath() + "/maps/";
            Log.i(tag_, "Maps: " + dir);
            settings.maps.add(dir);
        }

        File extDir = Environment.getExternalStorageDirectory();
        if (null != extDir)
        {
            String dir = extDir.getAbsolutePath() + "/au.dalvelor.asciiportal/maps/";
            Log.i(tag_, "Maps: " + dir);
            settings.maps.add(dir);
        }

        // make the volume buttons control the MEDIA volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // sound
        sound_.register(C.sound.collapseportals.ordinal(), R.raw.sound_collapseportals);
        // The ids are C.sound ordinals, which is what DefaultState.playSound passes through
        // Context.playSound; a constant added to C also needs a register call here.
        sound_.register(C.sound.crush.ordinal(), R.raw.sound_crush);
        sound_.register(C.sound.dispenser.ordinal(), R.raw.sound_dispenser);
        sound_.register(C.sound.doorclose.ordinal(), R.raw.sound_doorclose);
        sound_.register(C.sound.dooropen.ordinal(), R.raw.sound_dooropen);
        sound_.register(C.sound.glad1.ordinal(), R.raw.sound_glad1);
        sound_.register(C.sound.glad2.ordinal(), R.raw.sound_glad2);
        sound_.register(C.sound.glad3.ordinal(), R.raw.sound_glad3);
        sound_.register(C.sound.gunshot.ordinal(), R.raw.sound_gunshot);
        sound_.register(C.sound.keyhit.ordinal(), R.raw.sound_keyhit);
        sound_.register(C.sound.menuselect.ordinal(), R.raw.sound_menuselect);
        sound_.register(C.sound.portalmiss.ordinal(), R.raw.sound_portalmiss);
        sound_.register(C.sound.portalshot.ordinal(), R.raw.sound_portalshot);
        sound_.register(C.sound.portalthrough.ordinal(), R.raw.sound_portalthrough);
        sound_.register(C.sound.sizzle.ordinal(), R.raw.sound_sizzle);
        sound_.register(C.sound.switchhit.ordinal(), R.raw.sound_switchhit);
        sound_.register(C.sound.win.ordinal(), R.raw.sound_win);

        setContentView(R.layout.main);
        // The view can only be found after setContentView, and it must be assigned before the
        // first state loads, since setState, update and the input handlers all go through av_.
        av_ = findViewById(R.id.main);
        av_.requestFocus();
        av_.setFont(R.drawable.font_default);

        MapState.Load(this, new MapLoader(settings.maps.get(0), "Default"), settings);

        {
            // A long press on either on-screen fire button sends B down and up, which translate
            // maps to fire_c.
            View.OnLongClickListener lcl = new View.OnLongClickListener()
            {
                @Override public boolean onLongClick(View v)
                {
                    int key = KeyEvent.KEYCODE_B;
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
                    return true;
                }
            };
            findViewById(R.id.blue).setOnLongClickListener(lcl);
            findViewById(R.id.yellow).setOnLongClickListener(lcl);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        sound_.resume();
        pause_ = false;
        // Restarts the loop; animate first drops any step that is still pending.
        animate();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        sound_.pause();
        // A step already posted still runs once, but it will not repost itself.
        pause_ = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        sound_.release();
    }

    @Override
    public void onBackPressed()
    {
        // the back key is passed to the current state through onKeyDown instead
    }

    void animate()
    {
        // A step still posted is dropped, so a restart never runs a second loop beside it.
        handler_.removeCallbacks(animateTimeTask_);
        int animate = av_.animate(this);
        // A delay of 0 halts the loop until setState or onResume starts it again.
        if (animate == 0)
            pause_ = true;

        if (!pause_)
            handler_.postDelayed(animateTimeTask_, animate);
    }

    /**
     * Handler for the on-screen buttons. Blue sends X (fire_b), yellow sends Z (fire_a) and any
     * other view sends Space (fire). Each is sent as a down and up pair through dispatchKeyEvent,
     * so it takes the same path as a physical key.
     */
    public void fire(View view)
    {
        int key;
        switch (view.getId())
        {
        case R.id.blue:
            key = KeyEvent.KEYCODE_X;
            break;
        case R.id.yellow:
            key = KeyEvent.KEYCODE_Z;
            break;
        default:
            key = KeyEvent.KEYCODE_SPACE;
            break;
        }
        if (key != KeyEvent.KEYCODE_UNKNOWN)
        {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /**
     * The D-pad and WASD give directions; Enter, Space and centre give fire. X and the B, Y, R1
     * and right-thumb buttons give fire_b; Z and the A, X, L1 and left-thumb buttons give fire_a.
     * B and the C and Z buttons give fire_c. Volume keys and unlisted codes become none, so a
     * state that declines none leaves them to the default handling.
     */
    private State.Key translate(int keyCode)
    {
        final State.Key key;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_A:
            key = State.Key.left;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_D:
            key = State.Key.right;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_W:
            key = State.Key.up;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_S:
            key = State.Key.down;
            break;
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            key = State.Key.fire;
            break;
        case KeyEvent.KEYCODE_X:
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BUTTON_Y:
        case KeyEvent.KEYCODE_BUTTON_R1:
        case KeyEvent.KEYCODE_BUTTON_THUMBR:
            key = State.Key.fire_b;
            break;
        case KeyEvent.KEYCODE_Z:
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_X:
        case KeyEvent.KEYCODE_BUTTON_L1:
        case KeyEvent.KEYCODE_BUTTON_THUMBL:
            key = State.Key.fire_a;
            break;
        case KeyEvent.KEYCODE_B:
        case KeyEvent.KEYCODE_BUTTON_C:
        case KeyEvent.KEYCODE_BUTTON_Z:
            key = State.Key.fire_c;
            break;
        case KeyEvent.KEYCODE_MENU:
            key = State.Key.menu;
            break;
        case KeyEvent.KEYCODE_BACK:
            key = State.Key.back;
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            key = State.Key.none;
            break;
        default:
            key = State.Key.none;
            break;
        }
        return key;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The current state gets the key first; only when there is no state, or it declines, does
        // the Activity's default handling run.
        boolean consumed = false;
        State state = av_.getState();
        if (state != null)
            consumed = state.onKeyDown(this, translate(keyCode));
        if (!consumed)
            consumed = super.onKeyDown(keyCode, event);
        return consumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        State state = av_.getState();
        if (state != null)
            consumed = state.onKeyUp(this, translate(keyCode));
        if (!consumed)
            consumed = super.onKeyUp(keyCode, event);
        return consumed;
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        State state = av_.getState();
        if (state != null)
        {
            // A single pointer is treated as mouse button2, with its position converted through
            // av_. Only down, move and up are forwarded; other actions go straight to the default
            // handling.
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                if (state.onMouseButtonDown(this, State.Mouse.button2, av_.getX(event.getX()), av_.getY(event.getY())))
                    handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (state.onMouseDragged(this, State.Mouse.button2, av_.getX(event.getX()), av_.getY(event.getY())))
                    handled = true;
                break;
            case MotionEvent.ACTION_UP:
                if (state.onMouseButtonUp(this, State.Mouse.button2, av_.getX(event.getX()), av_.getY(event.getY())))
                    handled = true;
                break;
            default:
                break;
            }
        }

        return handled || super.onTouchEvent(event);
    }

    static boolean pointInView(View v, float x, float y)
    {
        // Inclusive bounds test: a point lying exactly on an edge counts as inside.
        return !(x < v.getLeft()) && !(y < v.getTop()) &&
               !(x > v.getRight()) && !(y > v.getBottom());
    }

    public void setState(State state)
    {
        av_.setState(state);
        // If the loop had stopped, it is restarted so the new state gets animated.
        if (pause_)
        {
            pause_ = false;
            animate();
        }
    }

    public void update()
    {
        av_.update();
    }

    public void exit()
    {
        finish();
    }

    /**
     * Resolves a name by its prefix. http, https and file URLs are looked up in cache_ by the full
     * name; on a miss the stream is opened and handed to cache_.put, whose result is returned.
     * asset: names open from the APK with the prefix removed, so asset:maps/x reads maps/x. Any
     * other name is opened as a local file path.
     */
    public InputStream open(final String name) throws IOException
    {
        InputStream is;
        if (name.startsWith("http:") || name.startsWith("https:") || name.startsWith("file:"))
        {
            is = cache_.get(name);
            if (is == null)
            {
                URL u = new URL(name);
                is = cache_.put(name, u.openStream());
            }
        }
        else if (name.startsWith(ASSET_BASE_))
            is = getAssets().open(name.substring(ASSET_BASE_.length()));
        else
            is = new FileInputStream(name);
        return is;
    }

    /**
     * Lists the names under dir, which is expected to end with '/'. A remote dir is read from its
     * dir.txt index, which MapLoader.load parses. An asset dir is listed with the prefix and final
     * character removed, so asset:maps/ lists maps. A local dir keeps only subdirectories and
     * returns null when it cannot be listed.
     */
    public String[] subdir(String dir) throws IOException
    {
        String[] ret = null;
        if (dir.startsWith("http:") || dir.startsWith("https:") || dir.startsWith("file:"))
        {
            InputStream is = open(dir + "dir.txt");
            if (is != null)
            {
                Vector<String> d = MapLoader.load(is);
                ret = new String[d.size()];
                d.toArray(ret);
            }
        }
        else if (dir.startsWith(ASSET_BASE_))
            ret = getAssets().list(dir.substring(ASSET_BASE_.length(), dir.length() - 1));
        else
        {
            File f = new File(dir);
            File[] d1 = f.listFiles();
            if (d1 != null)
            {
                Vector<String> d = new Vector<String>();
                for (File d2 : d1)
                {
                    if (d2.isDirectory())
                        d.add(d2.getName());
                }
                ret = new String[d.size()];
                d.toArray(ret);
            }
        }
        return ret;
    }

    public void playSound(int sound)
    {
        sound_.playSound(sound);
    }

    /**
     * null stops the music and menu selects the menu track. default, http, https and asset: names
     * all play the built-in ascii track; any other string is parsed as a Uri and played.
     */
    public void playMusic(String music)
    {
        if (null == music)
            sound_.stopMusic();
        else
        {
            if (music.equals("menu"))
                sound_.playMusic(R.raw.music_menu, true);
            else if (music.equals("default"))
                sound_.playMusic(R.raw.music_ascii, true);
            else if (music.startsWith("http:") || music.startsWith("https:"))
                sound_.playMusic(R.raw.music_ascii, true);
            else if (music.startsWith(ASSET_BASE_))
                sound_.playMusic(R.raw.music_ascii, true);
            else
                sound_.playMusic(Uri.parse(music), true);
        }
    }

    /**
     * Builds a new wrapper on every call, over the private asciiportal shared preferences.
     */
    public Preferences getPreferences()
    {
        return new Preferences(getSharedPreferences("asciiportal", android.content.Context.MODE_PRIVATE));
    }
}
