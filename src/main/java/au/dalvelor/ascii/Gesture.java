/*
 * Turns raw button down, drag and up events into tap, long-press and drag callbacks on a
 * GestureListener. A press stores that button's time and position. Drags report displacement from
 * that press point. Once the listener accepts a drag, a flag makes the next release end the drag
 * instead of being tested as a tap.
 */
package au.dalvelor.ascii;

public class Gesture
{
    private static final String tag_ = "Gesture";
    /**
     * Sized so that every Mouse ordinal, including none, indexes its own slot in the arrays below.
     */
    private static final int button_count_ = State.Mouse.button3.ordinal() + 1;

    private long[]  time_ = new long[button_count_];
    private int[]   x_ = new int[button_count_];
    private int[]   y_ = new int[button_count_];

    private boolean dragged_ = false;

    public Gesture()
    {
    }

    public boolean onMouseButtonDown(GestureListener listener, Context context, State.Mouse button, int x, int y)
    {
        time_[button.ordinal()] = System.currentTimeMillis();
        x_[button.ordinal()] = x;
        y_[button.ordinal()] = y;
        return false;
    }

    public boolean onMouseButtonUp(GestureListener listener, Context context, State.Mouse button, int x, int y)
    {
        boolean consumed = false;
        if (dragged_)
        {
            dragged_ = false;
            consumed = listener.onGestureDragStop(context, button, x, y);
        }
        else if (Math.abs(x - x_[button.ordinal()]) < 3 &&
                 Math.abs(y - y_[button.ordinal()]) < 3)
        {
            // A release within 3 units of the press on both axes counts as a stationary press:
            // under 500 ms it is a tap, otherwise a long press. For example, a press at (10,5)
            // released at (12,6) after 600 ms is a long press, while a release at (13,5) fires
            // neither.
            consumed =
                Math.abs(time_[button.ordinal()] - System.currentTimeMillis()) < 500 ?
                    listener.onGestureTap(context, button, x, y) :
                    listener.onGestureLongPress(context, button, x, y);
        }
        return consumed;
    }

    public boolean onMouseDragged(GestureListener listener, Context context, State.Mouse button, int x, int y)
    {
        boolean consumed = true;
        // The deltas are measured from the press point, not from the previous move, so the
        // listener always sees the total displacement.
        if (listener.onGestureDrag(context, button, x - x_[button.ordinal()], y - y_[button.ordinal()]))
            dragged_ = true;
        else
            consumed = false;
        return consumed;
    }
}
