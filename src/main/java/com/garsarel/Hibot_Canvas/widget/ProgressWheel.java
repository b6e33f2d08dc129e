/*
 * Draws a round progress indicator whose size comes from the smaller padded side of the view, with
 * stroke widths and text size derived from that diameter on every draw. The setters change a
 * paint, the text or the clamped progress and call invalidate(), so each change triggers a redraw.
 * onDraw paints, in order, the inner fill, the rim, the progress arc over the rim and the centred
 * text, shrinking the text when it would be wider than the inner area.
 */
package com.garsarel.Hibot_Canvas.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garsarel.Hibot_Canvas.application.AppApplication;

/**
 * A round progress display: a filled inner circle, a rim around it, an arc over the rim that
 * sweeps clockwise from the top by the progress in degrees (0..360) and a text in the middle.
 */
public class ProgressWheel extends View {
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF wheelBounds = new RectF();
	private String text = "";
	/**
	 * Measured in degrees of sweep, not in percent: 180 draws a half circle.
	 */
	private int progress = 0;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(Color.LTGRAY);
		circlePaint.setStyle(Paint.Style.FILL);
		// The inner fill is transparent by default, so only the rim and arc show until
		// setCircleColor is called.
		circlePaint.setColor(Color.TRANSPARENT);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeCap(Paint.Cap.ROUND);
		barPaint.setColor(Color.GREEN);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (AppApplication.Fonttype != null) {
			textPaint.setTypeface(AppApplication.Fonttype);
		}
	}

	public void setRimColor(int color) {
		rimPaint.setColor(color);
		invalidate();
	}

	public void setCircleColor(int color) {
		circlePaint.setColor(color);
		invalidate();
	}

	public void setBarColor(int color) {
		barPaint.setColor(color);
		invalidate();
	}

	public void setText(String text) {
		// Null becomes an empty string so that measureText and drawText in onDraw never receive
		// null.
		this.text = text == null ? "" : text;
		invalidate();
	}

	public void setProgress(int progress) {
		// Clamped to 0..360: 400 is stored as 360 and -5 as 0.
		this.progress = Math.max(0, Math.min(360, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(width, height);
		// When padding leaves no area, nothing is drawn at all, not even the text.
		if (diameter <= 0) {
			return;
		}
		// The stroke is a tenth of the diameter; for a 200 px diameter it is 20 px.
		float strokeWidth = diameter / 10;
		float centerX = getPaddingLeft() + width / 2;
		float centerY = getPaddingTop() + height / 2;
		// The stroke is centred on the radius, so it is reduced by half a stroke: (200 - 20) / 2 =
		// 90, and the outer edge at 100 stays inside the view.
		float radius = (diameter - strokeWidth) / 2;
		wheelBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

		// The fill radius of 90 - 10 = 80 ends at the rim's inner edge.
		canvas.drawCircle(centerX, centerY, radius - strokeWidth / 2, circlePaint);
		rimPaint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(centerX, centerY, radius, rimPaint);
		barPaint.setStrokeWidth(strokeWidth);
		// -90 puts the start at twelve o'clock, and Android sweeps positive angles clockwise.
		canvas.drawArc(wheelBounds, -90, progress, false, barPaint);

		// the text gets a quarter of the diameter, smaller if it would not fit inside the rim
		float maxTextWidth = (radius - strokeWidth) * 2 * 0.85f;
		textPaint.setTextSize(diameter / 4);
		float textWidth = textPaint.measureText(text);
		if (textWidth > maxTextWidth) {
			// The size is scaled by the overflow ratio: with a radius of 90 and a stroke of 20 the
			// limit is 140 * 0.85 = 119 px, so a 160 px wide text at size 50 becomes about 37.
			textPaint.setTextSize(textPaint.getTextSize() * maxTextWidth / textWidth);
		}
		// The ascent is negative and the descent positive, so subtracting their mean moves the
		// baseline down until the glyphs are centred vertically on centerY.
		float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, centerX, baseline, textPaint);
	}
}
