/*
 * Shows the main menu as a column of choices in the bottom-left corner, drawn over the map state
 * below when there is one. The choices are fixed at construction. With a player on the map below
 * they are resume, reload, options and quit. Otherwise they are new game, level choice, map set
 * choice, credits, options and quit. Arrow keys move a wrapping highlight, and fire acts on the
 * chosen label's text, passing the shared map loader and settings to the next state.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.ascii.Context;
import au.dalvelor.ascii.Window;
import au.dalvelor.utils.Color;

class MainMenuState extends DefaultState {
	/**
	 * Map shown behind the menu; when it is null, Back, Resume and Reload do nothing.
	 */
	private MapState below_ = null;

	private static final String NEW_GAME = "New game";
	private static final String SELECT_LEVEL = "Select Level";
	private static final String SELECT_MAP_SET = "Change Map Set";
	private static final String RELOAD = "Reload";
	private static final String CREDITS = "Credits";
	private static final String OPTIONS = "Options";
	private static final String QUIT = "QUIT";
	private static final String RESUME = "Resume";
	
	private static final String [] menu1_ = {NEW_GAME, SELECT_LEVEL, SELECT_MAP_SET, CREDITS, OPTIONS, QUIT};
	private static final String [] menu2_ = {RESUME, RELOAD, OPTIONS, QUIT };

	private String [] menu_;
	private int selected_ = 0;
	private MapLoader mapLoader_;

	MainMenuState(MapState below, MapLoader mapLoader, Settings settings) {
		super(settings);
		mapLoader_ = mapLoader;
		below_ = below;
		if (below_ != null && below_.hasPlayer())
			menu_ = menu2_;
		else
			menu_ = menu1_;
	}

	@Override
	public void update(final Window w) {
		if (below_ == null) {
			// With nothing below, the whole window is filled with one block character as a
			// backdrop; otherwise the map below is drawn first and then recoloured white on black.
			w.fill(0, 0, w.getWidth(), w.getHeight(), '\u00db', Color.white, Color.black);
		} else {
			below_.update(w);
			w.fillColor(0, 0, w.getWidth(), w.getHeight(), Color.white, Color.black);
		}

		//--- background
		int height = menu_.length * 2 + 1;
		int width = 0;
		for(int i=0; i<menu_.length; ++i) {
			String m = menu_[i];
			if (m.length() > width)
				width = m.length();
		}
		// The box has two rows per item plus one, and the longest label plus one column each side;
		// for the six-item menu that is 13 rows by 16 columns, since "Change Map Set" is 14 long.
		width += 2;
		w.fill(1, w.getHeight() - height - 1, width, height, ' ', Color.white, Color.black);

		for(int i=0; i<menu_.length; ++i) {
			String m = menu_[i];
			Color color = (i == selected_) ? Color.yellow : Color.white;
			// Labels go on every second row, starting one row inside the top of the box.
			w.drawString(2, w.getHeight() - height + i * 2, m, color);
		}
	}

	@Override
	public boolean onKeyDown(Context context, Key keyCode) {
		boolean consumed = false;
		switch (keyCode)
		{
			case back:
				if (below_ != null)
					context.setState(below_);
				playSound(context, C.sound.keyhit);
				consumed = true;
				break;
			case up: {
				selected_--;
				if (selected_ < 0)
					selected_ = menu_.length-1;

				context.update();
				playSound(context, C.sound.keyhit);
				consumed = true;
			} break;
			case down: {
				selected_++;
				if (selected_ >= menu_.length)
					selected_ = 0;
					
				context.update();
				playSound(context, C.sound.keyhit);
				consumed = true;
			} break;
			case fire:
			case fire_a:
			case fire_b:
			case fire_c:
			{
				final String s = menu_[selected_];
				if (s.equals(NEW_GAME)) {
					MapState.Load(this, context, mapLoader_, 1, settings_);
				} else if (s.equals(SELECT_LEVEL)) {
					context.setState(new SelectLevelState(this, context, mapLoader_, settings_));
				} else if (s.equals(SELECT_MAP_SET)) {
					// The loading screen is set first and the next state is built on a new thread,
					// which then sets it as the state, so that constructor's work runs off the
					// key-handling thread.
					context.setState(new LoadingState(this));
					Thread t = new Thread() {
						public void run() {
							context.setState(new SelectMapSetState(MainMenuState.this, context, mapLoader_, settings_));
						}
					};
					t.start();
				} else if (s.equals(CREDITS)) {
					context.setState(new LoadingState(this));
					Thread t = new Thread() {
						public void run() {
							context.setState(new CreditsState(context, mapLoader_, settings_));
						}
					};
					t.start();
				} else if (s.equals(RESUME)) {
					if (below_ != null)
						context.setState(below_);

				} else if (s.equals(RELOAD)) {
					if (below_ != null) {
						below_.reload(context);
						context.setState(below_);
					}
				} else if (s.equals(OPTIONS)) {
					context.setState(new OptionsState(this, settings_));
				} else if (s.equals(QUIT)) {
					// With a player on the map below, quitting goes to MapState.Load instead of
					// exiting the program.
					if (below_ != null && below_.hasPlayer()) {
						MapState.Load(context, mapLoader_, settings_);
					} else
						context.exit();
				}
				playSound(context, C.sound.menuselect);
				consumed = true;
			} break;
		}

		return consumed;
	}

	@Override
	public void onSettingsUpdate(Context context) {
		if (below_ != null)
			below_.onSettingsUpdate(context);
	}
}
