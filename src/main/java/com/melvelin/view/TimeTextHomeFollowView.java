/*
 * Shows a seconds counter that counts up once a second and, when it reaches the
 * APK_CONF_COUNT_SECOND preference (default "5"), hides itself and up to two companion labels. A
 * caller sets the start value with setTimes, may pass in the distance and direction labels, then
 * starts the loop by running the view as a Runnable. Each run posts itself again until the limit
 * is reached, and isRunning reports whether another tick is pending.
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

public class TimeTextHomeFollowView extends TextView implements Runnable {

	/**
	 * Seconds counted so far; run raises it by one before each repost.
	 */
	private long msecond;
	private TextView tv_direction_desc;
	private TextView tv_distance;
	private Paint mPaint;
	/**
	 * Read once, when the view is constructed, so a later change to the preference does not reach
	 * an existing view; it must parse as an int or run throws NumberFormatException.
	 */
	private String APK_CONF_COUNT_SECOND = Utils_SharedPreferences
			.getPreferences().getString("APK_CONF_COUNT_SECOND", "5");
	/**
	 * Stays false until a run call schedules another tick, and returns to false when the limit
	 * hides the view.
	 */
	private boolean isRunning = false;
	private JSONObject jsonDistance;
	private JSONObject jsonCurrentOrder;

	public TimeTextHomeFollowView(Context context) {
		super(context);
	}

	public TimeTextHomeFollowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimeTextView);
		a.recycle();
	}

	public TimeTextHomeFollowView(Context context, AttributeSet attrs,
			int defStyle) {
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
		// Must be called before run(), which logs jsonCurrentOrder.
		this.msecond = msecond;
		this.jsonDistance = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current_distance", ""));
		this.jsonCurrentOrder = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current", ""));
	}

	public void setTvDistance(TextView tv_distance) {
		this.tv_distance = tv_distance;
	}

	public void setTvDirectionDesc(TextView tv_direction_desc) {
		this.tv_direction_desc = tv_direction_desc;
	}

	/**
	 * 程序是否正在运行
	 * 
	 * @return
	 */
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public void run() {
		MyLogger.log("程序运行到这里：TimeTextHomeFollowView " + jsonCurrentOrder);
		// With limit 5 and setTimes(3): the first run shows 4, the second shows 5, and the third
		// finds 5 >= 5, hides the views and posts nothing more, leaving "5秒" on the hidden
		// counter.
		if (msecond >= Integer.parseInt(APK_CONF_COUNT_SECOND)) {
			// INVISIBLE keeps the space each view takes in the layout, so nearby views do not
			// shift.
			this.setVisibility(View.INVISIBLE);
			isRunning = false;
			// Companion labels are optional; one that was never set stays null and is skipped.
			if (tv_distance != null) {
				tv_distance.setVisibility(View.INVISIBLE);
			}
			if (tv_direction_desc != null) {
				tv_direction_desc.setVisibility(View.INVISIBLE);
			}
		} else {
			isRunning = true;
			msecond = msecond + 1;
			// Reschedules this same Runnable on the view's handler one second later; this repost
			// is the only thing that keeps the count going.
			postDelayed(this, 1000);
		}
		setText(Html.fromHtml(msecond + "秒"));

	}
}
