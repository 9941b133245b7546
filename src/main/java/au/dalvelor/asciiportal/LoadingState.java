/*
 * Spinner overlay shown while something loads. It draws the state below recoloured white on black,
 * or a solid block fill when there is none. It then blanks a centred 7x5 box and puts in its
 * middle one character of the spinner string, which advances every 100 ms.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.ascii.CharInfo;
import au.dalvelor.ascii.Context;
import au.dalvelor.ascii.State;
import au.dalvelor.ascii.Window;
import au.dalvelor.utils.Color;

class LoadingState extends State
{
    private static final String tag_ = "LoadingState";

    private State below_ = null;
    String s_ = "|/-\\";
    int i_ = 0;

    LoadingState(State below)
    {
        below_ = below;
    }

    public int animate(Context context)
    {
        // Wraps the index, cycling through the four spinner characters.
        if (++i_ >= s_.length())
            i_ = 0;
        return 100;
    }

    @Override public void update(Window window)
    {
        if (below_ == null)
            window.fill(0, 0, window.getWidth(), window.getHeight(), '\u00db', Color.white, Color.black);
        else
        {
            below_.update(window);
            window.fillColor(0, 0, window.getWidth(), window.getHeight(), Color.white, Color.black);
        }

        final int width = 7;
        final int height = 5;
        int x = (window.getWidth() - width) / 2;
        int y = (window.getHeight() - height) / 2;
        window.fill(x, y, width, height, ' ', Color.white, Color.black);
        // The box's centre cell is at offset (3,2); only its character is replaced, so the colours
        // from the fill remain.
        CharInfo ci = window.get(x + 3, y + 2);
        ci.c = s_.charAt(i_);
    }
}
