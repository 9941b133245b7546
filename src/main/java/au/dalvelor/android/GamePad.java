/*
 * Draws a four-segment directional pad and turns touches on it into DPAD key events sent to the
 * hosting Activity. Touch handling picks a direction with getKeyCode, keeps it in key_ and sends
 * key down and key up events as the finger lands, slides or lifts. onDraw fills the segment
 * matching key_ and outlines all four. The segment paths are built in onSizeChanged, so drawing
 * relies on a size change having happened first. The context passed in must be an Activity.
 */
package au.dalvelor.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class GamePad extends View {

    /**
     * Receives the synthesised key events; set from the constructor's context.
     */
    private Activity activity_ = null;
    private int width_ = 150;
    private int height_ = 150;
    /**
     * Currently pressed DPAD key code, or 0 while no finger is down.
     */
    private int key_ = 0;
    /**
     * Outlines for up, down, left and right, in that order; both onDraw and the touch code index
     * it that way.
     */
    private Path[] path_ = new Path[4];
    
    public GamePad(Context context, int font) {
        super(context);
        doInit(context, null);
    }

    public GamePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit(context, attrs);
    }

    public GamePad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doInit(context, attrs);
    }

    protected void doInit(Context context, AttributeSet attrs) {
        setFocusable(false);
        setFocusableInTouchMode(false);
        activity_ = (Activity)context;
        
        // Size attributes are given in dp, convert to pixels
        if (attrs != null) {            
            float scale = context.getResources().getDisplayMetrics().density;
            // Values are read as dp and rounded to the nearest pixel, e.g. 150 dp at density 2.0
            // gives 300.5, which truncates to 300.
            width_ = (int) ((attrs.getAttributeIntValue(null, "width", width_) * scale) + 0.5);
            height_ = (int) ((attrs.getAttributeIntValue(null, "height", height_) * scale) + 0.5);
        }
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(0xFFCCCCCC);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(0x80);
        // Only the pressed segment is filled, at half alpha; after that every outline is stroked
        // at full alpha.
        if (key_ == KeyEvent.KEYCODE_DPAD_UP) {
            canvas.drawPath(path_[0], paint);
        }
        if (key_ == KeyEvent.KEYCODE_DPAD_DOWN) {
            canvas.drawPath(path_[1], paint);
        }
        if (key_ == KeyEvent.KEYCODE_DPAD_LEFT) {
            canvas.drawPath(path_[2], paint);
        }
        if (key_ == KeyEvent.KEYCODE_DPAD_RIGHT) {
            canvas.drawPath(path_[3], paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(0xFF);
        canvas.drawPath(path_[0], paint);
        canvas.drawPath(path_[1], paint);
        canvas.drawPath(path_[2], paint);
        canvas.drawPath(path_[3], paint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The layout's measure specs are overridden; the pad always asks for its configured pixel
        // size.
        setMeasuredDimension(width_, height_);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // We have 4 paths representing the four segments (up, down, left, right)
        // that make up the complete gamepad.
        float cx = w / 2;
        // Integer division happens before the float conversion, so an odd size puts the centre
        // half a pixel up or left.
        float cy = h / 2;
        
        RectF rect = new RectF();
        
        rect.top = 0;
        rect.bottom = h / 2;
        rect.left = w / 4;
        rect.right = w * 3 / 4;
        // Each segment runs from the centre to the edge of a half-ellipse that bulges towards its
        // direction; for a 150x150 pad the up arc spans the box from (37,0) to (112,75).
        path_[0] = new Path();
        path_[0].moveTo(cx, cy);
        path_[0].lineTo(w / 4, h / 4);
        path_[0].addArc(rect, 180.0f, 180.0f);
        path_[0].lineTo(cx, cy);
        path_[0].close();
        
        rect.top = h / 2;
        rect.bottom = h;
        rect.left = w / 4;
        rect.right = w * 3 / 4;
        path_[1] = new Path();
        path_[1].moveTo(cx, cy);
        path_[1].lineTo(w * 3 / 4, h * 3 / 4);
        path_[1].addArc(rect, 0.0f, 180.0f);
        path_[1].lineTo(cx, cy);
        path_[1].close();
        
        rect.top = h / 4;
        rect.bottom = h * 3 / 4;
        rect.left = 0;
        rect.right = w / 2;
        path_[2] = new Path();
        path_[2].moveTo(cx, cy);
        path_[2].lineTo(w / 4, h * 3 / 4);
        path_[2].addArc(rect, 90.0f, 180.0f);
        path_[2].lineTo(cx, cy);
        path_[2].close();
        
        rect.top = h / 4;
        rect.bottom = h * 3 / 4;
        rect.left = w / 2;
        rect.right = w;
        path_[3] = new Path();
        path_[3].moveTo(cx, cy);
        path_[3].lineTo(w * 3 / 4, h / 4);
        path_[3].addArc(rect, 270.0f, 180.0f);
        path_[3].lineTo(cx, cy);
        path_[3].close();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for down, move and up keeps this view receiving the rest of the gesture.
        super.onTouchEvent(event);
        boolean handled = true;
        if (activity_ != null) {
            int key = getKeyCode(event.getX(), event.getY());
            switch (event.getAction()) {
            
                case MotionEvent.ACTION_DOWN:
                    key_ = key; 
                    activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key_)); 
                    invalidate();
                    break;
                    
                case MotionEvent.ACTION_MOVE:
                    // Crossing a diagonal while pressed releases the old direction before pressing
                    // the new one, so the activity never sees two directions held at once.
                    if (key != key_) {
                        // Finger has moved, generate key up for old key
                        // and key down for new key
                        activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key_)); 
                        key_ = key;
                        activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key_)); 
                        invalidate();
                    }
                    break;
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key_)); 
                    // Clearing key_ removes the fill on the next draw.
                    key_ = 0; 
                    invalidate();
                    break;
                    
                default:
                    handled = false;
                    break;
            }
        }
        else {
            handled = false;
        }
        
        return handled;
    }
    
    /**
     * Classifies the point by which side of each diagonal through the centre it lies on. For a
     * 150x150 pad, (75,10) gives dx=0, dy=-65 and returns UP, while (140,75) gives dx=65, dy=0 and
     * returns RIGHT. The exact centre fails both tests and returns DOWN.
     */
    int getKeyCode(float x, float y) {
        // Split the pad along its diagonals into four direction zones
        int keyCode = KeyEvent.KEYCODE_DPAD_UP;
        
        float cx = getWidth() / 2;
        float cy = getHeight() / 2;
        float dx = x - cx;
        float dy = y - cy;        
        if (dx > dy) {
            if (-dx > dy) {
                keyCode = KeyEvent.KEYCODE_DPAD_UP;                
            }
            else {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            }            
        }
        else {
            if (-dx > dy) {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            }
            else {
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
            }            
        }
        
        return keyCode;
    }
}
