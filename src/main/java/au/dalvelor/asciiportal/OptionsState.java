/*
 * Shows a centred box of four on/off options drawn over the state below, and toggles the
 * highlighted one on fire. Each toggle flips a field on the shared Settings and passes the change
 * down through onSettingsUpdate. The values are written to preferences only when Back leaves the
 * screen.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.ascii.Context;
import au.dalvelor.ascii.State;
import au.dalvelor.ascii.Window;
import au.dalvelor.utils.Color;

class OptionsState extends DefaultState {
	private State below_ = null;
	private int selected_ = 0;
	/**
	 * Number of option rows; selected_ runs from 0 to count_ - 1, matching the switch cases in
	 * onKeyDown.
	 */
	private static final int count_ = 4;

	OptionsState(State below, Settings settings) {
		super(settings);
		below_ = below;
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
		int width = 18;
		int height = 9;
		int x = (w.getWidth() - width) / 2;
		int y = (w.getHeight() - height) / 2;
		w.fill(x, y, width, height, ' ', Color.white, Color.black);
		// The highlight bar lands on rows y+1, y+3, y+5 or y+7, lining up with the four labels
		// below, which show X for on and O for off.
		w.fill(x, y + 1 + selected_ * 2, width, 1, ' ', Color.yellow,
				Color.black);
		w.drawString(x + 1, y + 1,
				String.format("Sound          %c", settings_.sound ? 'X' : 'O'));
		w.drawString(x + 1, y + 3,
				String.format("Music          %c", settings_.music ? 'X' : 'O'));
		w.drawString(
				x + 1,
				y + 5,
				String.format("Portal View    %c",
						settings_.portalView ? 'X' : 'O'));
		w.drawString(
				x + 1,
				y + 7,
				String.format("Portal Rotate  %c",
						settings_.portalRotate ? 'X' : 'O'));
	}

	@Override
	public void onSettingsUpdate(Context context) {
		if (below_ != null) {
			below_.onSettingsUpdate(context);
		}
	}

	@Override
	public boolean onKeyDown(Context context, Key keyCode) {
		boolean consumed = false;
		switch (keyCode) {
		case back:
			// Settings reach preferences only here; the toggles alone change them only in memory.
			settings_.save(context);
			if (below_ != null)
				context.setState(below_);
			playSound(context, C.sound.keyhit);
			consumed = true;
			break;
		case up: {
			// Wraps before decrementing, so from 0 it becomes count_ and then 3, the last row.
			if (selected_ <= 0)
				selected_ = count_;

			selected_--;
			context.update();
			playSound(context, C.sound.keyhit);
			consumed = true;
		}
			break;
		case down: {
			selected_++;
			if (selected_ >= count_)
				selected_ = 0;

			context.update();
			playSound(context, C.sound.keyhit);
			consumed = true;
		}
			break;
		case fire:
		case fire_a:
		case fire_b:
		case fire_c:
			switch (selected_) {
			case 0:
				settings_.sound = !settings_.sound;
				onSettingsUpdate(context);
				context.update();
				break;
			case 1:
				settings_.music = !settings_.music;
				onSettingsUpdate(context);
				context.update();
				break;
			case 2:
				settings_.portalView = !settings_.portalView;
				onSettingsUpdate(context);
				context.update();
				break;
			case 3:
				settings_.portalRotate = !settings_.portalRotate;
				onSettingsUpdate(context);
				context.update();
				break;
			}
			consumed = true;
			break;
		}

		return consumed;
	}
}
