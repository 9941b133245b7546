/*
 * Lists every map pack found as a subdirectory of each base directory in settings, with its saved
 * progress, in a six-row scrolling window. The constructor scans the directories, puts the
 * highlight on the loader's current pack and sets the scroll top. Up and down move both the
 * highlight and the scroll top. Fire switches the loader to the chosen pack.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.ascii.Context;
import au.dalvelor.ascii.State;
import au.dalvelor.ascii.Window;
import au.dalvelor.utils.Color;

import java.io.IOException;
import java.util.Vector;

class SelectMapSetState extends DefaultState {
	/**
	 * One listed pack: where it lives and the level number shown beside it.
	 */
	static class Data {
		MapLoader.Detail detail_;
		int level_;
		Data(MapLoader.Detail detail, int level) {
			detail_ = detail;
			level_ = level;
		}
	}
	private State below_ = null;
	private Vector<Data> data_ = new Vector<Data>();
	private int selected_;
	private int top_;
	private MapLoader mapLoader_;

	SelectMapSetState(final State below, final Context context, final MapLoader mapLoader, final Settings settings) {
		super(settings);
		mapLoader_ = mapLoader;
		below_ = below;
		top_ = 0;
		selected_ = 0;

		for (String d : settings_.maps) {
			try {
				// A base directory that throws IOException is skipped, and the scan goes on with
				// the next one.
				String [] dl = context.subdir(d);
				if (dl != null) {
					for (String sd : dl) {
						// The shown level is the stored level minus one, so a pack with nothing
						// saved shows 0.
						data_.add(new Data(new MapLoader.Detail(d, sd), settings_.getLevel(context, sd) - 1));
					}
				}
			} catch (IOException e) {
			}
		}
		
		for (int i = 0; i < data_.size(); ++i) {
			final Data d = data_.get(i);
			if (d.detail_.pack_.equals(mapLoader.getPack())) {
				selected_ = i;
				break;
			}
		}
		
		int max = data_.size() - 1;
		// Same clamp and scroll as a down key press. On the last pack the final six rows are
		// shown; otherwise the selection is kept no lower than the fifth visible row.
		if (selected_ >= max)
		{
			selected_ = max;
			top_ = selected_ - 5;
			if (top_ < 0)
				top_ = 0;
		} else if (selected_ >= top_ + 4) {
			top_ = selected_ - 4;
		}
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

		final String msg = "Choose a map set";
		final int x = (w.getWidth() - 30) / 2;
		final int y = (w.getHeight() - 10) / 2;
		w.fill(x, y, 30, 10, ' ', Color.white, Color.black);
		w.drawString(x + 1, y + 1, msg);
		
		// Rows 3 to 8 of the box show up to six packs starting at top_, each name padded to 23
		// columns with the level in two.
		for (int i = top_, ly = 3; i < data_.size() && ly < 9; ++i, ++ly) {
			final Data d = data_.get(i);
			String msg2 = String.format("%1$-23s %2$2d", d.detail_.pack_, d.level_);
			w.drawString(x + 2, y + ly, msg2, i == selected_ ? Color.yellow : Color.white);
		}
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
		case up: {
			--selected_;
			if (selected_ <= 0) {
				selected_ = 0;
				top_ = 0;
			} else if (selected_ <= top_) {
				// Moving up onto the top visible row scrolls so that one row stays visible above
				// the selection, e.g. top_ 2 with selected_ 2 gives top_ 1.
				top_ = selected_ - 1;
			}

			context.update();
			playSound(context, C.sound.keyhit);
			consumed = true;
		} break;
		case down: {
			++selected_;
			int max = data_.size() - 1;
			if (selected_ >= max)
			{
				selected_ = max;
				top_ = selected_ - 5;
				if (top_ < 0)
					top_ = 0;
			} else if (selected_ >= top_ + 4) {
				top_ = selected_ - 4;
			}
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
			// Switches the shared loader to the chosen pack, so later loads and fallbacks read
			// from that pack. With no pack found there is nothing to choose.
			if (!data_.isEmpty()) {
				mapLoader_.setPack(data_.get(selected_).detail_);
				MapState.Load(context, mapLoader_, settings_);
			}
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
