package com.garsarel.Hibot_Canvas.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

/**
 * A popover: a transparent layer over a whole ViewGroup holding an inflated layout beside a
 * button. A tap on the layer outside the layout dismisses it.
 */
public class PopoverView extends RelativeLayout {

	/**
	 * Arrow direction of showPopoverFromRectInViewGroup for an arrow pointing right: the popover
	 * opens to the left of the rect. Pointing left (4) it opens to the right.
	 */
	public static final int ARROW_RIGHT = 8;

	public interface PopoverViewDelegate {
		void popoverViewDidDismiss(PopoverView view);
	}

	private final View contentView;
	private Point contentSize;
	private PopoverViewDelegate delegate;

	public PopoverView(Context context, int layoutId) {
		super(context);
		// Inflating with this as the root but not attaching gives the content
		// RelativeLayout.LayoutParams, which the cast in showPopoverFromRectInViewGroup relies on.
		contentView = LayoutInflater.from(context).inflate(layoutId, this, false);
		// taps on the content stay there instead of reaching the dismissing layer
		contentView.setClickable(true);
		addView(contentView);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The layer fills the whole parent, so any tap that misses the content dismisses
				// the popover at once.
				dissmissPopover(false);
			}
		});
	}

	public void setContentSizeForViewInPopover(Point size) {
		contentSize = size;
	}

	public void setDelegate(PopoverViewDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The view's frame in screen coordinates, as showPopoverFromRectInViewGroup takes it.
	 */
	public static Rect getFrameForView(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
	}

	/**
	 * Covers parent and places the content beside from (screen coordinates): to its right for
	 * arrow 4, to its left for arrow 8, centred on it vertically and kept inside parent.
	 */
	public void showPopoverFromRectInViewGroup(ViewGroup parent, Rect from, int arrowDirection, boolean animated) {
		int[] origin = new int[2];
		parent.getLocationOnScreen(origin);
		int originX = origin[0] + parent.getPaddingLeft();
		int originY = origin[1] + parent.getPaddingTop();
		int areaWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
		int areaHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();

		LayoutParams params = (LayoutParams) contentView.getLayoutParams();
		if (contentSize != null) {
			params.width = contentSize.x;
			params.height = contentSize.y;
		}
		// Without a content size the params can hold MATCH_PARENT (-1) or WRAP_CONTENT (-2). These
		// clamp to 0, so the content is placed as if it had no size.
		int width = Math.max(params.width, 0);
		int height = Math.max(params.height, 0);
		// Only ARROW_RIGHT opens to the left. Any other direction, not just 4, opens to the right
		// of from.
		int left = arrowDirection == ARROW_RIGHT ? from.left - width : from.right;
		int top = from.centerY() - height / 2;
		// Margins are measured from the parent's padded area, where this layer starts, and keep
		// the content inside it. For example, with area 1000, width 300 and left offset 800, the
		// margin is min(800, 700) = 700. Content wider than the area gets margin 0.
		params.leftMargin = Math.max(0, Math.min(left - originX, areaWidth - width));
		params.topMargin = Math.max(0, Math.min(top - originY, areaHeight - height));
		contentView.setLayoutParams(params);

		// addView throws if this popover already has a parent, so it must be dismissed before it
		// is shown again.
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (animated) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(200);
			// Only the content fades in; the layer itself is transparent.
			contentView.startAnimation(fadeIn);
		}
	}

	/**
	 * Removes the popover at once, animated or not.
	 */
	public void dissmissPopover(boolean animated) {
		ViewGroup parent = (ViewGroup) getParent();
		// A popover that is not shown returns here without telling the delegate, so the delegate
		// hears of each showing only once.
		if (parent == null) {
			return;
		}
		parent.removeView(this);
		if (delegate != null) {
			delegate.popoverViewDidDismiss(this);
		}
	}
}
