/*
 * Callbacks that Gesture makes with interpreted pointer input; each returns whether it consumed
 * the event.
 */
package au.dalvelor.ascii;

public interface GestureListener
{
    public boolean onGestureTap(Context context, State.Mouse button, int x, int y);
    public boolean onGestureLongPress(Context context, State.Mouse button, int x, int y);
    public boolean onGestureDrag(Context context, State.Mouse button, int dx, int dy);
    public boolean onGestureDragStop(Context context, State.Mouse button, int x, int y);
}
