/*
 * Builds custom toasts from the toast_view layout and keeps one static Toast shared by every
 * caller, so a new message cancels the one on screen. showShort and showLong build and show at
 * once; the constructors build without showing. The instance methods then adjust or show whichever
 * Toast was built last, by any path. setLongTime shows the toast again once a second on a Timer
 * until its millisecond budget runs out.
 */
package com.melvelin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvelin.callcar.R;

import java.util.Timer;
import java.util.TimerTask;

public class ToastView {
	/**
	 * Shared by the static methods and all instances; each build cancels the old one and replaces
	 * it.
	 */
	public static Toast toast = null;
	private Timer timer;
	/**
	 * Milliseconds left for setLongTime; each tick subtracts 1000.
	 */
	private int time;

	@SuppressLint("InflateParams")
	public static void showShort(Context context, String text) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, since the Toast takes the view; the annotation silences lint's
		// null-root warning.
		View layout = inflater.inflate(R.layout.toast_view, null);
		TextView title = (TextView) layout.findViewById(R.id.toast_text);
		title.setText(text);
		// Cancelling the toast on screen keeps only the newest message visible.
		if (toast != null) {
			toast.cancel();
		}
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	@SuppressLint("InflateParams")
	public static void showLong(Context context, String text) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_view, null);
		TextView title = (TextView) layout.findViewById(R.id.toast_text);
		title.setText(text);
		if (toast != null) {
			toast.cancel();
		}
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	@SuppressLint("InflateParams")
	public ToastView(Context context, String text) {
		// Builds without showing; showShort() or setLongTime displays it.
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_view, null);
		TextView title = (TextView) layout.findViewById(R.id.toast_text);
		title.setText(text);
		if (toast != null) {
			toast.cancel();
		}
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
	}

	@SuppressLint("InflateParams")
	public ToastView(Context context, int textId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_view, null);
		TextView title = (TextView) layout.findViewById(R.id.toast_text);
		title.setText(textId);
		if (toast != null) {
			toast.cancel();
		}
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
	}

	/**
	 * set the view's location 设置吐丝显示位置
	 * 
	 * @param gravity
	 * @param xOffset
	 * @param yOffset
	 */
	public void setGravity(int gravity, int xOffset, int yOffset) {
		// Applies to the shared static toast, which a later build may have replaced.
		toast.setGravity(gravity, xOffset, yOffset);
	}

	/**
	 * show Timing display toast 设置显示时间
	 * 
	 * @param time
	 */
	public void setDuration(int time) {
		// Toast accepts Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		toast.setDuration(time);
	}

	/**
	 * show Timing display toast （复杂版，多次显示吐丝，不建议使用，如果需要多次提示，开发者可以封装成另外的方法，方便调用） 设置显示时间
	 * 
	 * @param time
	 */
	public void setLongTime(int time) {
		this.time = time;
		// Each call gets its own Timer, held as ownTimer, and its task cancels only that Timer. A
		// Timer from an earlier call is not cancelled here; it keeps ticking, and both tasks read
		// and lower the same time field.
		final Timer ownTimer = new Timer();
		timer = ownTimer;
		// Runs at once, then every 1000 ms on the Timer's thread. With time 2000 it shows at 0 s
		// (leaving 1000) and at 1 s (leaving 0); at 2 s, 0 - 1000 < 0, so it cancels after two
		// shows.
		timer.schedule(new TimerTask() {
			public void run() {
				if (ToastView.this.time - 1000 >= 0) {
					showShort();
					ToastView.this.time = ToastView.this.time - 1000;
				} else {
					ownTimer.cancel();
				}
			}
		}, 0, 1000);
	}

	public void showShort() {
		toast.show();
	}

	/**
	 * Does nothing when no toast has been built.
	 */
	public static void cancel() {
		if (toast != null) {
			toast.cancel();
		}
	}
}
