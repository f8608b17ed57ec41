/*
 * Draws one numeric reading as a custom view in one of three layouts: a horizontal strip with a
 * sliding pointer, a 255-degree arc with a needle, or a minimal text block. setup stores the
 * layout type, labels, precision, divisor, offset and range, and clears initState. The next onDraw
 * then calls init to size text and positions from the laid-out view, and returns without drawing.
 * setNumber turns each raw reading into the stored value and requests a redraw only when something
 * visible changed. A single Paint is shared by all drawing, so each element sets its own colour,
 * stroke, style, size and alignment first.
 */
package com.velteren.setview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class Gauge extends View
{
	public static final String TAG = "Gauge";

	/**
	 * In h_strip mode padding is width / 16, so a 320 px view gets 20 px at each side.
	 */
	private final float pad_ratio = 16.0f;
	private final float legend_ratio = 7.5f;
	private final float legend_x = 0.45f, legend_y = 0.78f;
	/**
	 * Only units_x is read: dial-mode legend, units and number are right-aligned at 96% of the
	 * width.
	 */
	private final float units_x = 0.96f, units_y = 0.46f;

	/**
	 * Subtracted from every reading in setNumber and from min and max in setup, so both share one
	 * origin.
	 */
	private int offset;

	public enum GaugeType
	{
		h_strip,
		dial,
		minimal
	}

	private GaugeType type;

	/**
	 * Stays false until init has run with a non-null legend; until then onDraw only measures.
	 */
	private boolean initState = false;

	private float height;
	private float width;


	private Paint p;

	private float legendSize;
	private float padding;

	private String spec;
	private String units;
	private String legend = null;

	/**
	 * Holds the reading after offset, clamping and division by divide, or the raw reading when it
	 * is not shown.
	 */
	private float	value;
	/**
	 * Offset by sub but not divided; onDraw divides them when it maps value onto the scale.
	 */
	private float	min, max;
	private float invalid_value;
	private int decimals;
	private boolean has_invalid;

	/**
	 * Set to width / 50 in every layout; the strip pointer is drawn at twice this width.
	 */
	private float lineWidthArt;
	private RectF rect;
	
	// draw values
	private boolean show_val;

	/**
	 * Fractions of the view size: the needle runs from 4% to 40% of width and height out from the
	 * centre.
	 */
	private final float pointer_circle = 0.04f;
	private final float pointer_length = 0.4f;
	private final float arc_angle_deg = 255.0f;
	private final float arc_angle_rad = 4.4505897f; // arc_angle_deg in radians
	
	private float num_x_pos;
	private float legend_y_pos;
	private float num_width;
	private float numBaseline;

	/**
	 * Either 10^decimals or the div passed to setup, chosen by spec.
	 */
	private int divide;
	private boolean round10;
	private float numSize;

	public Gauge(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initState = false;
		legend = null;

		num_width = 0.0f;
	    round10 = false;

	}

	/**
	 * Reads the current size, so it is only useful after layout, which is why onDraw calls it.
	 * Each call makes a new Paint.
	 */
	public void init() {
		width = getWidth();
		height = getHeight();

		p = new Paint(Paint.ANTI_ALIAS_FLAG);

	    switch (type) {

	    case minimal:
	    	
	    	
	        float ascent = p.ascent();
	        float descent = p.descent();
	        float tts = p.getTextSize();
	        // Scales the default text so one line spans width / 7.5. On a 300 px view that is 40
	        // px, whatever the default ascent-to-descent span is.
	        float scale = ((width / legend_ratio))/(descent-ascent);
	        legendSize = tts * scale;
	        legend_y_pos = (((-ascent * scale) * 0.78f)) + padding;

	        
	        p.setTextSize(legendSize);
	        // The number is drawn right-aligned here, so its right edge sits just left of the
	        // units text, pulled in by a further 2%.
	        num_x_pos = (width - p.measureText(units) - padding) * 0.98f;

	        
	        lineWidthArt = width / 50.0f;

	        float refText = p.measureText("0000");
	        num_width = width * 0.45f;
	        num_width *= 1.1f;
	        // Picks the text size at which "0000" fills num_width. On a 300 px view num_width is
	        // 148.5, and if "0000" measures 60 px at size 40, numSize is 99.
	        numSize = (num_width * p.getTextSize()) / refText;
	        numBaseline = height * 1.0f; 

	    break;
	    
	    case h_strip:

	    	
	    	padding = width / pad_ratio;

	    	p.setTypeface(Typeface.DEFAULT);
	    	
	    	lineWidthArt = width / 50.0f;


	        ascent = p.ascent();
	        descent = p.descent();
	        tts = p.getTextSize();
	        scale = ((width / legend_ratio))/(descent-ascent);
	        legendSize = tts * scale;
	        legend_y_pos = (((-ascent * scale) * 0.78f)) + padding;

	        
	        p.setTextSize(legendSize);
	        num_x_pos = (width - p.measureText(units) - padding) * 0.98f;

	        refText = p.measureText("0000");
	        num_width = width * 0.35f;
	        numSize = (num_width * p.getTextSize()) / refText;
	        numBaseline = height * 0.55f; 
	        

	        break;

	    case dial:

	    	
	        padding = height/16.0f;
	        // The arc fills the view inset by the padding on every side.
	        rect = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
	        
	        p.setTypeface(Typeface.DEFAULT);
	        
	        lineWidthArt = width / 50.0f;

	        ascent = p.ascent();	        
	        descent = p.descent();
	        tts = p.getTextSize();
	        // Dial text is sized from the height, then reduced by 5%.
	        scale = ((height / 7.5f))/(descent-ascent);
	        
	        legendSize = ((tts * scale))*0.95f;
	        legend_y_pos = height*0.36f;


	        refText = p.measureText("0000");
	        num_width = width * 0.45f;
	        num_width *= 1.1f;
	        numSize = (num_width * p.getTextSize()) / refText;
	        numBaseline = height * 0.24f; 
	        
	        break;
	    }
	    	

	        // Without a legend the layout is not marked ready, and the next onDraw runs init
	        // again.
	        if(legend != null){
	        	initState = true;
	        }
	        
	        
	    // Asks for the draw that onDraw skipped by returning after init.
	    invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Nothing is drawn until setup has supplied a type.
		if(type == null) return;

		if(!initState){
			init();
			return;
		}
		
		// converted for display only, the stored reading stays unchanged; the range is converted
		// with it, so the pointer stands where the reading is in its range
		float val = value, lo = min/divide, hi = max/divide;

        // For example, 20 becomes 20 × 9 / 5 + 32 = 68.
        if(units.equals("°F")) { val = (val*9) / 5 + 32; lo = (lo*9) / 5 + 32; hi = (hi*9) / 5 + 32; }
        
        // With a negative precision, 47 becomes 10 × round(4.7) = 50.
        if(round10){val = 10 * (Math.round(val/10));}
        
        // String.format without a locale follows the default locale's decimal separator; 12.345
        // with one decimal gives "12.3".
        String s_val = String.format("%1$1." + decimals + "f", val);

	    switch (type) {
	    case minimal:
	    	
			p.setColor(0xFFCCCCCC);
			p.setStrokeWidth(1.0f);
			p.setStyle(Style.FILL_AND_STROKE);
        	p.setTextSize(legendSize);
			p.setTextAlign(Align.LEFT);
			canvas.drawText(legend, width * 0.68f, height*0.6f, p);
			p.setColor(0xFF888888);
        	p.setTextSize(legendSize * 0.75f);
			canvas.drawText(units, width * 0.69f, height * 0.86f, p);

			// With no usable reading, a dash line stands where the number would be.
			if(show_val) {
	        	p.setTextAlign(Align.RIGHT);
	        	p.setTextSize(numSize);
	        	p.setColor(0xFFFFFFFF);
	        	canvas.drawText(s_val, width*0.65f, height*0.82f, p);
		    } else {
				p.setColor(0xFFCCCCCC);
				p.setStrokeWidth(lineWidthArt);
				p.setStyle(Style.STROKE);
	        	canvas.drawLine(width*0.30f, height*0.6f, width*0.65f, height*0.6f, p);
		    }
	    	
	    break;
	    
	    case h_strip:

			p.setColor(0xFFFFFFFF);
			p.setStrokeWidth(lineWidthArt);
			p.setStyle(Style.STROKE);

			float line_y = height * 0.75f;

	        canvas.drawLine(padding, line_y, width-padding, line_y, p);
	        
	        // Maps val linearly from lo..hi onto the line between the paddings; val was already
	        // divided by divide, so lo and hi are too. With min 0, max 100, divide 1, val 25
	        // and a 320 px view the pointer sits at 20 + 280 × 0.25 = 90.
	        float xpos_pointer = padding + (width - padding - padding) * (val - lo) / (hi - lo);

	        float ypos_pointer = height * 0.60f;
	        float ypos_pointer2 = height * 0.90f;
     
	        // A thick black stroke with a thinner white one on top gives the pointer a dark
	        // outline.
	        p.setColor(0xFF000000);
			p.setStrokeWidth(lineWidthArt*2);
			canvas.drawLine(xpos_pointer, ypos_pointer, xpos_pointer, ypos_pointer2, p);

	        p.setColor(0xFFFFFFFF);
			p.setStrokeWidth(lineWidthArt);
			canvas.drawLine(xpos_pointer, ypos_pointer, xpos_pointer, ypos_pointer2, p);

	        p.setStrokeWidth(1.0f);
	        p.setStyle(Style.FILL_AND_STROKE);
            p.setTextSize(legendSize);
            p.setTextAlign(Align.LEFT);
        	canvas.drawText(legend, padding, numBaseline, p);
        	
        	
        	// The units are right-aligned at the padding, and the number ends at num_x_pos to the
        	// left of them.
        	p.setTextAlign(Align.RIGHT);
        	p.setColor(0xFF888888);
			canvas.drawText(units, width-padding, numBaseline, p);

        	p.setTextSize(numSize);
        	p.setColor(0xFFFFFFFF);
			canvas.drawText(s_val, num_x_pos, numBaseline, p);
    		
			

	    	
	    	break;

	    	
	    case dial:
	    	
    		p.setColor(0xFFCCCCCC);
        	p.setStrokeWidth(lineWidthArt);
        	p.setStyle(Style.STROKE);
        	// Android measures the sweep clockwise from the 3 o'clock position, so the arc runs
        	// 255 degrees clockwise from there.
        	canvas.drawArc(rect, 0.0f, arc_angle_deg, false, p);
        	
	        if(show_val){
	         
	        	
	        	// draw main circle pointer
	        	canvas.drawCircle(width / 2.0f, height / 2.0f, width * pointer_circle, p);
	        	
	        	// value was already divided by divide in setNumber, so lo and hi are divided to
	        	// match. With min 0, max 1000, divide 10 and a raw reading of 500 the fraction is
	        	// 0.5, giving 127.5 degrees.
	        	float ptr_angle_rad = arc_angle_rad * (val - lo)/(hi - lo);
	        	
	        	// The canvas y axis points down, so a growing angle turns the needle clockwise
	        	// along the arc. X offsets are scaled by width and y offsets by height.
	        	float pointer_y_start = pointer_circle * (float)Math.sin(ptr_angle_rad);
	        	float pointer_x_start = pointer_circle * (float)Math.cos(ptr_angle_rad);
				float pointer_y_end = pointer_length * (float)Math.sin(ptr_angle_rad);
				float pointer_x_end = pointer_length * (float)Math.cos(ptr_angle_rad); 
	        	        	
	        	canvas.drawLine(width * (0.5f+pointer_x_start), height * (0.5f+pointer_y_start), 
	        			width * (0.5f+pointer_x_end), height * (0.5f+pointer_y_end), p);
		    }

        	
        	
			
			p.setStrokeWidth(1.0f);
			p.setColor(0xFFCCCCCC);
			p.setStyle(Style.FILL_AND_STROKE);
        	p.setTextSize(legendSize);
			p.setTextAlign(Align.RIGHT);
			canvas.drawText(legend, width*units_x, legend_y_pos, p);
	        p.setColor(0xFF888888);
			p.setTextAlign(Align.RIGHT);
        	p.setTextSize(legendSize * 0.85f);
			canvas.drawText(units, width*units_x, height*0.455f, p);

	        if(show_val){

	        	p.setTextSize(numSize);
	        	p.setColor(0xFFFFFFFF);
	        	canvas.drawText(s_val, width*units_x, numBaseline, p);
	        }
	    	
	    	break;
	    }
		
	}



	/**
	 * A non-integer i_value makes Integer.parseInt throw after type, labels, divide and range have
	 * already changed.
	 */
	public void setup(GaugeType chart_type, String legend_string, String units_string, String i_value, String spec, int prec, int div, int sub, float min_v, float max_v) {

		// The sizes depend on the type, so the next draw computes them anew.
		initState = false;
		type = chart_type;
		legend = legend_string;
		units = units_string;
		decimals = prec;
		
		// A negative precision means no decimals, with the shown value rounded to tens.
		if(decimals < 0) {
			decimals = 0;
			round10 = true;
		} else {
		    round10 = false;
		}
		
		this.spec = spec;
		
    	// A spec containing "V" overrides div, for example precision 2 gives divide 100.
    	if(spec != null && spec.contains("V")) {
    		divide = (int)Math.pow(10.0, decimals);
		} else {
			divide = div;
    	}
    	
		offset = sub;
    	
		min = min_v-sub;
		max = max_v-sub;

		if(i_value == null){
			has_invalid = false;
		} else {
			has_invalid = true;
			invalid_value = Integer.parseInt(i_value);
		}
		
	    // The view starts hidden; only setNumber can switch the number on.
	    value = invalid_value;
		show_val = false;
		
        invalidate();
        
	}

	/**
	 * With offset 10, range 0..90 and divide 10, a valid reading of 150 becomes 140, is clamped to
	 * 90, and is stored as 9.0. An invalid or sentinel reading is kept raw and hidden.
	 */
	public void setNumber(float v, boolean valid){

		float num = v;
		boolean on = false;
		
		if(valid){
			if(!(has_invalid && num == invalid_value)) {
				num = v-offset;
				if(num > max) {
					num = max;
				} else {
					if(num < min) num = min;
				}
				
				num /= divide;
				on = true;
			}
		}
			
		// A redraw is requested only when the stored value or its visibility changes, so repeated
		// readings cost nothing.
		if(num != value || show_val != on) {

			value = num;
			show_val = on;
			invalidate();
						
		}
		
	}

}
