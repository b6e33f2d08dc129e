/*
 * Touch events build steps. createStep starts a step on ACTION_DOWN, and updateStep grows or
 * reshapes it until ACTION_UP or ACTION_CANCEL. drawContent paints the background, photo, steps
 * and outline, and is shared by onDraw and getBitmap. buildOutline reruns whenever the size or
 * canvas type changes. Every kept change is reported to AppApplication through notifyDrawChange.
 */
package com.garsarel.Hibot_Canvas.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.bean.DrawBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing surface. The drawing is the list of DrawBean steps; historyPointer counts the steps
 * shown, so undo and redo only move it and a new step drops the steps past it. A picked photo
 * lies under the steps, and a canvas type other than 311 clips both to its outline.
 */
public class CanvasView extends View {

	public enum Mode {
		DRAW, TEXT, ERASER
	}

	public enum Drawer {
		PEN, LINE, RECTANGLE, CIRCLE, STAR
	}

	public static final int CANVAS_RECT = 311;
	public static final int CANVAS_CIRCLE = 312;
	public static final int CANVAS_OVAL = 313;
	public static final int CANVAS_SIN = 314;
	public static final int CANVAS_PENTAGON = 315;
	public static final int CANVAS_STAR = 316;
	// inner to outer radius of a regular five-pointed star
	private static final float STAR_INNER = 0.382f;

	/**
	 * Steps at index historyPointer and beyond are undone but kept for redo. drawContent draws
	 * only the first min(historyPointer, size) steps, so a pointer past the end shows every step.
	 */
	private List<DrawBean> drawBeanList = new ArrayList<DrawBean>();
	private int historyPointer = 0;

	private Mode mode = Mode.DRAW;
	private Drawer drawer = Drawer.PEN;
	private Paint.Style paintStyle = Paint.Style.STROKE;
	private int paintStrokeColor = Color.BLACK;
	private float paintStrokeWidth = 3F;
	private String text;

	/**
	 * The step under the finger, from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; null
	 * otherwise, and then moves are ignored.
	 */
	private DrawBean current;
	/**
	 * Where the gesture began; lines and shapes are rebuilt from this point on each move.
	 */
	private float startX, startY;

	private Bitmap photo;
	private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int canvasType = CANVAS_RECT;
	/**
	 * Null for 311, for an unknown type, or while no size is known; drawing is then not clipped.
	 */
	private Path outline;
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int backgroundWidth, backgroundHeight;

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setColor(Color.GRAY);
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Leaves the eraser or text mode for drawing again; called before a pen colour is picked.
	 */
	public void changeMode() {
		mode = Mode.DRAW;
	}

	public void setDrawer(Drawer drawer) {
		this.drawer = drawer;
	}

	public void setPaintStyle(Paint.Style paintStyle) {
		this.paintStyle = paintStyle;
	}

	public void setPaintStrokeColor(int color) {
		paintStrokeColor = color;
	}

	public int getPaintStrokeColor() {
		return paintStrokeColor;
	}

	public void setPaintStrokeWidth(float width) {
		paintStrokeWidth = width;
	}

	public float getPaintStrokeWidth() {
		return paintStrokeWidth;
	}

	/**
	 * The text placed by the next touches in Mode.TEXT.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public List<DrawBean> getDrawBeanList() {
		return drawBeanList;
	}

	/**
	 * Keeps the history pointer (set before this on restore), only bounding it by the new list.
	 */
	public void setDrawBeanList(List<DrawBean> drawBeanList) {
		this.drawBeanList = drawBeanList != null ? drawBeanList : new ArrayList<DrawBean>();
		// For example, a pointer of 5 with a new list of 3 becomes 3.
		historyPointer = Math.min(historyPointer, this.drawBeanList.size());
		invalidate();
	}

	public int getHistoryPointer() {
		return historyPointer;
	}

	public void setHistoryPointer(int historyPointer) {
		this.historyPointer = historyPointer;
		invalidate();
	}

	public boolean undo() {
		if (historyPointer <= 0) {
			return false;
		}
		historyPointer--;
		invalidate();
		return true;
	}

	public boolean redo() {
		if (historyPointer >= drawBeanList.size()) {
			return false;
		}
		historyPointer++;
		invalidate();
		return true;
	}

	/**
	 * Empties the drawing: steps, history and photo. The canvas outline stays.
	 */
	public void clear() {
		drawBeanList.clear();
		historyPointer = 0;
		photo = null;
		invalidate();
		// Reported like any other kept change.
		notifyDrawChange();
	}

	/**
	 * The size the view asks for when its layout leaves it open, and the size used before layout.
	 */
	public void setBackgroundSize(int width, int height) {
		backgroundWidth = width;
		backgroundHeight = height;
		buildOutline();
		// onMeasure reads these sizes, so the view must be measured again.
		requestLayout();
	}

	/**
	 * 311 is the whole area; 312 circle, 313 oval, 314 sine wave band, 315 pentagon, 316 star.
	 */
	public void setCanvas_Type(int canvasType) {
		this.canvasType = canvasType;
		// Without a size yet this leaves the outline null; onSizeChanged builds it again after
		// layout.
		buildOutline();
		invalidate();
	}

	/**
	 * Puts the photo at path under the drawing, scaled to fit; a null or unreadable path changes
	 * nothing.
	 */
	public void drawBitmap(String path) {
		if (path == null) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// At least 1, because a zero size would keep the halving test below true forever.
		int width = Math.max(canvasWidth(), 1);
		int height = Math.max(canvasHeight(), 1);
		options.inSampleSize = 1;
		// Finds the largest power of two that still decodes the photo at least as large as the
		// canvas: 4000x3000 into 1000x800 stops at 2, since 3000/4 = 750 is below 800. An
		// unreadable file has negative bounds and keeps 1.
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		// decodeFile returns null for a file it cannot read, and the old photo then stays.
		if (decoded == null) {
			return;
		}
		photo = decoded;
		invalidate();
		notifyDrawChange();
	}

	/**
	 * A new bitmap of the drawing, independent of the view and its drawing cache.
	 */
	public Bitmap getBitmap() {
		int width = canvasWidth();
		int height = canvasHeight();
		// createBitmap needs a positive size, so the view must be laid out or given
		// setBackgroundSize first.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawContent(new Canvas(bitmap), width, height);
		return bitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The background size applies when the layout leaves the size open; exact or at-most specs
		// can override or cap it.
		setMeasuredDimension(resolveSize(backgroundWidth, widthMeasureSpec),
				resolveSize(backgroundHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		buildOutline();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawContent(canvas, getWidth(), getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false refuses the whole gesture, so no move or up events follow it.
				if (mode == Mode.TEXT && (text == null || text.length() == 0)) {
					return false;
				}
				startX = x;
				startY = y;
				current = createStep(x, y);
				// A new step drops the undone ones: with 5 steps and pointer 3, steps 3 and 4 go,
				// the new step becomes index 3 and the pointer becomes 4.
				drawBeanList.subList(Math.min(historyPointer, drawBeanList.size()), drawBeanList.size()).clear();
				drawBeanList.add(current);
				historyPointer = drawBeanList.size();
				break;
			case MotionEvent.ACTION_MOVE:
				if (current != null) {
					updateStep(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (current == null) {
					break;
				}
				updateStep(x, y);
				// The step is always the last one, so --historyPointer is both its index and the
				// new pointer. Pen and eraser taps keep their dot.
				if (current.getmMode() == Mode.DRAW && drawer != Drawer.PEN && x == startX && y == startY) {
					// a shape needs the finger to move: a tap leaves no step
					drawBeanList.remove(--historyPointer);
				} else {
					notifyDrawChange();
				}
				current = null;
				break;
		}
		// Redrawn on every event so the step in progress is seen while it grows.
		invalidate();
		return true;
	}

	private DrawBean createStep(float x, float y) {
		DrawBean bean = new DrawBean();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(paintStrokeWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// The eraser paints white over the photo and earlier steps, the same colour as
		// drawContent's background.
		paint.setColor(mode == Mode.ERASER ? Color.WHITE : paintStrokeColor);
		bean.setmMode(mode);
		bean.setPaint(paint);
		if (mode == Mode.TEXT) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			// Text size is three times the stroke width: width 3 gives 9.
			paint.setTextSize(paintStrokeWidth * 3);
			bean.setText_text(text);
			bean.setText_size(paint.getTextSize());
			bean.setTextX(x);
			bean.setTextY(y);
			return bean;
		}
		// Eraser, pen and line are always stroked; rectangle, circle and star use the chosen fill
		// or stroke style.
		boolean line = mode == Mode.ERASER || drawer == Drawer.PEN || drawer == Drawer.LINE;
		paint.setStyle(line ? Paint.Style.STROKE : paintStyle);
		Path path = new Path();
		path.moveTo(x, y);
		// a lone tap of the pen leaves a dot
		path.lineTo(x, y);
		bean.setPath(path);
		return bean;
	}

	private void updateStep(float x, float y) {
		if (current.getmMode() == Mode.TEXT) {
			current.setTextX(x);
			current.setTextY(y);
			return;
		}
		Path path = current.getmPath();
		// Freehand steps only extend their path; every shape below is rebuilt from the start point
		// on each move.
		if (current.getmMode() == Mode.ERASER || drawer == Drawer.PEN) {
			path.lineTo(x, y);
			return;
		}
		// Distance from the start point: starting at (0,0) with the finger at (30,40) gives 50.
		float radius = (float) Math.hypot(x - startX, y - startY);
		path.reset();
		switch (drawer) {
			case LINE:
				path.moveTo(startX, startY);
				path.lineTo(x, y);
				break;
			case RECTANGLE:
				// min and max let the rectangle be dragged out in any direction.
				path.addRect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y),
						Path.Direction.CW);
				break;
			case CIRCLE:
				path.addCircle(startX, startY, radius, Path.Direction.CW);
				break;
			case STAR:
				addPolygon(path, startX, startY, radius, 5, STAR_INNER);
				break;
			default:
				break;
		}
	}

	private void drawContent(Canvas canvas, int width, int height) {
		// The background is painted first. Then drawing is clipped to the outline until restore,
		// so the outline is stroked unclipped on top.
		canvas.drawColor(Color.WHITE);
		canvas.save();
		if (outline != null) {
			canvas.clipPath(outline);
		}
		if (photo != null) {
			// Fits the photo inside and centres it: 2000x1500 in 1000x600 scales by min(0.5, 0.4)
			// = 0.4 to 800x600, with left 100 and top 0.
			float scale = Math.min((float) width / photo.getWidth(), (float) height / photo.getHeight());
			float left = (width - photo.getWidth() * scale) / 2;
			float top = (height - photo.getHeight() * scale) / 2;
			canvas.drawBitmap(photo, null,
					new RectF(left, top, left + photo.getWidth() * scale, top + photo.getHeight() * scale), photoPaint);
		}
		int shown = Math.min(historyPointer, drawBeanList.size());
		for (int i = 0; i < shown; i++) {
			DrawBean bean = drawBeanList.get(i);
			if (bean.getmMode() == Mode.TEXT) {
				canvas.drawText(bean.getText_text(), bean.getTextX(), bean.getTextY(), bean.getPaint());
			} else {
				canvas.drawPath(bean.getmPath(), bean.getPaint());
			}
		}
		canvas.restore();
		if (outline != null) {
			canvas.drawPath(outline, outlinePaint);
		}
	}

	private void buildOutline() {
		int width = canvasWidth();
		int height = canvasHeight();
		// 311, or a size that is still zero, means no outline and no clipping.
		if (canvasType == CANVAS_RECT || width <= 0 || height <= 0) {
			outline = null;
			return;
		}
		Path path = new Path();
		// The margin is 5% of the smaller side: 400x300 gives a margin of 15 and a radius of 135.
		float margin = Math.min(width, height) * 0.05f;
		float radius = Math.min(width, height) / 2f - margin;
		switch (canvasType) {
			case CANVAS_CIRCLE:
				path.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
				break;
			case CANVAS_OVAL:
				path.addOval(new RectF(margin, margin, width - margin, height - margin), Path.Direction.CW);
				break;
			case CANVAS_SIN:
				// a band whose top and bottom edges are the same two periods of a sine wave
				int steps = 64;
				float amplitude = height * 0.1f;
				float top = margin + amplitude;
				float bottom = height - margin - amplitude;
				for (int i = 0; i <= steps; i++) {
					float x = margin + (width - 2 * margin) * i / steps;
					// 4π over the 64 steps traces two full periods across the width, with
					// amplitude 10% of the height.
					float y = top + amplitude * (float) Math.sin(4 * Math.PI * i / steps);
					if (i == 0) {
						path.moveTo(x, y);
					} else {
						path.lineTo(x, y);
					}
				}
				// The lower edge runs back from right to left, so the two edges close into one
				// band.
				for (int i = steps; i >= 0; i--) {
					float x = margin + (width - 2 * margin) * i / steps;
					path.lineTo(x, bottom + amplitude * (float) Math.sin(4 * Math.PI * i / steps));
				}
				path.close();
				break;
			case CANVAS_PENTAGON:
				addPolygon(path, width / 2f, height / 2f, radius, 5, 0);
				break;
			case CANVAS_STAR:
				addPolygon(path, width / 2f, height / 2f, radius, 5, STAR_INNER);
				break;
			default:
				path = null;
				break;
		}
		outline = path;
	}

	/**
	 * A regular polygon with one corner up, or a star when innerRatio (inner to outer radius) is
	 * above 0.
	 */
	private static void addPolygon(Path path, float cx, float cy, float radius, int corners, float innerRatio) {
		// A star alternates outer and inner corners, so five corners give ten points.
		int points = innerRatio > 0 ? corners * 2 : corners;
		for (int i = 0; i < points; i++) {
			float r = innerRatio > 0 && i % 2 == 1 ? radius * innerRatio : radius;
			// Starting at -π/2 puts the first corner straight up, since y grows downwards on
			// screen.
			double angle = -Math.PI / 2 + 2 * Math.PI * i / points;
			float x = cx + (float) (r * Math.cos(angle));
			float y = cy + (float) (r * Math.sin(angle));
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.close();
	}

	private int canvasWidth() {
		// Before layout the size is zero, so the background size stands in.
		return getWidth() > 0 ? getWidth() : backgroundWidth;
	}

	private int canvasHeight() {
		return getHeight() > 0 ? getHeight() : backgroundHeight;
	}

	private void notifyDrawChange() {
		Context app = getContext().getApplicationContext();
		// Only an AppApplication is told; with any other application the change goes unreported.
		if (app instanceof AppApplication) {
			((AppApplication) app).UserDrawChange();
		}
	}
}
