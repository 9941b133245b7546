/*
 * Wraps Android SharedPreferences, reading booleans and ints with defaults and writing through an
 * Editor whose puts apply only on commit.
 */
package au.dalvelor.utils;

import android.content.SharedPreferences;

public class Preferences {
	private SharedPreferences sp_;
	
	public Preferences(SharedPreferences sp) {
		sp_ = sp;
	}

	//-----------------------------------------------------------------	
	
	public Editor edit() {
		// Each call wraps a fresh editor from sp_.edit().
		return new Editor(sp_.edit());
	}
	public boolean getBoolean(String n, boolean v) {
		// Returns v when nothing is stored under n.
		return sp_.getBoolean(n,v);
	}
	public int getInt(String n, int v) {
		return sp_.getInt(n,v);
	}
	
	//-----------------------------------------------------------------
	
	public class Editor {
		private SharedPreferences.Editor spe_;

		Editor(SharedPreferences.Editor spe) {
			spe_ = spe;
		}
		public void putBoolean(String n, boolean v) {
			spe_.putBoolean(n, v);
		}
		public void putInt(String n, int v) {
			spe_.putInt(n, v);
		}
		public void commit() {
			// Writes the staged values synchronously; its success result is not returned.
			spe_.commit();
		}
	}

}
