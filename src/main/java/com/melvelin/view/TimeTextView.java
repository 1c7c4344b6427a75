/*
 * Shows a seconds counter that counts up once a second until it reaches the APK_CONF_COUNT_SECOND
 * preference (default "5"), then removes itself from the layout. The caller sets the start value
 * with setTimes and starts the loop by running the view as a Runnable, which posts itself again
 * each second.
 */
package com.melvelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.callcar.R;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;

public class TimeTextView extends TextView implements Runnable {

	private long msecond;
	private Paint mPaint;
	private String APK_CONF_COUNT_SECOND = Utils_SharedPreferences
			.getPreferences().getString("APK_CONF_COUNT_SECOND", "5");
	private JSONObject jsonDistance;
	private JSONObject jsonCurrentOrder;

	public TimeTextView(Context context) {
		super(context);
	}

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimeTextView);
		a.recycle();
	}

	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimeTextView);
		a.recycle();
	}

	/**
	 * 设置运行时间
	 * 
	 * @param msecond
	 */
	public void setTimes(long msecond) {
		// Start value for the count; a value at or above the limit makes the first run hide the
		// view at once.
		this.msecond = msecond;
		this.jsonDistance = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current_distance", ""));
		this.jsonCurrentOrder = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current", ""));
	}

	@Override
	public void run() {
		MyLogger.log("程序运行到这里：aaaaaaaaaaaaaa");
		// Default limit 5 with setTimes(0): ticks show 1 to 5, then the next run sees 5 >= 5 and
		// stops posting.
		if (msecond >= Integer.parseInt(APK_CONF_COUNT_SECOND)) {
			// GONE frees the counter's layout space, unlike the INVISIBLE some sibling counters
			// use.
			this.setVisibility(View.GONE);
		} else {
			msecond = msecond + 1;
			postDelayed(this, 1000);
		}
		// Set in both branches, so the final tick still writes the limit value.
		setText(Html.fromHtml(msecond + "秒"));

	}
}
