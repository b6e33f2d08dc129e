/*
 * Draws a filled dot that previews the current brush; each setter redraws it.
 */
package com.garsarel.Hibot_Canvas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the brush as a dot of its width and colour, centred in the view.
 */
public class BrushSizeCanvasView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float brushSize;

	public BrushSizeCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
	}

	public void setBrushSize(float size) {
		brushSize = size;
		invalidate();
	}

	public void setBrushColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half of the brush size or of the smaller view side, whichever is less, so the dot always
		// fits: brush 40 in a 30x60 view gives radius 15.
		float radius = Math.min(brushSize, Math.min(getWidth(), getHeight())) / 2;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
	}
}
