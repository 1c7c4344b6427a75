/*
 * Counts seconds up once a second until the APK_CONF_COUNT_SECOND preference (default "5") is
 * reached, then removes itself from the layout and notifies the listener. setTimes sets the start
 * value, setOnFinish sets the callback, and running the view as a Runnable starts the loop. Each
 * run posts itself again until the limit is reached.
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

public class TimeTextHomeServiceView extends TextView implements Runnable {

	private long msecond;
	private Paint mPaint;
	private String APK_CONF_COUNT_SECOND = Utils_SharedPreferences
			.getPreferences().getString("APK_CONF_COUNT_SECOND", "5");
	private JSONObject jsonDistance;
	private JSONObject jsonCurrentOrder;
	/**
	 * Must be set with setOnFinish before the count reaches the limit, because run calls it
	 * without a null check.
	 */
	private OnFinish onFinish;

	public TimeTextHomeServiceView(Context context) {
		super(context);
	}

	public void setOnFinish(OnFinish onFinish) {
		this.onFinish = onFinish;
	}

	public TimeTextHomeServiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimeTextView);
		a.recycle();
	}

	public TimeTextHomeServiceView(Context context, AttributeSet attrs,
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
		// Start value for the count; with setTimes(5) and the default limit, the first run ends
		// the countdown and calls the listener at once.
		this.msecond = msecond;
		this.jsonDistance = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current_distance", ""));
		this.jsonCurrentOrder = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current", ""));
	}

	@Override
	public void run() {
		MyLogger.log("程序运行到这里：bbbbbbbbbbbbb " + jsonCurrentOrder);
		// The limit is parsed on every tick from the string read at construction, so a value that
		// is not an int throws here.
		if (msecond >= Integer.parseInt(APK_CONF_COUNT_SECOND)) {
			this.setVisibility(View.GONE);
			// Called on the tick that stops posting, after the view is set to GONE.
			onFinish.onfinish();
		} else {
			msecond = msecond + 1;
			// The repost one second later keeps the loop going; skipping it in the branch above is
			// what ends it.
			postDelayed(this, 1000);
		}
		setText(Html.fromHtml(msecond + "秒"));

	}

	/**
	 * Implemented by the owner to react when the countdown ends.
	 */
	public interface OnFinish {
		public void onfinish();
	}
}
