/*
 * Finds and reads map-pack files from the current pack's directory: numbered level maps, the menu
 * backdrop map and the credits text. setPack switches the pack, while default_ keeps the
 * constructor's directory as a fallback for the backdrop and credits.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.ascii.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

class MapLoader {
	private static String tag_ = MapLoader.class.getSimpleName();
	
	static class Detail {
		String base_;
		String pack_;
		
		Detail(String base, String pack) {
			base_ = base;
			pack_ = pack;
		}
		
		/**
		 * Joins base and pack with no separator, so the base must end with one. Only for http: and
		 * file: bases is the pack URL-encoded, e.g. base "file:/maps/" and pack "My Set" give
		 * "file:/maps/My+Set".
		 */
		String getEncodedDir() {
			if (base_.startsWith("http:") || base_.startsWith("file:")) {
				try {
					return base_ + URLEncoder.encode(pack_, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
			}
			return base_ + pack_;

		}
	}
	
	Detail detail_;
	String default_;

	MapLoader(final String base, final String pack) {
		setPack(base, pack);
		default_ = getEncodedDir();
	}

	void setPack(final String base, final String pack) {
		detail_ = new Detail(base, pack);
	}

	void setPack(final Detail detail) {
		detail_ = detail;
	}

	String getEncodedDir() {
		return detail_.getEncodedDir();
	}

	String getPack() {
		return detail_.pack_;
	}

	Map load(final Context context, final int l) throws IOException {
		Map map;
		if (l > 0) {
			// Level numbers are zero-padded to three digits, so level 7 reads <dir>/007.txt; level
			// maps have no fallback, and an IOException goes to the caller.
			String file = String.format("%s/%03d.txt", detail_.getEncodedDir(), l);
			map = new Map(context.open(file), 'N', "default");
		} else {
			try {
				String file = detail_.getEncodedDir() + "/inscreen.txt";
				map = new Map(context.open(file), ' ', "menu");
			} catch (IOException e) {
				String file = default_ + "/inscreen.txt";
				map = new Map(context.open(file), ' ', "menu");
			}
		}
		return map;

	}

	Vector<String> loadCredits(final Context context) {
		Vector<String> vector;
		try {
			String file = detail_.getEncodedDir() + "/credits.txt";
			vector = load(context.open(file));
		} catch (IOException e) {
			try {
				String file = default_ + "/credits.txt";
				vector = load(context.open(file));
			} catch (IOException e1) {
				e1.printStackTrace();
				// Returns null when neither the current pack nor the default pack has a
				// credits.txt.
				return null;
			}
		}
		return vector;
	}

	static Vector<String> load(InputStream is) throws IOException {
		Vector<String> ret = new Vector<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(is), 1024);
		String line = null;
		while ((line = br.readLine()) != null) {
			ret.add(line);
		}
		is.close();
		br.close();
		return ret;
	}

}
