/*
 * Draws a white cross at the center of a transparent TextView and, when a direction angle has been
 * set, a dashed white line from the center toward that angle. onSizeChanged sets the center and
 * radius that onDraw uses, and the setters only store values, so a redraw has to be triggered
 * afterwards. No canvas rotation is applied, so an angle of 0 always points right and 90 straight
 * up.
 */
package com.melvelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

public class CusDirectionView extends TextView {

	private Paint mPaintCicle, mTextPaint, mPaintDirectionVal;
	private double radius = 100;
	private double cx = 0;
	private double cy = 0;
	private double end_cx = 0;
	private double end_cy = 0;
	/**
	 * -1 means no direction line; onDraw handles only values in [0, 360).
	 */
	private double direction_val = -1;
	private String direction_desc = "";
	private double length_ziti = 20;// 上北游东西和北之间的距离

	public CusDirectionView(Context context) {
		this(context, null);
	}

	public CusDirectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public CusDirectionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	public double getDirection_val() {
		return direction_val;
	}

	public void setDirection_val(double direction_val) {
		this.direction_val = direction_val;
	}

	public String getDirection_desc() {
		return direction_desc;
	}

	public void setDirection_desc(String direction_desc) {
		this.direction_desc = direction_desc;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 设置背景为透明
		canvas.drawColor(0x00000000);
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();// 获取画笔的文字大小参数
		float top = fontMetrics.top;
		float bottom = fontMetrics.bottom;

		//画中间十字刻度
		float max = 25;
		// The cross arms reach max = 25px on each side of the center.
		Path cross = new Path();
		cross.reset();
		cross.moveTo((float) (cx - max), (float) (cy));
		cross.lineTo((float) (cx + max), (float) (cy));
		canvas.drawPath(cross, mPaintCicle);

		cross.reset();
		cross.moveTo((float) (cx), (float) (cy - max));
		cross.lineTo((float) (cx), (float) (cy + max));
		canvas.drawPath(cross, mPaintCicle);

		if (direction_val != -1) {
			// Every branch yields end = (cx + r cos θ, cy - r sin θ) with r = radius - 10; for a
			// 600 by 800 view r is 250, and 135 degrees ends at cx - 176.8, cy - 176.8, up and to
			// the left. Angles outside [0, 360) other than -1 keep the previous end point, which
			// starts at (0, 0).
			if (direction_val >= 0 && direction_val < 90) {
				end_cx = cx + (radius - 10) * (Math.cos(Math.toRadians(direction_val)));
				end_cy = cy - (radius - 10) * (Math.sin(Math.toRadians(direction_val)));
			}
			if (direction_val >= 90 && direction_val < 180) {
				end_cx = cx - (radius - 10) * (Math.sin(Math.toRadians(direction_val - 90)));
				end_cy = cy - (radius - 10) * (Math.cos(Math.toRadians(direction_val - 90)));
			}
			if (direction_val >= 180 && direction_val < 270) {
				end_cx = cx - (radius - 10) * (Math.cos(Math.toRadians(direction_val - 180)));
				end_cy = cy + (radius - 10) * (Math.sin(Math.toRadians(direction_val - 180)));
			}

			if (direction_val >= 270 && direction_val < 360) {
				end_cx = cx + (radius - 10) * (Math.sin(Math.toRadians(direction_val - 270)));
				end_cy = cy + (radius - 10) * (Math.cos(Math.toRadians(direction_val - 270)));
			}

			Path path = new Path();
			path.reset();
			path.moveTo((float) cx, (float) cy);
			path.lineTo((float) end_cx, (float) end_cy);

			canvas.drawPath(path, mPaintDirectionVal);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The radius below is half the shorter side minus 40 with integer division, so the line
		// stops 50px short of the nearer edge; a side under 80px makes it negative, which sends
		// the line to the opposite side.
		super.onSizeChanged(w, h, oldw, oldh);
		//测量控件的大小
		radius = w > h ? h / 2 - 40 : w / 2 - 40;
		cx = w / 2;
		cy = h / 2;
	}

	/**
	 * Builds the paints before any draw, since onDraw uses them without null checks.
	 */
	private void initPaint() {
		mPaintCicle = new Paint();
		mPaintCicle.setAntiAlias(true); // 设置画笔的锯齿效果，true代表抗锯齿
		mPaintCicle.setStyle(Paint.Style.STROKE);
		mPaintCicle.setColor(Color.WHITE);
		mPaintCicle.setStrokeWidth(5);

		mPaintDirectionVal = new Paint();
		mPaintDirectionVal.setAntiAlias(true); // 设置画笔的锯齿效果，true代表抗锯齿
		mPaintDirectionVal.setStyle(Paint.Style.STROKE);
		mPaintDirectionVal.setColor(Color.WHITE);
		mPaintDirectionVal.setStrokeWidth(5);
		mPaintDirectionVal.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1f));

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);  // 设置画笔的锯齿效果，true代表抗锯齿
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setStrokeWidth(5);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(24);
	}
	
}
