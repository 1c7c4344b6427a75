/*
 * Shows a seconds counter that counts up once a second until it reaches the APK_CONF_COUNT_SECOND
 * preference (default "5"), then hides itself and up to four companion labels. The caller sets the
 * start value with setTimes, passes in whichever labels it uses through the setters, then runs the
 * view as a Runnable. Each run posts itself again one second later until the limit stops it. The
 * distance and direction labels are made INVISIBLE, keeping their layout space, while the
 * passenger-location and failure-count labels are made GONE, so the layout closes up around them.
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

public class TimeTextHomeOrderView extends TextView implements Runnable {

	private long msecond;
	/**
	 * Optional labels hidden along with the counter; each stays null unless its setter was called,
	 * and run skips null ones.
	 */
	private TextView tv_distance_desc, tv_direction_desc, tv_num_failure,
			tv_passenger_location;
	private Paint mPaint;
	/**
	 * Read once at construction; it must parse as an int, or run throws NumberFormatException.
	 */
	private String APK_CONF_COUNT_SECOND = Utils_SharedPreferences
			.getPreferences().getString("APK_CONF_COUNT_SECOND", "5");
	private JSONObject jsonDistance;
	private JSONObject jsonCurrentOrder;

	public TimeTextHomeOrderView(Context context) {
		super(context);
	}

	public TimeTextHomeOrderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimeTextView);
		a.recycle();
	}

	public TimeTextHomeOrderView(Context context, AttributeSet attrs,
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
		// Must come before run(), which logs jsonCurrentOrder.
		this.msecond = msecond;
		this.jsonDistance = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current_distance", ""));
		this.jsonCurrentOrder = JSONObject.parseObject(Utils_SharedPreferences
				.getPreferences().getString("SP_order_current", ""));
	}

	public void setTvDistanceDesc(TextView tv_distance_desc) {
		this.tv_distance_desc = tv_distance_desc;
	}

	public void setTvDirectionDesc(TextView tv_direction_desc) {
		this.tv_direction_desc = tv_direction_desc;
	}

	public void setTvPassengerLocation(TextView tv_passenger_location) {
		this.tv_passenger_location = tv_passenger_location;
	}

	public void setTvNumFailure(TextView tv_num_failure) {
		this.tv_num_failure = tv_num_failure;
	}

	@Override
	public void run() {
		MyLogger.log("程序运行到这里：aaaaaaaaaaaaaa " + jsonCurrentOrder);
		// With the default limit 5 and setTimes(0), the view shows 1 to 5 on successive ticks; the
		// next run finds 5 >= 5, hides everything and stops posting.
		if (msecond >= Integer.parseInt(APK_CONF_COUNT_SECOND)) {
			this.setVisibility(View.INVISIBLE);
			if (tv_distance_desc != null) {
				tv_distance_desc.setVisibility(View.INVISIBLE);
			}
			if (tv_direction_desc != null) {
				tv_direction_desc.setVisibility(View.INVISIBLE);
			}
			if (tv_passenger_location != null) {
				// GONE, unlike the INVISIBLE used above, removes the view from layout so the space
				// it took is reclaimed.
				tv_passenger_location.setVisibility(View.GONE);
			}
			if (tv_num_failure != null) {
				tv_num_failure.setVisibility(View.GONE);
			}
		} else {
			msecond = msecond + 1;
			// Posting this view again one second later is what keeps the count going; the limit
			// branch skips it, which ends the loop.
			postDelayed(this, 1000);
		}
		// Runs in both branches, so the final tick writes the limit value even though the counter
		// is now hidden.
		setText(Html.fromHtml(msecond + "秒"));

	}
}
