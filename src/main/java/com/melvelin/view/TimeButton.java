/*
 * Button that, on click, runs any externally set click listener, disables itself and counts down
 * from lenght milliseconds in whole seconds, showing the remaining seconds plus textafter and then
 * restoring textbefore. A java.util.Timer ticks every second on its own thread and only posts to
 * the Handler, which changes the text and the shared time field on the thread that created the
 * view. onDestroy and onCreate carry an unfinished countdown across a recreation through
 * MyApplication.countDownMap.
 */
package com.melvelin.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.melvelin.application.MyApplication;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 带倒计时的按钮
 *
 */
public class TimeButton extends AppCompatButton implements View.OnClickListener {

	private long lenght = 5 * 1000;// 默认5s
	private String textafter = "";
	private String textbefore = "";
	private final String STR_TIME = "time";
	private final String STR_CTIME = "ctime";
	private OnClickListener mOnclickListener;
	private Timer timer;
	private TimerTask timerTask;
	private long time;

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public TimeButton(Context context) {
		super(context);
		setOnClickListener(this);
	}

	/**
	 * With a 5000 ms length the first tick fires at once and shows 5 again, later ticks show 4 to
	 * 1, and the tick that shows 0 drops time to -1000, so the button goes straight back to
	 * textbefore and re-enables about 5 s after the click.
	 */
	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			setText(time / 1000 + textafter);
			time -= 1000;
			if (time < 0) {
				setEnabled(true);
				setText(textbefore);
				clearTimer();
			}

		};
	};

	private void initTimer() {
		time = lenght;
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				Log.e("yung", time / 1000 + "");
				han.sendEmptyMessage(1);
			}
		};
	}

	private void clearTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The constructors pass this, which registers with the superclass; any other listener is
		// kept aside and run from onClick, so it cannot replace the countdown.
		if (l instanceof TimeButton) {
			super.setOnClickListener(l);
		} else {
			this.mOnclickListener = l;
		}
	}

	@Override
	public void onClick(View v) {
		if (mOnclickListener != null) {
			mOnclickListener.onClick(v);
		}
		initTimer();
		setText(time / 1000 + textafter);
		setEnabled(false);
		timer.schedule(timerTask, 0, 1000);

	}

	public void onDestroy() {
		if (MyApplication.countDownMap == null) {
			MyApplication.countDownMap = new HashMap<>();
		}
		MyApplication.countDownMap.put(STR_TIME, time);
		MyApplication.countDownMap.put(STR_CTIME, System.currentTimeMillis());
		clearTimer();
	}

	public void onCreate(String str) {
		if (MyApplication.countDownMap == null) {
			return;
		}
		if (MyApplication.countDownMap.size() <= 0) {// 这里表示没有上次未完成的计时
			return;
		}
		// Elapsed time since onDestroy minus the time that was left: 12000 ms elapsed against
		// 30000 left gives -18000, resumed as 18 s. A finished countdown saved as -1000 gives a
		// positive value, so nothing resumes.
		long time = (System.currentTimeMillis() - MyApplication.countDownMap.get(STR_CTIME))
				- MyApplication.countDownMap.get(STR_TIME);
		// Cleared first, so the saved state is used at most once.
		MyApplication.countDownMap.clear();
		if (time > 0) {
			return;
		}
		initTimer();
		this.time = Math.abs(time);
		timer.schedule(timerTask, 0, 1000);
		setText(this.time / 1000 + str);
		setEnabled(false);
	}

	public TimeButton setTextAfter(String textafter) {
		this.textafter = textafter;
		return TimeButton.this;
	}

	public TimeButton setTextBefore(String textbefore) {
		this.textbefore = textbefore;
		setText(textbefore);
		return TimeButton.this;
	}

	public TimeButton setLenght(long lenght) {
		this.lenght = lenght;
		return TimeButton.this;
	}
}
