/*
 * Records one drawing step for CanvasView: a path with its paint and mode, or a text item with its
 * position, string and size. The fields are set one by one through setters, or all at once with
 * modify, which takes every value from another bean. Path and Paint are stored as references
 * rather than copies.
 */
package com.garsarel.Hibot_Canvas.bean;

import android.graphics.Paint;
import android.graphics.Path;

import com.garsarel.Hibot_Canvas.views.CanvasView;

public class DrawBean {
	Path mPath;
	Paint mPaint;
	CanvasView.Mode mMode;
	float TextX;
	float TextY;
	String Text_text;
	float Text_size;
	
	/**
	 * Copies all seven fields. Afterwards both beans share the same Path and Paint objects, so a
	 * change made through one bean shows in the other.
	 */
	public void modify(DrawBean bean){
		this.mMode = bean.getmMode();
		this.mPaint = bean.getPaint();
		this.mPath = bean.getmPath();
		this.TextX = bean.getTextX();
		this.TextY = bean.getTextY();
		this.Text_text = bean.getText_text();
		this.Text_size = bean.getText_size();
	}

	public void setPath(Path mPath) {
		this.mPath = mPath;
	}

	public Path getmPath() {
		return mPath;
	}

	public void setPaint(Paint mPaint) {
		this.mPaint = mPaint;
	}

	public Paint getPaint() {
		return this.mPaint;
	}

	public void setmMode(CanvasView.Mode mMode) {
		this.mMode = mMode;
	}

	public CanvasView.Mode getmMode() {
		return this.mMode;
	}

	public void setTextX(float textX) {
		TextX = textX;
	}

	public float getTextX() {
		return TextX;
	}

	public void setTextY(float textY) {
		TextY = textY;
	}

	public float getTextY() {
		return TextY;
	}

	public void setText_text(String text_text) {
		Text_text = text_text;
	}

	public String getText_text() {
		return Text_text;
	}

	public void setText_size(float text_size) {
		Text_size = text_size;
	}

	public float getText_size() {
		return Text_size;
	}
}
