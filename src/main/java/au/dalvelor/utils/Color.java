/*
 * Immutable wrapper around a packed ARGB int with alpha in the top byte, offering fully opaque
 * preset colors and an rgb factory; colors compare equal when their ints match.
 */
package au.dalvelor.utils;

public class Color
{
	// hmm.. somewhere buried in android.graphics i'm sure there is a class like this

	// todo: HSV color

	// commonly used colors
	public static final Color black     = new Color(0xFF000000);
	public static final Color dkgray    = new Color(0xFF444444);
	public static final Color ltgray    = new Color(0xFFCCCCCC);
	public static final Color white     = new Color(0xFFFFFFFF);
	public static final Color red       = new Color(0xFFFF0000);
	public static final Color green     = new Color(0xFF00FF00);
	public static final Color blue      = new Color(0xFF0000FF);
	public static final Color cyan      = new Color(0xFF00FFFF);
	public static final Color magenta   = new Color(0xFFFF00FF);
	public static final Color yellow    = new Color(0xFFFFFF00);
	
	private int c_;

	public static Color rgb(int r, int g, int b) {
		// android.graphics.Color.rgb packs the components with alpha forced to 0xFF, so
		// rgb(255,0,0) yields the same int as red.
		return new Color(android.graphics.Color.rgb(r,g,b));
	}
	
	/**
	 * Private, so instances come only from the presets and rgb().
	 */
	private Color(int c) {
		c_ = c;
	}
	
	public int get() {
		return c_;
	}
	
	public boolean equals(Color c) {
		return c_ == c.c_;
	}
	
	//----------------------------------------------------------
	
	@Override
	public boolean equals(Object o) {
		// Non-Color objects and null give false; two separately built Colors with the same int,
		// such as rgb(0,0,255) and blue, are equal.
		return o instanceof Color ?  equals((Color)o) : false;
	}
}
