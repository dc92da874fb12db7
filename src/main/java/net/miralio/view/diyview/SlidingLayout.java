/*
 * Turns horizontal drags into a horizontal scroll of this layout's content, between 0 and the
 * width given by setViewWidth. onInterceptTouchEvent takes the gesture from children only once the
 * finger has moved farther than the touch slop. onTouchEvent then scrolls by each move's delta,
 * clamped to that range, and on release snaps fully open or closed. The direction of the net drag
 * since the press decides which way it snaps. The open flag is only stored and returned for
 * callers.
 */
package net.miralio.view.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class SlidingLayout extends LinearLayout {
	private Scroller scroller;
	private GestureDetector mGestureDetector;

	/**
	 * dx is the raw X at press, ux the raw X at release, and mx alternates between the last raw X
	 * and the per-move delta.
	 */
	private int mx, dx, ux;
	private int view_width;
	private boolean isOpen;

	private RelativeLayout layout1;
	private LinearLayout layout2;

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dx = (int) ev.getRawX();
			mx = dx;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only intercept once horizontal travel since the press exceeds the slop, so taps and
			// small jitters still reach children.
			ret = Math.abs((int) ev.getRawX() - dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dx = (int) event.getRawX();
			mx = dx;
			ret = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// mx now holds the delta since the previous move event; a leftward drag gives a
			// negative value, which scrolls content left.
			mx = (int) event.getRawX() - mx;
			if (getScrollX() == 0 && mx < 0) {
				scrollBy(-mx, 0);
			} else if (getScrollX() <= view_width && getScrollX() > 0) {
				// Clamp so scrollX stays within 0..view_width: with view_width 200, scrollX 180
				// and mx -40, mx becomes -20 and scrolling stops at 200.
				if (getScrollX() - mx > view_width) {
					if (mx < 0) mx = getScrollX()-view_width;
					else	    mx = view_width - getScrollX();
				}else if (mx > 0 && (getScrollX() - mx) < 0) {
					// With scrollX 30 and mx 50, mx becomes 30 so the scroll lands exactly at 0.
					mx = getScrollX();
				}
				scrollBy(-mx, 0);
			}
			mx = (int) event.getRawX();
			break;
		case MotionEvent.ACTION_UP:
			ux = (int) event.getRawX();
			int y = (int) event.getRawY();
			// Positive means a net rightward drag, which snaps closed; negative snaps to
			// view_width.
			int tempx = ux - dx;
			if (tempx > 0 && getScrollX() != 0) {// not move completely to the right
				scrollBy(-getScrollX(), 0);
			} else if (tempx < 0 && getScrollX() != view_width) {// not move completely to the left
				scrollBy(view_width - getScrollX(), 0);
			}
			break;
		}
		return ret;
	}

	public void setViewWidth(int width) {
		view_width = width;
	}

	public void setOpen(boolean isopen) {
		this.isOpen = isopen;
	}

	public boolean getOpen() {
		return isOpen;
	}
	
}
