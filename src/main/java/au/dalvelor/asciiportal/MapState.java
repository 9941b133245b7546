package au.dalvelor.asciiportal;

import au.dalvelor.ascii.CharInfo;
import au.dalvelor.ascii.Context;
import au.dalvelor.ascii.State;
import au.dalvelor.ascii.Window;
import au.dalvelor.utils.Color;
import au.dalvelor.utils.Log;

import java.io.IOException;
import java.util.Random;

/**
 * A map on screen: the pack's title map, or a level being played. Keys and taps become player
 * moves, the map's events become sounds and messages, and the view keeps the player on the
 * window's centre cell.
 */
class MapState extends DefaultState implements Map.Event {
	private static final String tag_ = "MapState";
	/**
	 * Tiles that are no wall, so Portal View stops at them.
	 */
	private static final String OPEN = " +Q%";
	private static final Color ORANGE = Color.rgb(255, 128, 0);
	private static final Color BROWN = Color.rgb(160, 96, 32);

	private final MapLoader mapLoader_;
	private final int level_;
	private final Random r_ = new Random();
	private Map map_;
	private String message_;
	private boolean done_;
	private boolean music_;
	/**
	 * The direction key that is down, repeated at each tick until its key up.
	 */
	private Key held_ = Key.none;

	private MapState(Context context, MapLoader mapLoader, int level, Settings settings) throws IOException {
		super(settings);
		mapLoader_ = mapLoader;
		level_ = level;
		start(context, mapLoader.load(context, level));
	}

	/**
	 * Opens the title map of the loader's current pack off the UI thread and shows the title menu
	 * over it, or over nothing when no title map can be opened.
	 */
	static void Load(final Context context, final MapLoader mapLoader, final Settings settings) {
		context.setState(new LoadingState(null));
		Thread t = new Thread() {
			public void run() {
				MapState title = null;
				try {
					title = new MapState(context, mapLoader, 0, settings);
				} catch (IOException e) {
					Log.e(tag_, "No title map: " + e);
				}
				context.setState(new MainMenuState(title, mapLoader, settings));
			}
		};
		t.start();
	}

	/**
	 * Opens a level off the UI thread; a level that can't be opened leads to the title.
	 */
	static void Load(State below, final Context context, final MapLoader mapLoader, final int level, final Settings settings) {
		context.setState(new LoadingState(below));
		Thread t = new Thread() {
			public void run() {
				try {
					context.setState(new MapState(context, mapLoader, level, settings));
				} catch (IOException e) {
					Log.i(tag_, "No level " + level + ": " + e);
					Load(context, mapLoader, settings);
				}
			}
		};
		t.start();
	}

	boolean hasPlayer() {
		return map_.hasPlayer();
	}

	void reload(Context context) {
		try {
			start(context, mapLoader_.load(context, level_));
		} catch (IOException e) {
			Log.e(tag_, "Reload failed: " + e);
		}
	}

	private void start(Context context, Map map) {
		map_ = map;
		message_ = map.getMessage();
		done_ = false;
		held_ = Key.none;
		music_ = settings_.music;
		if (music_)
			context.playMusic(map.getMusic());
	}

	@Override
	public void onSettingsUpdate(Context context) {
		if (music_ != settings_.music) {
			music_ = settings_.music;
			context.playMusic(music_ ? map_.getMusic() : null);
		}
	}

	@Override
	public int animate(Context context) {
		move(context, held_, true);
		map_.tick(context, this);
		return 100;
	}

	private void move(Context context, Key key, boolean quick) {
		switch (key) {
		case left:
			map_.playerMoveLeft(context, this);
			break;
		case right:
			map_.playerMoveRight(context, this);
			break;
		case up:
			if (quick)
				map_.playerMoveUpQuick();
			else
				map_.playerMoveUp();
			break;
		case down:
			if (quick)
				map_.playerMoveDownQuick();
			else
				map_.playerMoveDown();
			break;
		}
	}

	@Override
	public boolean onKeyDown(Context context, Key keyCode) {
		boolean consumed = true;
		message_ = null;
		switch (keyCode) {
		case menu:
		case back:
			held_ = Key.none;
			context.setState(new MainMenuState(this, mapLoader_, settings_));
			break;
		case fire:
		case fire_a:
		case fire_b:
		case fire_c:
			if (!map_.hasPlayer()) {
				context.setState(new MainMenuState(this, mapLoader_, settings_));
			} else if (done_) {
				Load(this, context, mapLoader_, level_ + 1, settings_);
			} else if (map_.isDead()) {
				reload(context);
			} else if (keyCode == Key.fire) {
				map_.playerFire(context, this);
			} else if (keyCode == Key.fire_b) {
				map_.playerFire(context, Map.PORTAL_BLUE, this);
			} else if (keyCode == Key.fire_a) {
				map_.playerFire(context, Map.PORTAL_YELLOW, this);
			} else {
				map_.clearPortals(context, this);
			}
			break;
		case left:
		case right:
		case up:
		case down:
			held_ = keyCode;
			move(context, keyCode, false);
			break;
		default:
			consumed = false;
			break;
		}
		if (consumed)
			context.update();
		return consumed;
	}

	@Override
	public boolean onKeyUp(Context context, Key keyCode) {
		boolean consumed = false;
		if (keyCode == held_) {
			held_ = Key.none;
			consumed = true;
		}
		return consumed;
	}

	/**
	 * While the level is played a tap aims at the tapped cell and fires; the player is on the
	 * window's centre cell, so the tapped cell is also the aim. Otherwise a tap is fire.
	 */
	@Override
	public boolean onGestureTap(Context context, Mouse button, int x, int y) {
		if (done_ || map_.isDead())
			return super.onGestureTap(context, button, x, y);
		message_ = null;
		map_.playerMoveAim(x, y);
		map_.playerFire(context, this);
		context.update();
		return true;
	}

	@Override
	public void update(Window w) {
		final int width = w.getWidth();
		final int height = w.getHeight();
		Map.Object player = map_.getPlayer();
		Coord centre = map_.hasPlayer() ? player.pos : new Coord(map_.getWidth() / 2, map_.getHeight() / 2);
		Coord origin = new Coord(centre.x - (width - 1) / 2, centre.y - (height - 1) / 2);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				draw(w, x, y, map_.getCell(origin, x, y));
			}
		}

		Map.Object blue = map_.getObject(Map.PORTAL_BLUE);
		Map.Object yellow = map_.getObject(Map.PORTAL_YELLOW);
		if (settings_.portalView && blue != null && yellow != null) {
			portalView(w, origin, blue, yellow);
			portalView(w, origin, yellow, blue);
		}

		// the shot in flight, and the aim while the player lives
		final Map.Object shot = map_.portal_;
		if (shot.pos.x >= 0) {
			w.fill(shot.pos.x - origin.x, shot.pos.y - origin.y, 1, 1, '\u0007',
					shot.type == Map.PORTAL_BLUE ? Color.blue : Color.yellow, Color.black);
		}
		if (map_.hasPlayer() && !map_.isDead()) {
			CharInfo aim = w.get(player.pos.x + map_.shoot_.x - origin.x, player.pos.y + map_.shoot_.y - origin.y);
			if (aim != null)
				aim.bg = Color.dkgray;
		}

		String name = map_.getName() != null ? map_.getName() : mapLoader_.getPack();
		w.fill(0, 0, width, 1, ' ', Color.white, Color.black);
		w.drawString(1, 0, name);
		if (!map_.hasPlayer())
			w.drawString(width - settings_.version.length() - 1, 0, settings_.version);

		String status = message_;
		if (done_) {
			status = String.format("Done! %d moves, %d portals, %d s. Fire to go on.",
					map_.getMoves(), map_.getPortals(), map_.getTicks() / 10);
		} else if (map_.hasPlayer() && map_.isDead()) {
			status = "You died. Fire to try again.";
		}
		if (status != null) {
			w.fill(0, height - 1, width, 1, ' ', Color.yellow, Color.black);
			w.drawString((width - status.length()) / 2, height - 1, status);
		}
	}

	/**
	 * Shows, in the wall behind portal p, the cells in front of portal q: up to 3 deep along
	 * p's facing and one to each side. With Portal Rotate the view turns p.vel to -q.vel.
	 */
	private void portalView(Window w, Coord origin, Map.Object p, Map.Object q) {
		if (p.vel.x * p.vel.y != 0 || q.vel.x * q.vel.y != 0)
			return;
		// The turn as a unit complex number (rx, ry); 1 is no turn.
		int rx = 1;
		int ry = 0;
		if (settings_.portalRotate) {
			rx = -(q.vel.x * p.vel.x + q.vel.y * p.vel.y);
			ry = -(q.vel.y * p.vel.x - q.vel.x * p.vel.y);
		}
		for (int side = -1; side <= 1; side++) {
			for (int depth = 1; depth <= 3; depth++) {
				int dx = depth * p.vel.x + side * p.vel.y;
				int dy = depth * p.vel.y + side * p.vel.x;
				if (OPEN.indexOf(map_.getCell(p.pos, dx, dy).tile) >= 0)
					break;
				draw(w, p.pos.x + dx - origin.x, p.pos.y + dy - origin.y,
						map_.getCell(q.pos, dx * rx - dy * ry, dx * ry + dy * rx));
			}
		}
	}

	private void draw(Window w, int x, int y, Map.Cell cell) {
		Map.Object o = cell.get();
		if (o != null && (o.type == Map.DELETE || o.type == Map.PORTAL_DELETE_BLUE || o.type == Map.PORTAL_DELETE_YELLOW))
			o = null;
		char t = o == null ? cell.tile : o.type;
		char c = t;
		Color fg = Color.white;
		Color bg = Color.black;
		if (o != null && t >= 'A' && t <= 'M') {
			// switch: off, on
			fg = o.vel.y == 1 ? Color.green : Color.red;
		} else if (o != null && t >= 'a' && t <= 'm') {
			// door: closed, opening, open
			fg = o.vel.y == 0 ? Color.dkgray : Color.black;
			bg = o.vel.y == 4 ? Color.ltgray : (o.vel.y == 0 ? Color.black : Color.dkgray);
		} else if (o != null && t >= '1' && t <= '9') {
			// trigger
			c = '\u00f9';
			fg = Color.yellow;
		} else {
			switch (t) {
			case Map.PLAYER:
				c = '\u0002';
				fg = map_.isDead() ? Color.red : Color.white;
				break;
			case Map.BARREL:
				fg = ORANGE;
				break;
			case Map.BLOCK:
				c = '\u00fe';
				fg = Color.ltgray;
				break;
			case Map.COPY:
				fg = Color.cyan;
				break;
			case Map.PORTAL_BLUE:
				c = '\u00db';
				fg = Color.blue;
				break;
			case Map.PORTAL_YELLOW:
				c = '\u00db';
				fg = Color.yellow;
				break;
			case ' ':
				break;
			case '#':
				c = '\u00b2';
				fg = Color.ltgray;
				break;
			case '$':
				c = '\u00b0';
				fg = Color.cyan;
				break;
			case 'X':
				c = '\u001e';
				fg = Color.red;
				break;
			case '"':
				c = '\u00b1';
				fg = Color.red;
				break;
			case '%':
				c = '\u00b0';
				fg = Color.magenta;
				break;
			case Map.LADDER:
				c = 'H';
				fg = BROWN;
				break;
			case Map.TREAD_LEFT:
				c = '\u00ae';
				bg = Color.dkgray;
				break;
			case Map.TREAD_RIGHT:
				c = '\u00af';
				bg = Color.dkgray;
				break;
			case Map.EXIT:
				c = '\u007f';
				fg = Color.green;
				break;
			default:
				// any other solid tile
				c = ' ';
				bg = Color.dkgray;
				break;
			}
		}
		w.fill(x, y, 1, 1, c, fg, bg);
	}

	private void play(java.lang.Object context, C.sound sound) {
		playSound((Context) context, sound);
	}

	public void hitBarrelEvent(java.lang.Object context, Map.Object o) {
		play(context, C.sound.crush);
	}

	public void hitSpikeEvent(java.lang.Object context, Map.Object o) {
		play(context, C.sound.crush);
	}

	/**
	 * The level is done: the next level is stored as reached for the pack.
	 */
	public void exitEvent(java.lang.Object context) {
		done_ = true;
		final String pack = mapLoader_.getPack();
		if (level_ + 1 > settings_.getLevel((Context) context, pack))
			settings_.setLevel((Context) context, pack, level_ + 1);
		play(context, C.sound.win);
	}

	public void doorOpenEvent(java.lang.Object context, Map.Object above) {
		play(context, C.sound.dooropen);
	}

	public void doorCloseEvent(java.lang.Object context) {
		play(context, C.sound.doorclose);
	}

	public void destroyObjectEvent(java.lang.Object context, Map.Object o) {
		play(context, C.sound.sizzle);
	}

	public void firePortalEvent(java.lang.Object context) {
		play(context, C.sound.gunshot);
	}

	public void portalHitEvent(java.lang.Object context) {
		play(context, C.sound.portalshot);
	}

	public void portalMissEvent(java.lang.Object context) {
		play(context, C.sound.portalmiss);
	}

	public void portalEvent(java.lang.Object context, Map.Object o) {
		play(context, C.sound.portalthrough);
	}

	public void switchOnEvent(java.lang.Object context, Map.Object o, Map.Object above) {
		play(context, C.sound.switchhit);
	}

	public void copyEvent(java.lang.Object context) {
		play(context, C.sound.dispenser);
	}

	public void closePortalsEvent(java.lang.Object context) {
		play(context, C.sound.collapseportals);
	}

	public void messageEvent(java.lang.Object context, String message) {
		message_ = message;
		play(context, C.sound.values()[C.sound.glad1.ordinal() + r_.nextInt(3)]);
	}
}
