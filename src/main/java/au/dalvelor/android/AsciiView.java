package au.dalvelor.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

import au.dalvelor.ascii.CharInfo;
import au.dalvelor.ascii.State;
import au.dalvelor.ascii.Window;

/**
 * Draws a Window of CharInfo cells from a font bitmap of 32 by 8 glyphs, scaled by a whole factor
 * and centred. Nothing is drawn until both font and Window exist.
 */
public class AsciiView extends SurfaceView {

    /**
     * Number of glyph columns and rows in the font bitmap.
     */
    private static final int fontWidth_ = 32;
    private static final int fontHeight_ = 8;

    /**
     * The data being displayed
     */
    private State state_;    
    private Window asciiData_ = null;
    
    /**
     * The font that this object uses to draw asciiData_
     */
    private Bitmap font_ = null;
    
    /**
     * Scale factor to apply to font_ before drawing to canvas.
     */
    private float scale_ = 2;
    
    public AsciiView(Context context, int font) {
        super(context);
        doInit();
    }

    public AsciiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit();
    }

    public AsciiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doInit();
    }

    protected void doInit() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // A SurfaceView starts with willNotDraw set, which would skip onDraw.
        setWillNotDraw(false);
    }

    public void setFont(int font) {
        Resources res = getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Declaring the bitmap at the screen's own density stops the decoder rescaling it, so
        // glyphs keep their pixel size.
        options.inDensity = res.getDisplayMetrics().densityDpi;
        font_ = BitmapFactory.decodeResource(res, font, options);
        // Before the first layout the size is 0, giving scale 1 and no Window; onSizeChanged
        // allocates it later.
        allocateData(getWidth(), getHeight());
    }
    
    public void setState(State state) {
        state_ = state;
        update();
    }
    
    public State getState() {
        return state_;
    }

    
    public int animate(au.dalvelor.ascii.Context context) {
        int animate = 0;
        if (state_ != null) {
            animate = state_.animate(context);
            if (animate > 0) {
                update();
            }
        }
        return animate;
    }
    
    /**
     * (Re)allocate our data surface based on current size of this view.
     * @param w New view width
     * @param h New view height
     */
    private void allocateData(int w, int h) {
        // Pick an integer scale factor for the font based on an 80x24
        // character grid, never below 1
        if (font_ != null) { 
            // Glyph cell size in pixels; a bitmap under 32 pixels wide or 8 high gives 0 here and
            // the divisions below throw.
            int twr = font_.getWidth() / fontWidth_;
            int thr = font_.getHeight() / fontHeight_;            
            // The larger factor wins, so the grid can fall short of 80 by 24. E.g. 1280 by 720
            // with 8 by 8 glyphs: max(2, 3) = 3, giving 24-pixel cells and a 53 by 30 grid.
            scale_ = Math.max(Math.max(w/80/twr, h/24/thr), 1f);
            float tws = twr * scale_;
            float ths = thr * scale_;
            
            // Now allocate Window and let the state fill it
            if (w/tws > 0 && h/ths > 0) {
                // Any positive size passes the test, so a view smaller than one cell gets a Window
                // with 0 columns or rows, which update() skips.
                asciiData_ = new Window((int)(w/tws), (int)(h/ths));
                if (state_ != null) {
                    state_.update(asciiData_);
                }
            }
            else {
                asciiData_ = null;
            }
        }
    }
    
    /**
     * Return the virtual x-coord corresponding to the provided screen coord
     * @param screenx The x coord to translate
     * @return The virtual x coord, relative to the centre of the window.
     */
    public int getX(float screenx) {
        // Needs a font and a Window. Columns are counted from the centre one: 53 columns map to
        // -26..26, 80 columns to -39..40.
        int twr = font_.getWidth() / fontWidth_;
        float tws = twr * scale_;
        int xo = Math.round((getWidth()-asciiData_.getWidth()*tws)/2);
        return (int)((screenx - xo)/tws) - (asciiData_.getWidth()-1)/2;
    }
    
    public int getY(float screeny) {
        int thr = font_.getHeight() / fontHeight_;
        float ths = thr * scale_;
        int yo = Math.round((getHeight()-asciiData_.getHeight()*ths)/2);
        return (int)((screeny - yo)/ths) - (asciiData_.getHeight()-1)/2;
    }   
    
    /**
     * Paint callback
     */
    @Override 
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Paint paint = new Paint();
        if (asciiData_ != null && font_ != null) {
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);
            LightingColorFilter filter = null;
            int filterColor = 0xFFFFFFFF;
            Rect src = new Rect();
            RectF dst = new RectF();
            int twr = font_.getWidth() / fontWidth_;
            int thr = font_.getHeight() / fontHeight_;
            float tws = twr * scale_;
            float ths = thr * scale_;
            // Leftover pixels are split evenly: 1280 - 53 * 24 = 8, so xo = 4.
            int xo = Math.round((getWidth()-asciiData_.getWidth()*tws)/2);
            int yo = Math.round((getHeight()-asciiData_.getHeight()*ths)/2);
            for (int y=0 ; y<asciiData_.getHeight() ; y++) {
                for (int x=0 ; x<asciiData_.getWidth() ; x++) {
                    CharInfo cc = asciiData_.get(x, y);
                    if (cc != null) {
                        
                        dst.left = xo+x*tws;
                        dst.top = yo+y*ths;
                        dst.right = dst.left + tws;
                        dst.bottom = dst.top + ths;
                        if (cc.c == ' ' || cc.fg.get() == cc.bg.get()) {
                            paint.setColor(cc.bg.get());
                            canvas.drawRect(dst, paint);
                        }
                        else {
                            // Codes outside 0..255 match neither branch and leave the cell
                            // undrawn, background included.
                            if (cc.c == 219) {
                                // Fill rectangle is easy for full block char 
                                paint.setColor(cc.fg.get());
                                canvas.drawRect(dst, paint);
                            }
                            else if (cc.c >= 0 && cc.c < 256) {
                                // Get src coords from bitmap, assumes specific charset
                                int bx = (cc.c % fontWidth_);
                                // E.g. code 65 sits at column 1, row 2.
                                int by = (cc.c / fontWidth_);
                                src.left = bx * twr;
                                src.top = by * thr;
                                src.right = src.left + twr;
                                src.bottom = src.top + thr;
                                
                                // Draw background
                                paint.setColor(cc.bg.get());
                                canvas.drawRect(dst, paint);
                                
                                // Draw font using filter to color the foreground only
                                if (cc.fg.get() != 0xFFFFFFFF) {
                                    // Reuse the filter while the colour stays the same
                                    if (filter == null || filterColor != cc.fg.get()) {
                                        // Multiplying by fg and adding 0 turns white glyph pixels
                                        // into fg; a white fg is skipped since it would change
                                        // nothing.
                                        filter = new LightingColorFilter(cc.fg.get(), 0);
                                        filterColor = cc.fg.get();
                                    }                                    
                                    paint.setColorFilter(filter);
                                }
                                
                                canvas.drawBitmap(font_, src, dst, paint);
                                // Cleared so the next cell's background is not tinted.
                                paint.setColorFilter(null);                            
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Size change callback
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        allocateData(w, h);
    }
    
    /**
     * Needs a state once a Window exists; postInvalidate lets this run off the UI thread.
     */
    public void update() {
        if (asciiData_ != null) {
            if (asciiData_.getWidth() > 0 && asciiData_.getHeight() > 0) {
                state_.update(asciiData_);
                postInvalidate();
            }
        }       
    }
}
