/*
 * Draws a compass overlay on a transparent TextView: a small white cross at the center, a dashed
 * accent line pointing straight up, four labelled ticks (北 in the accent color, 东, 南, 西 in white)
 * turned as a group by the negated bearing, and, when a direction is set, a dashed white line from
 * the center. onSizeChanged fixes the center and radius that onDraw reads. The two setters only
 * store values, so a caller has to trigger a redraw after calling them. The direction line is
 * drawn in the same rotated frame as the labels, so it turns with them.
 */
package com.melvelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvelin.callcar.R;
import com.melvelin.utils.MyLogger;

public class CusDirectionBearingView extends TextView {

	private Paint mPaintCicle, mTextPaintCross, mPaintDirectionVal, mTextPaintComon;
	private Paint mPaintDirectionBearing;
	private Paint mTextPatinArrowCommon, mTextPatinArrowNorth;
	private Paint mTextPaintNorth;
	/**
	 * Pixel distance from the center to the label ticks; 180 applies only until onSizeChanged
	 * replaces it from the view size.
	 */
	private double radius = 180;
	private double cx = 0;
	private double cy = 0;
	private double end_cx = 0;
	private double end_cy = 0;
	/**
	 * Angle in degrees for the dashed direction line; -1 means no line is drawn, and onDraw
	 * handles only values in [0, 360).
	 */
	private double direction_val = -1;
	/**
	 * Degrees by which the whole label ring is turned; onDraw negates it before rotating.
	 */
	private double directioin_bearing = 0;
	private double length_ziti = 20;// 上北游东西和北之间的距离

	public CusDirectionBearingView(Context context) {
		this(context, null);
	}

	public CusDirectionBearingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public CusDirectionBearingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	// 线的方向
	public void setDirection_val(double direction_val) {
		// Only stores the angle; nothing here schedules onDraw.
		this.direction_val = direction_val;
	}

	public void setDirectioin_bearing(double directioin_bearing) {
		this.directioin_bearing = directioin_bearing;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 设置背景为透明
		canvas.drawColor(0x00000000);

		// 画中间十字刻度

		Path cross = new Path();
		cross.reset();
		cross.moveTo((float) (cx - 15), (float) (cy));
		cross.lineTo((float) (cx + 15), (float) (cy));
		canvas.drawPath(cross, mTextPaintCross);

		cross.reset();
		cross.moveTo((float) (cx), (float) (cy - 15));
		cross.lineTo((float) (cx), (float) (cy + 15));
		canvas.drawPath(cross, mTextPaintCross);

		// 测量数字高度
		Paint.FontMetrics fm = mTextPaintComon.getFontMetrics();
		// fm.top is negative and fm.bottom positive, so this baseline vertically centers the label
		// text on cy; for top -38 and bottom 10 it sits at cy + 14.
		double baseline = cy - fm.top / 2 - fm.bottom / 2;
		// 往左设置的 元素的角度大小不会混乱
		double bearing = -directioin_bearing;
		MyLogger.log("directioin_bearing:" + bearing);
		// 画正上方的方向线
		Path leftDirectionLine = new Path();
		// Drawn before any rotation, so this accent line always points to the top of the view
		// whatever the bearing.
		leftDirectionLine.moveTo((float) cx, (float) cy);
		leftDirectionLine.lineTo((float) cx, (float) (cy - radius));
		canvas.drawPath(leftDirectionLine, mPaintDirectionBearing);

		// Canvas.rotate turns clockwise for positive degrees, so negating the bearing turns the
		// ring counter-clockwise; with a bearing of 90 the 北 label ends up on the left and 东 at
		// the top.
		canvas.rotate((float) bearing, (float) cx, (float) cy);// 顺时针旋转角度
		Path arrow_north = new Path();
		arrow_north.reset();
		// The tick runs 15px outward and ends at baseline - radius, and the label sits length_ziti
		// px further out on the same axis.
		arrow_north.moveTo((float) cx, (float) (baseline - radius + 15));
		arrow_north.lineTo((float) cx, (float) (baseline - radius));
		canvas.drawPath(arrow_north, mTextPatinArrowNorth);
		String north = "北";
		canvas.drawText(north, (float) (cx), (float) (baseline - radius - length_ziti), mTextPaintNorth);

		// Each further 90 degree turn about the center puts the next label a quarter turn
		// clockwise from the last, giving 北, 东, 南, 西 in clockwise order.
		canvas.rotate(90, (float) cx, (float) cy);// 顺时针旋转角度
		arrow_north.reset();
		arrow_north.moveTo((float) cx, (float) (baseline - radius + 15));
		arrow_north.lineTo((float) cx, (float) (baseline - radius));
		canvas.drawPath(arrow_north, mTextPatinArrowCommon);
		String east = "东";
		canvas.drawText(east, (float) (cx), (float) (baseline - radius - length_ziti), mTextPaintComon);

		canvas.rotate(90, (float) cx, (float) cy);// 顺时针旋转角度
		arrow_north.reset();
		arrow_north.moveTo((float) cx, (float) (baseline - radius + 15));
		arrow_north.lineTo((float) cx, (float) (baseline - radius));
		canvas.drawPath(arrow_north, mTextPatinArrowCommon);

		String south = "南";
		canvas.drawText(south, (float) (cx), (float) (baseline - radius - length_ziti), mTextPaintComon);

		canvas.rotate(90, (float) cx, (float) cy);// 顺时针旋转角度
		arrow_north.reset();
		arrow_north.moveTo((float) cx, (float) (baseline - radius + 15));
		arrow_north.lineTo((float) cx, (float) (baseline - radius));
		canvas.drawPath(arrow_north, mTextPatinArrowCommon);

		String west = "西";
		canvas.drawText(west, (float) (cx), (float) (baseline - radius - length_ziti), mTextPaintComon);

		// This fourth quarter turn brings the total to bearing plus 360, so the canvas stays in
		// the bearing-rotated frame rather than being restored, and the direction line below turns
		// with the labels.
		canvas.rotate(90, (float) cx, (float) cy);// 顺时针旋转角度

		// 差值数据处理
		if (direction_val != -1) {
			// All four branches reduce to end = (cx + r cos θ, cy - r sin θ) with r = radius - 10,
			// so 0 points toward 东, 90 toward 北, and angles grow counter-clockwise; with radius
			// 180 and 30 degrees the end is cx + 147.2, cy - 85. A value outside [0, 360) other
			// than -1 matches no branch and reuses the previous end point.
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
		// The radius below is a third of the shorter side minus 40 with integer division, so a
		// 1080 by 1920 view gives 1080 / 3 - 40 = 320; cx and cy are the integer center.
		super.onSizeChanged(w, h, oldw, oldh);
		// 测量控件的大小
		radius = w > h ? h / 3 - 40 : w / 3 - 40;
		cx = w / 2;
		cy = h / 2;
	}

	/**
	 * Builds the paints before any draw, since onDraw uses them without null checks; the accent
	 * colors come from the app resources.
	 */
	private void initPaint() {
		mPaintCicle = new Paint();
		mPaintCicle.setAntiAlias(true);
		mPaintCicle.setStyle(Paint.Style.STROKE);
		mPaintCicle.setColor(Color.WHITE);
		mPaintCicle.setStrokeWidth(2);
		mPaintCicle.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1));

		mTextPaintCross = new Paint();
		mTextPaintCross.setAntiAlias(true);
		mTextPaintCross.setStyle(Paint.Style.STROKE);
		mTextPaintCross.setColor(Color.WHITE);
		mTextPaintCross.setStrokeWidth(2);

		mPaintDirectionVal = new Paint();
		mPaintDirectionVal.setAntiAlias(true); // 设置画笔的锯齿效果，true代表抗锯齿
		mPaintDirectionVal.setStyle(Paint.Style.STROKE);
		mPaintDirectionVal.setColor(Color.WHITE);
		mPaintDirectionVal.setStrokeWidth(10);
		mPaintDirectionVal.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1f));

		mPaintDirectionBearing = new Paint();
		mPaintDirectionBearing.setAntiAlias(true); // 设置画笔的锯齿效果，true代表抗锯齿
		mPaintDirectionBearing.setStyle(Paint.Style.STROKE);
		mPaintDirectionBearing.setColor(getResources().getColor(R.color.colorAccent));
		mPaintDirectionBearing.setStrokeWidth(10);
		mPaintDirectionBearing.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1));

		mTextPaintComon = new Paint();
		mTextPaintComon.setAntiAlias(true); // 设置画笔的锯齿效果，true代表抗锯齿
		mTextPaintComon.setStyle(Paint.Style.FILL);
		mTextPaintComon.setColor(Color.WHITE);
		mTextPaintComon.setStrokeWidth(5);
		mTextPaintComon.setTextAlign(Paint.Align.CENTER);
		mTextPaintComon.setTextSize(36);
		mTextPaintComon.setTypeface(Typeface.DEFAULT_BOLD);

		mTextPatinArrowCommon = new Paint();
		mTextPatinArrowCommon.setAntiAlias(true); // 设置画笔的锯齿效果，true代表抗锯齿
		mTextPatinArrowCommon.setStyle(Paint.Style.STROKE);
		mTextPatinArrowCommon.setColor(Color.WHITE);
		mTextPatinArrowCommon.setStrokeWidth(2);

		mTextPaintNorth = new Paint();
		mTextPaintNorth.setAntiAlias(true); // 设置画笔的锯齿效果，true代表抗锯齿
		mTextPaintNorth.setStyle(Paint.Style.FILL);
		mTextPaintNorth.setColor(getResources().getColor(R.color.colorAccent));
		mTextPaintNorth.setStrokeWidth(5);
		mTextPaintNorth.setTextAlign(Paint.Align.CENTER);
		mTextPaintNorth.setTextSize(36);
		mTextPaintNorth.setTypeface(Typeface.DEFAULT_BOLD);

		mTextPatinArrowNorth = new Paint();
		mTextPatinArrowNorth.setAntiAlias(true); // 设置画笔的锯齿效果，true代表抗锯齿
		mTextPatinArrowNorth.setStyle(Paint.Style.STROKE);
		mTextPatinArrowNorth.setColor(getResources().getColor(R.color.colorAccent));
		mTextPatinArrowNorth.setStrokeWidth(2);
	}

}
