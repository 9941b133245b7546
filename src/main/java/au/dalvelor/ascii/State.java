/*
 * Base class for a screen: the host draws it through update, times it through animate and forwards
 * key and mouse input to it. Every hook is a no-op by default, so a subclass overrides only what
 * it needs.
 */
package au.dalvelor.ascii;

public class State
{
    public enum Key      { none, up, down, left, right, fire, fire_a, fire_b, fire_c, menu, back };
    /**
     * Gesture uses these ordinals to index its per-button arrays.
     */
    public enum Mouse    { none, button1, button2, button3 };
    public State() { }
    public void update(Window window) {}
    public int animate(Context context) { return 0; } // return value is the delay before next animate
    public boolean onKeyDown(Context context, Key keyCode) { return false; }
    public boolean onKeyUp(Context context, Key keyCode) { return false; }
    public boolean onMouseButtonDown(Context context, Mouse button, int x, int y) { return false; }
    public boolean onMouseButtonUp(Context context, Mouse button, int x, int y) { return false; }
    public boolean onMouseDragged(Context context, Mouse button, int x, int y) { return false; }
    public void onSettingsUpdate(Context context) { }
}
