/*
 * Clips the image drawing to a rounded rectangle that covers the whole view.
 */
package com.melvelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners (radius 8dp).
 */
public class RoundImageView extends ImageView {

    private static final float RADIUS_DP = 8;
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on every draw so that it follows the current density and size. The path and
        // rect are reused fields, so no objects are created while drawing.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip is applied before super.onDraw so the image content is cut. The background is
        // drawn before onDraw and is not clipped.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        // Restores the canvas so that the clip does not affect drawing after this view's content.
        canvas.restore();
    }
}
