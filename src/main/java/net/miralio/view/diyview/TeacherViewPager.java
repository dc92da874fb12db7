/*
 * Pager that leaves horizontal drags inside child ViewPagers and GridViews to those children. It
 * does this by reporting them as able to scroll.
 */
package net.miralio.view.diyview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class TeacherViewPager extends ViewPager {
	PointF downP = new PointF();
	PointF curP = new PointF();

	public TeacherViewPager(Context context) {
		super(context);
	}

	public TeacherViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Let nested ViewPagers and GridViews handle their own horizontal scrolling
		if (v != this && v instanceof ViewPager) {
			return true;
		} else if (v != this && v instanceof GridView) {
			return true;
		}
		// Any other view gets ViewPager's default scrollability check.
		return super.canScroll(v, checkV, dx, x, y);
	}

}
