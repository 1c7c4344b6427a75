/*
 * Image view that, on click, runs any externally set click listener and then stays disabled for
 * lenght milliseconds, counted in one-second ticks by a java.util.Timer whose task posts to a
 * Handler on the thread that created the view. onDestroy and onCreate save and restore an
 * unfinished countdown through MyApplication.countDownMap, the same map the countdown button uses.
 */
package com.melvelin.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.melvelin.application.MyApplication;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 带倒计时的图片控件
 *
 */
public class TimeImageView extends AppCompatImageView implements View.OnClickListener {

	private long lenght = 5 * 1000;// 默认5s
	private String textafter = "";
	private String textbefore = "";
	private final String STR_TIME = "time";
	private final String STR_CTIME = "ctime";
	private OnClickListener mOnclickListener;
	private Timer timer;
	private TimerTask timerTask;
	private long time;

	public TimeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public TimeImageView(Context context) {
		super(context);
		setOnClickListener(this);
	}

	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			// Each tick removes 1000 ms; with the default 5000 the first tick fires at once, and
			// the sixth, about 5 s after the click, takes time to -1000 and re-enables the view.
			time -= 1000;
			if (time < 0) {
				setEnabled(true);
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
		// stored and run from onClick, so the countdown still starts.
		if (l instanceof TimeImageView) {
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
		setEnabled(false);
		timer.schedule(timerTask, 0, 1000);

	}

	/**
	 * Stores whatever time holds, even when no countdown is running, and stops the timer.
	 */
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
		// Elapsed time since onDestroy minus the time left: 2000 ms elapsed against 5000 left
		// gives -3000, resumed as 3000 ms; a positive result means the countdown already ran out.
		long time = (System.currentTimeMillis() - MyApplication.countDownMap.get(STR_CTIME))
				- MyApplication.countDownMap.get(STR_TIME);
		MyApplication.countDownMap.clear();
		if (time > 0) {
			return;
		}
		initTimer();
		this.time = Math.abs(time);
		timer.schedule(timerTask, 0, 1000);
		setEnabled(false);
	}

	public TimeImageView setTextAfter(String textafter) {
		this.textafter = textafter;
		return TimeImageView.this;
	}

	public TimeImageView setTextBefore(String textbefore) {
		this.textbefore = textbefore;
		return TimeImageView.this;
	}

	public TimeImageView setLenght(long lenght) {
		this.lenght = lenght;
		return TimeImageView.this;
	}
}
