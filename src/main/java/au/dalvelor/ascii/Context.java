/*
 * Abstracts the host a game state runs in: switching and redrawing the active State, exiting,
 * preferences, opening named resources, listing subdirectories and playing audio.
 */
package au.dalvelor.ascii;

import au.dalvelor.utils.Preferences;

import java.io.IOException;
import java.io.InputStream;

public interface Context
{
    public void setState(State state);
    public void update();
    public void exit();
    public Preferences getPreferences();

    public InputStream open(String name) throws IOException;
    public String[]    subdir(String name) throws IOException;

    public void playSound(int sound);
    public void playMusic(String name);
}
