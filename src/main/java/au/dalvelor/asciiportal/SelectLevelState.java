/*
 * Lets the player pick any level from 1 up to the highest one stored for the current pack,
 * starting on that highest level. The pick is loaded through MapState.Load.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.ascii.Context;
import au.dalvelor.ascii.State;
import au.dalvelor.ascii.Window;
import au.dalvelor.utils.Color;

class SelectLevelState extends DefaultState {
	private State below_ = null;
	private int max_;
	private int selected_;
	private MapLoader mapLoader_;

	SelectLevelState(final State below, final Context context, final MapLoader mapLoader, final Settings settings) {
		super(settings);
		mapLoader_ = mapLoader;
		below_ = below;
		// Stored level for the pack; getLevel gives 1 when nothing is saved.
		max_ = settings_.getLevel(context, mapLoader.getPack());
		selected_ = max_;
	}

	@Override
	public void update(final Window w) {
		if (below_ == null) {
			w.fill(0, 0, w.getWidth(), w.getHeight(), '\u00db',
					Color.white, Color.black);
		} else {
			below_.update(w);
			w.fillColor(0, 0, w.getWidth(), w.getHeight(), Color.white,
					Color.black);
		}

		final String msg = "Choose a level";
		final int width = msg.length() + 2;
		final int x = (w.getWidth() - width) / 2;
		final int y = (w.getHeight() - 5) / 2;
		w.fill(x, y, width, 5, ' ', Color.white, Color.black);
		w.drawString(x + 1, y + 1, msg);
		// The number is padded to two digits between arrows, e.g. "<  3 >", and centred in the
		// 16-column box.
		String msg2 = String.format("< %1$2d >", selected_);
		w.drawString((width - msg2.length()) / 2 + x + 1, y + 3, msg2);
	}

	@Override
	public boolean onKeyDown(Context context, Key keyCode) {
		boolean consumed = false;
		switch (keyCode) {
		case back:
			if (below_ != null)
				context.setState(below_);
			playSound(context, C.sound.keyhit);
			consumed = true;
			break;
		case left: {
			--selected_;
			// Wraps both ways within 1..max_: with max_ at 3, left from 1 goes to 3 and right from
			// 3 goes back to 1.
			if (selected_ <= 0)
				selected_ = max_;

			context.update();
			playSound(context, C.sound.keyhit);
			consumed = true;
		} break;
		case right: {
			++selected_;
			if (selected_ > max_)
				selected_ = 1;

			context.update();
			playSound(context, C.sound.keyhit);
			consumed = true;
		} break;
		case fire:
		case fire_a:
		case fire_b:
		case fire_c:
		{
			playSound(context, C.sound.menuselect);
			// The state below, not this picker, is what gets passed on to MapState.Load.
			MapState.Load(below_, context, mapLoader_, selected_, settings_);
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
