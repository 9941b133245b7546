/*
 * Plays short sounds through a SoundPool, plus one music track at a time, taken from either a
 * resource via MediaPlayer or a Uri via AsyncPlayer. Callers register sound ids before playing
 * them. Starting music always stops whatever music was playing. release frees the players, after
 * which no other method should be called.
 */
package au.dalvelor.android;

import android.content.Context;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.util.HashMap;

/*
 *   Plays sounds with SoundPool, music from resources with MediaPlayer
 *   and music from a Uri with AsyncPlayer.
 */
public class SoundManager {
    
    private SoundPool soundPool_;
    private AsyncPlayer asyncPlayer_;
    private MediaPlayer musicPlayer_ = null;
    /**
     * Maps the caller's sound id to the sample id SoundPool returned when loading it.
     */
    private HashMap<Integer, Integer> soundPoolMap_;
    private Context context_;
    
    public SoundManager(Context context) {
        asyncPlayer_ = new AsyncPlayer("SoundManager");
        // At most four sounds can play at once on the music stream.
        soundPool_ = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPoolMap_ = new HashMap<Integer, Integer>();
        context_ = context;
    }
    
    
    public void release() {
        soundPool_.release();
        if (musicPlayer_ != null) {
            musicPlayer_.release();
        }
        asyncPlayer_.stop();
        // Nulling the pool and map means register and playSound cannot be used after release.
        soundPool_ = null;
        soundPoolMap_ = null;
        musicPlayer_ = null;
    }
    
    
    public void pause() {
        if (musicPlayer_ != null) {
            musicPlayer_.pause();
        }
    }
    
    
    public void stop() {
        if (musicPlayer_ != null) {
            musicPlayer_.stop();
        }
    }
    
    
    public void resume() {
        if (musicPlayer_ != null) {
            musicPlayer_.start();
        }
    }
    
    // SOUND (SoundPool)
    
    public void register(int sound, int resId) {
        // The load is asynchronous, so playing right after registering can give silence until
        // loading ends.
        soundPoolMap_.put(sound, soundPool_.load(context_, resId, 1));
    }
    
    
    public void playSound(int sound) {
        float volume = 1.0f;
        // The sound must have been registered, since a missing id cannot be unboxed. The call
        // plays once, at full volume on both channels and normal rate.
        soundPool_.play(soundPoolMap_.get(sound), volume, volume, 1, 0, 1.0f);
    }
    
    
    // MUSIC (MediaPlayer)
    
    public void playMusic(int resId, boolean loop) {
        // A negative resId just stops the current music.
        stopMusic();
        if (resId >= 0) {
            float volume = 1.0f;
            // create returns an already prepared player, so start can follow at once.
            musicPlayer_ = MediaPlayer.create(context_, resId);
            musicPlayer_.setAudioStreamType(AudioManager.STREAM_MUSIC);
            musicPlayer_.setLooping(loop);
            musicPlayer_.setVolume(volume, volume);
            musicPlayer_.start();
        }
    }
    
    
    // MUSIC (AsyncPlayer)
    
    public void playMusic(Uri uri, boolean loop) {
        stopMusic();
        if (uri != null) {
            try {
                asyncPlayer_.play(context_, uri, loop, AudioManager.STREAM_MUSIC);
                
                // Reapply the current music stream volume
                AudioManager mgr = (AudioManager) context_.getSystemService(Context.AUDIO_SERVICE);
                int volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                mgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
            catch (Exception e) {
                // If the Uri cannot be played, any partial playback is stopped.
                stopMusic();
            }
        }
    }
    
    
    public void stopMusic() {
        if (musicPlayer_ != null) {
            musicPlayer_.stop();
            // The player is released rather than reused, so each resource track gets a fresh
            // MediaPlayer.
            musicPlayer_.release();
            musicPlayer_ = null;
        }
        
        asyncPlayer_.stop();
    }
    
    private float getVolume() {
        AudioManager mgr = (AudioManager) context_.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The current stream volume as a fraction of its maximum, e.g. level 5 of 15 gives about
        // 0.33.
        float volume = streamVolumeCurrent / streamVolumeMax;
        return volume;
    }
}
