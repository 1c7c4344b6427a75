/*
 * Shows a seconds counter that counts up once a second until it reaches the APK_CONF_COUNT_SECOND
 * preference (default "5"), then hides itself and an optional distance label. The caller sets the
 * start value with setTimes, may pass the label with setTvDistance, then runs the view as a
 * Runnable. Each run posts itself again until the limit is reached.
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

public class TimeTextMapView extends TextView implements Runnable {

	private long msecond;
	private TextView tv_distance;
	private Paint mPaint;
	/**
	 * Read once when the view is constructed; run parses it with Integer.parseInt, so it must hold
	 * an int.
	 */
	private String APK_CONF_COUNT_SECOND = Utils_SharedPreferences
			.getPreferences().getString("APK_CONF_COUNT_SECOND", "5");
	private JSONObject jsonDistance;
	private JSONObject jsonCurrentOrder;

	public TimeTextMapView(Context context) {
		super(context);
	}

	public TimeTextMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimeTextView);
		a.recycle();
	}

	public TimeTextMapView(Context context, AttributeSet attrs, int defStyle) {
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
		// Call before run(), which logs jsonCurrentOrder.
		this.msecond = msecond;
		this.jsonDistance = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current_distance", ""));
		this.jsonCurrentOrder = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current", ""));
	}

	public void setTvDistance(TextView tv_distance) {
		this.tv_distance = tv_distance;
	}

	@Override
	public void run() {
		MyLogger.log("程序运行到这里：aaaaaaaaaaaaaa " + jsonCurrentOrder);
		// Limit 5 and setTimes(4): the first run shows 5 and reposts, the second finds 5 >= 5,
		// hides both views and stops.
		if (msecond >= Integer.parseInt(APK_CONF_COUNT_SECOND)) {
			// INVISIBLE keeps both views' layout space, so nothing around them moves.
			this.setVisibility(View.INVISIBLE);
			// The label is optional; if setTvDistance was never called it stays null and is
			// skipped.
			if (tv_distance != null) {
				tv_distance.setVisibility(View.INVISIBLE);
			}
		} else {
			msecond = msecond + 1;
			// Posting this view again one second later is the only thing that keeps the count
			// going.
			postDelayed(this, 1000);
		}
		setText(Html.fromHtml(msecond + "秒"));

	}
}
