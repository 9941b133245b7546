/*
 * Holds the game's options and reads and writes them, plus per-pack level progress, through the
 * context's preferences. save and load cover only the four booleans, each defaulting to true;
 * version and maps are not touched by either.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.ascii.Context;
import au.dalvelor.utils.Preferences;

import java.util.Vector;

class Settings {
	static final String SOUND = "sound";
	static final String MUSIC = "music";
	static final String PORTALVIEW = "portalview";
	static final String PORTALROTATE = "portalrotate";

	String version;
	boolean music = true;
	boolean sound = true;
	boolean portalView = true;
	boolean portalRotate = true;
	Vector<String> maps = new Vector<String>();
	
	Settings(Context context) {
		load(context);
	}

	void save(Context context) {
		final Preferences sp = context.getPreferences();
		final Preferences.Editor spe = sp.edit();
		spe.putBoolean(SOUND, sound);
		spe.putBoolean(MUSIC, music);
		spe.putBoolean(PORTALVIEW, portalView);
		spe.putBoolean(PORTALROTATE, portalRotate);
		spe.commit();
	}

	void load(Context context) {
		final Preferences sp = context.getPreferences();
		sound = sp.getBoolean(SOUND, true);
		music = sp.getBoolean(MUSIC, true);
		portalView = sp.getBoolean(PORTALVIEW, true);
		portalRotate = sp.getBoolean(PORTALROTATE, true);

	}
	
	int getLevel(Context context, String mapset) {
		final Preferences sp = context.getPreferences();
		int level = 1;
		if (mapset.equals("Default")) {		//-- "Default" falls back to the "maps" key
			level = sp.getInt("maps", level);
		}
		// The pack's own key wins. For "Default" with no such key, a value under "maps" is used,
		// and otherwise 1.
		return sp.getInt(mapset, level);
	}
	
	void setLevel(Context context, String mapset, int level) {
		final Preferences sp = context.getPreferences();
		Preferences.Editor spe = sp.edit();
		// Progress is keyed by the pack name alone and committed at once.
		spe.putInt(mapset, level);
		spe.commit();
	}
}
