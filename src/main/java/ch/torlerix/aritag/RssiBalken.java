/*
 * Progress bar that paints itself: a grey part from the left inset up to a split point
 * proportional to progress over max, and the rest green, or red when alarm is set. A disabled bar
 * is drawn all grey. setProgress keeps its own copy of the value and forces a redraw.
 */
package ch.torlerix.aritag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

public class RssiBalken extends ProgressBar {
    private static final String TAG = RssiBalken.class.getSimpleName();

    private Paint painter;
	private int progress;
    /**
     * Read only in onDraw; changing it takes effect at the next redraw.
     */
    public boolean alarm;


    public  void init() {
        painter = new Paint(0);
        alarm = false;
    }

    public RssiBalken(Context context) {
        super(context);
        init();
    }
    public RssiBalken(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init();
    }

    public RssiBalken(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        init();
    }

    @Override 
    protected void onDraw(Canvas canvas) 
    {
		 float val = getMax();
		 // Ten pixels are inset on each side; width 220, max 100 and progress 25 give factor
		 // 200*0.25 = 50, so grey spans 10–60 and colour 60–210.
		 float factor = (canvas.getWidth() - 2 * 10) * (progress / val);
		 float x1 = 0 + 10;
		 float x2 = canvas.getWidth() - 10;
		 // boundary between the grey and the coloured part
		 float split = x1 + factor;

		if (!isEnabled()) {
			split = x2;
		}
		 
		 // Opaque grey with each channel 187.
		 painter.setColor(  0xff << 24 | 187 << 16 | 187 << 8 | 187 << 0 );
		 canvas.drawRect(x1, 0, split, canvas.getHeight(), painter);

         if (alarm) {
             painter.setColor(Color.RED);
         }
         else {
             painter.setColor(Color.GREEN);
         }
		 canvas.drawRect(split, 0, x2, canvas.getHeight(), painter);
    }

    /**
     * Only logs and does not pass the drawable on to the superclass.
     */
    @Override
    public void invalidateDrawable (Drawable dr) {
        Log.i(TAG, "rssi update");
    }

    @Override 
    public synchronized void setProgress(int progress)
    {
    	super.setProgress(progress);
		// onDraw uses this stored copy instead of getProgress().
		this.progress = progress;
		invalidate();
    }
}
