/*
 * Shared base for game screens that turns pointer gestures into key events. A Gesture instance
 * interprets the mouse input and calls back into this class. A tap becomes fire, a long press
 * becomes back, and a drag holds a direction key down until the direction changes or the drag
 * stops. The class also keeps the Settings and plays sounds only when they allow it.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.ascii.Context;
import au.dalvelor.ascii.Gesture;
import au.dalvelor.ascii.GestureListener;
import au.dalvelor.ascii.State;

abstract class DefaultState extends State
    implements GestureListener
{
    private static final String tag_ = "DefaultState";

    private final Gesture gesture_ = new Gesture();
    final protected Settings settings_;

    /**
     * The direction key a drag currently holds down, or none; it ensures each synthetic onKeyDown
     * is later matched by exactly one onKeyUp.
     */
    private Key keyCodeDrag = Key.none;

    DefaultState(Settings settings)
    {
        super();
        settings_ = settings;
    }

    public boolean onMouseButtonDown(Context context, Mouse button, int x, int y)
    {
        return gesture_.onMouseButtonDown(this, context, button, x, y);
    }

    public boolean onMouseButtonUp(Context context, Mouse button, int x, int y)
    {
        return gesture_.onMouseButtonUp(this, context, button, x, y);
    }

    public boolean onMouseDragged(Context context, Mouse button, int x, int y)
    {
        return gesture_.onMouseDragged(this, context, button, x, y);
    }

    public boolean onGestureTap(Context context, Mouse button, int x, int y)
    {
        Key key = Key.fire;
        onKeyDown(context, key);
        onKeyUp(context, key);
        return true;
    }

    public boolean onGestureLongPress(Context context, Mouse button, int x, int y)
    {
        Key key = Key.back;
        onKeyDown(context, key);
        onKeyUp(context, key);
        return true;
    }

    public boolean onGestureDrag(Context context, Mouse button, int dx, int dy)
    {
        boolean changed = false;
        Key keyCodeDragThis = Key.none;
        // The horizontal axis wins, with a threshold of 3 units: dx 5 and dy -10 give right, and
        // dx 2 with dy -10 gives up.
        if (dx > 3)
            keyCodeDragThis = Key.right;
        else if (dx < -3)
            keyCodeDragThis = Key.left;
        else if (dy > 3)
            keyCodeDragThis = Key.down;
        else if (dy < -3)
            keyCodeDragThis = Key.up;

        // Only a change of direction emits events: the old key is released before the new one is
        // pressed. Moving back inside the threshold releases the key without pressing another, and
        // the change reports the drag as consumed.
        if (keyCodeDrag != keyCodeDragThis)
        {
            if (keyCodeDrag != Key.none)
                onKeyUp(context, keyCodeDrag);
            keyCodeDrag = keyCodeDragThis;
            if (keyCodeDrag != Key.none)
                onKeyDown(context, keyCodeDrag);
            changed = true;
        }
        return changed;
    }

    public boolean onGestureDragStop(Context context, Mouse button, int x, int y)
    {
        if (keyCodeDrag != Key.none)
        {
            onKeyUp(context, keyCodeDrag);
            keyCodeDrag = Key.none;
        }
        return true;
    }

    protected void playSound(Context context, C.sound sound)
    {
        if (settings_.sound)
            context.playSound(sound.ordinal());
    }
}
