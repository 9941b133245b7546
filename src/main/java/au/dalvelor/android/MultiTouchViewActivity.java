package au.dalvelor.android;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Activity that dispatches each pointer of a multi-touch event to the view it went down on.
 */
public class MultiTouchViewActivity extends Activity {
    
    // Maps pointerId to the view that should process the events identified by that pointer.
    private HashMap<Integer, View> viewMap_ = new HashMap<Integer, View>();
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;        
        // Only direct children of the content view's first child are hit-tested, and that child
        // must be a ViewGroup.
        ViewGroup content = findViewById(android.R.id.content);
        ViewGroup contentChild = (ViewGroup)content.getChildAt(0);
        int action = ev.getActionMasked();
        
        switch (action) {
            
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // If a view under this pointer handles it, start tracking this pointer
                {
                    // A first pointer starts a new gesture: nothing tracked before it stays.
                    if (action == MotionEvent.ACTION_DOWN) {
                        viewMap_.clear();
                    }
                    int pointer = ev.getActionIndex();
                    View v = dispatchTouchEvent(contentChild, ev, pointer);
                    if (v != null) {
                        // Later events for this pointer id go to the same view, even after the
                        // pointer leaves it.
                        viewMap_.put(ev.getPointerId(pointer), v);
                        handled = true;
                    }
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                {
                    int pointer = ev.getActionIndex();
                    View v = viewMap_.get(ev.getPointerId(pointer));
                    if (v != null) {
                        if (dispatchTouchEvent(ev, pointer, v)) {
                            handled = true;
                        }
                    }
                    // The pointer is no longer tracked
                    viewMap_.put(ev.getPointerId(pointer), null);
                }
                break;

            // Moves and cancels reach every tracked view; pointers that went down on no view are
            // skipped.
            default:
                // Dispatch each tracked pointer's event to its associated view.
                for (int pointer = 0 ; pointer < ev.getPointerCount() ; pointer++) {
                    View v = viewMap_.get(ev.getPointerId(pointer));
                    if (v != null) {
                        if (dispatchTouchEvent(ev, pointer, v)) {
                            handled = true;
                        }
                    }
                }
                break;
                
        }
        
        if (!handled) {
            // No view handled the event, send one event per pointer to the activity.
            for (int pointer = 0 ; pointer < ev.getPointerCount() ; pointer++) {
                // Every pointer's sub-event carries the same action, so a POINTER_UP becomes an UP
                // for each pointer here.
                MotionEvent subev = getSubEvent(ev, pointer, 0, 0);                
                if (onTouchEvent(subev)) {
                    handled = true;
                }
            }
        }
        
        return handled;
    }
    
    // Returns the topmost child of vg under the pointer that handles the event, or null.
    private View dispatchTouchEvent(ViewGroup vg, MotionEvent ev, int pointer) {
        // Counts down because later children are drawn on top; the first that accepts the event
        // wins.
        for (int cc = vg.getChildCount() ; cc > 0 ; cc--) {
            View v = vg.getChildAt(cc-1);
            if (pointInView(v, ev.getX(pointer), ev.getY(pointer))) {
                if (dispatchTouchEvent(ev, pointer, v)) {
                    return v;
                }
            }
        }
        
        return null;
    }

    // Send a single-pointer event for the given pointer to the view, in its coordinates
    private boolean dispatchTouchEvent(MotionEvent ev, int pointer, View v) {
        MotionEvent subev = getSubEvent(ev, pointer, v.getLeft(), v.getTop());
        
        if (v.dispatchTouchEvent(subev)) {
            return true;
        }
        return false;
    }
    
    /**
     * E.g. a pointer at (300, 500) over a view at left 200, top 400 arrives at (100, 100). The
     * result always has a single pointer, whatever the original id.
     */
    static MotionEvent getSubEvent(MotionEvent ev, int pointer, int ox, int oy) {
        int action = ev.getActionMasked();
        // A single-pointer event sees POINTER_UP/POINTER_DOWN as plain UP/DOWN
        if (action == MotionEvent.ACTION_POINTER_UP) {
            action = MotionEvent.ACTION_UP;
        }
        else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            action = MotionEvent.ACTION_DOWN;
        }
        
        // Create a single-pointer motion event with offset coordinates.
        return MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), action, ev.getX(pointer)-ox, ev.getY(pointer)-oy, ev.getPressure(pointer), ev.getSize(pointer), ev.getMetaState(), ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(), ev.getEdgeFlags());
    }
    
    /**
     * Edges are inclusive, so a point on a shared border hits whichever child is tested first.
     */
    private static boolean pointInView(View v, float x, float y) {
        return !(x < v.getLeft() ||
                 y < v.getTop() ||
                 x > v.getRight() ||
                 y > v.getBottom());
    }
}
