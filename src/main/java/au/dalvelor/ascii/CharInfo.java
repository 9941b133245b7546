package au.dalvelor.ascii;

import au.dalvelor.utils.Color;

/**
 * One cell of a Window: a code page 437 code drawn in fg over bg.
 */
public class CharInfo
{
    public char c;
    public Color fg;
    public Color bg;

    public CharInfo(char c, Color fg, Color bg)
    {
        this.c = c;
        this.fg = fg;
        this.bg = bg;
    }
}
