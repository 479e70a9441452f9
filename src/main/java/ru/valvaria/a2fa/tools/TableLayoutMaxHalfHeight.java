/*
 * A TableLayout that, once given an Activity through init, caps the size it measures before normal
 * table measurement runs: the height to half the display height and the width to two thirds of the
 * larger display side. Until init is called with a non-null Activity, onMeasure passes the
 * parent's specs through unchanged. Each measure pass re-reads the display metrics into a shared
 * DisplayMetrics object, so the caps follow rotation.
 */
package ru.valvaria.a2fa.tools;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TableLayout;

public class TableLayoutMaxHalfHeight extends TableLayout {

	public TableLayoutMaxHalfHeight(Context context) {
		super(context);
	}
	
    public TableLayoutMaxHalfHeight(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    
    /**
     * Must run before layout for the caps to apply; passing null turns them off again.
     */
    public void init(Activity act){
    	m_activity = act;
    }
    
    // Limits the height to half the screen height and the width to two thirds of the larger screen side.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	if(m_activity != null){
    		m_activity.getWindowManager().getDefaultDisplay().getMetrics(m_metrics);
    		
    		int height = m_metrics.heightPixels;
        	int width = m_metrics.widthPixels;
        	
        	int maxHeight = height / 2; 
        	// Example: a 1080x1920 portrait display gives maxHeight 960 and maxWidth 1280, so only
        	// the height limit bites; in landscape, 1920x1080 gives 540 and 1280.
        	int maxWidth = Math.max(height, width) * 2 / 3;
        	
        	// Skips capping when the metrics report zero height, which would otherwise force a
        	// zero-size spec.
        	if (maxHeight > 0) {
        		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        		int newHeightMeasureSpec = heightMeasureSpec;
        		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        		switch (heightMode) {
        		// An unbounded spec becomes an AT_MOST bound, so the table can be smaller than the
        		// cap but never larger.
        		case MeasureSpec.UNSPECIFIED:
        			newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        			break;

        		case MeasureSpec.AT_MOST:
        			newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), 
        					MeasureSpec.AT_MOST);
        			break;

        		// The exact mode is kept but the size shrinks to the cap; for example, an exact
        		// 1500 with a cap of 960 becomes an exact 960.
        		case MeasureSpec.EXACTLY:
        			newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), 
        					MeasureSpec.EXACTLY);
        			break;
        		}
        		
        		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        		int newWidthMeasureSpec = widthMeasureSpec;
        		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        		switch (widthMode) {
        		case MeasureSpec.UNSPECIFIED:
        			newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        			break;

        		case MeasureSpec.AT_MOST:
        			newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(widthSize, maxWidth), 
        					MeasureSpec.AT_MOST);
        			break;

        		case MeasureSpec.EXACTLY:
        			newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(widthSize, maxWidth), 
        					MeasureSpec.EXACTLY);
        			break;
				default:
					break;
        		}
        		
        		widthMeasureSpec = newWidthMeasureSpec;
        		heightMeasureSpec = newHeightMeasureSpec;
    		}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    
    private Activity m_activity = null;
    
    /**
     * Reused on every measure pass instead of allocating a new object each time.
     */
    DisplayMetrics m_metrics = new DisplayMetrics();
}
