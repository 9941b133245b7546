package au.dalvelor.ascii;

import au.dalvelor.utils.Color;

import java.util.Arrays;

/**
 * A grid of CharInfo cells that states draw into. Drawing outside the grid is clipped.
 */
public class Window
{
    private final int width_;
    private final int height_;
    private final CharInfo[] data_;

    public Window(int width, int height)
    {
        width_ = width;
        height_ = height;
        data_ = new CharInfo[width * height];
        for (int i = 0; i < data_.length; i++)
            data_[i] = new CharInfo(' ', Color.white, Color.black);
    }

    public int getWidth()
    {
        return width_;
    }

    public int getHeight()
    {
        return height_;
    }

    /**
     * The cell itself, so a caller may change it; null outside the grid.
     */
    public CharInfo get(int x, int y)
    {
        if (x < 0 || y < 0 || x >= width_ || y >= height_)
            return null;
        return data_[y * width_ + x];
    }

    public void fill(int x, int y, int w, int h, char c, Color fg, Color bg)
    {
        char[] row = new char[w];
        Arrays.fill(row, c);
        for (int j = y; j < y + h; j++)
            drawString(x, j, new String(row));
        fillColor(x, y, w, h, fg, bg);
    }

    /**
     * Recolours the cells and keeps their characters.
     */
    public void fillColor(int x, int y, int w, int h, Color fg, Color bg)
    {
        for (int j = y; j < y + h; j++)
        {
            for (int i = x; i < x + w; i++)
            {
                CharInfo ci = get(i, j);
                if (ci != null)
                {
                    ci.fg = fg;
                    ci.bg = bg;
                }
            }
        }
    }

    /**
     * Writes the characters and keeps the cells' colours.
     */
    public void drawString(int x, int y, String s)
    {
        drawString(x, y, s, null);
    }

    /**
     * Writes the characters in fg over the cells' backgrounds; a null fg keeps their colour.
     */
    public void drawString(int x, int y, String s, Color fg)
    {
        for (int i = 0; i < s.length(); i++)
        {
            CharInfo ci = get(x + i, y);
            if (ci != null)
            {
                ci.c = s.charAt(i);
                if (fg != null)
                    ci.fg = fg;
            }
        }
    }
}
