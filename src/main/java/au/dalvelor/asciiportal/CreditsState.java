/*
 * Scrolls the credit lines loaded through MapLoader up the screen, centred, one row per 200 ms
 * animate tick, and then loads the map state. Any fire, menu or back key skips straight to the map
 * state.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.ascii.Context;
import au.dalvelor.ascii.State;
import au.dalvelor.ascii.Window;
import au.dalvelor.utils.Color;

import java.util.Vector;

class CreditsState extends DefaultState
{
    final private MapLoader mapLoader_;
    final private Vector<String> credits_;
    private int offset_ = 0;
    /**
     * The last window height seen by update, so animate can tell when the final line has left the
     * top; it is 0 before the first draw.
     */
    private int height_ = 0;

    CreditsState(Context context, MapLoader mapLoader, Settings settings)
    {
        super(settings);
        mapLoader_ = mapLoader;
        credits_ = mapLoader.loadCredits(context);
    }

    public void update(Window window)
    {
        height_ = window.getHeight();
        window.fill(0, 0, window.getWidth(), window.getHeight(), ' ', Color.yellow, Color.black);
        for (int y = 0; y < window.getHeight(); y++)
        {
            String s = null;
            int i = offset_ + y - window.getHeight();
            if (i >= 0 && i < credits_.size())
                s = credits_.get(i);
            if (s != null)
            {
                int x = (window.getWidth() - s.length())/2;
                window.drawString(x, y, s);
            }
        }
    }

    @Override
    public int animate(Context context)
    {
        // Scrolling stops once offset_ reaches size + height, the point where the last line has
        // moved off the top row.
        if (offset_ < credits_.size() + height_)
            offset_++;
        else
            MapState.Load(context, mapLoader_, settings_);
        return 200;
    }

    @Override
    public boolean onKeyDown(Context context, Key keyCode)
    {
        boolean consumed;
        switch(keyCode)
        {
        case none:
        case left:
        case right:
        case up:
        case down:
            // Directions and none are declined, so the caller may pass them on to its default
            // handling.
            consumed = false;
            break;
        case fire:
        case fire_a:
        case fire_b:
        case fire_c:
        case menu:
        case back:
            MapState.Load(context, mapLoader_, settings_);
            consumed = true;
            break;
        default:
            consumed = false;
            break;
        }
        return consumed;
    }
}
