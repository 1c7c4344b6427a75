/*
 * Builds custom toasts from the toast_chat_view layout and keeps one static Toast shared by every
 * caller, so a new message cancels the one on screen. showShort and showLong build and show at
 * once, while the constructors only build. The instance methods then adjust or show whichever
 * Toast was built last, by any path. setLongTime shows the toast again each second on a Timer
 * until its time budget runs out.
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

public class ToastChatView {
	/**
	 * Shared by the static methods and every instance; each build replaces it after cancelling the
	 * previous one.
	 */
	public static Toast toast = null;
	private Timer timer;
	/**
	 * Milliseconds left for setLongTime; each timer tick lowers it by 1000.
	 */
	private int time;

	@SuppressLint("InflateParams")
	public static void showShort(Context context, String text) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, since the Toast owns the view; the annotation silences the lint
		// warning about the null root.
		View layout = inflater.inflate(R.layout.toast_chat_view, null);
		TextView title = (TextView) layout.findViewById(R.id.toast_text);
		title.setText(text);
		// Cancels the toast currently shown so only the newest message stays on screen.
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
		View layout = inflater.inflate(R.layout.toast_chat_view, null);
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
	public ToastChatView(Context context, String text) {
		// Builds the toast without showing it; call showShort() or setLongTime afterwards.
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_chat_view, null);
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
	public ToastChatView(Context context, int textId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_chat_view, null);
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
		// Acts on the shared static toast, which may have been replaced since this instance was
		// built.
		toast.setGravity(gravity, xOffset, yOffset);
	}

	/**
	 * show Timing display toast 设置显示时间
	 * 
	 * @param time
	 */
	public void setDuration(int time) {
		// Toast takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG here.
		toast.setDuration(time);
	}

	/**
	 * show Timing display toast （复杂版，多次显示吐丝，不建议使用，如果需要多次提示，开发者可以封装成另外的方法，方便调用） 设置显示时间
	 * 
	 * @param time
	 */
	public void setLongTime(int time) {
		this.time = time;
		// Stops a repetition started by an earlier call on this instance before starting a new
		// one.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Runs at once, then every 1000 ms on the Timer's thread. With time 3500 it shows at 0, 1
		// and 2 s (3500, 2500, 1500); at 3 s 500 - 1000 < 0 and it cancels, giving three shows.
		timer.schedule(new TimerTask() {
			public void run() {
				if (ToastChatView.this.time - 1000 >= 0) {
					showShort();
					ToastChatView.this.time = ToastChatView.this.time - 1000;
				} else {
					// The timer field still holds this Timer, because any earlier one was
					// cancelled before it was replaced.
					timer.cancel();
				}
			}
		}, 0, 1000);
	}

	public void showShort() {
		toast.show();
	}

	/**
	 * Does nothing if no toast has been built yet.
	 */
	public static void cancel() {
		if (toast != null) {
			toast.cancel();
		}
	}
}
