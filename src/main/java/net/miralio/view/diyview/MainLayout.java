/*
 * Three-panel horizontal layout that shows its left, middle or right part by changing scrollX: 0
 * shows the left panel, left_width the middle, and left_width + right_width the right. The widths
 * must be set and init() called before use. Touches are intercepted only for mostly horizontal
 * drags that the gesture listener allows at the current position. onTouchEvent then drags the
 * content within those bounds and, on release, starts a 500 ms Scroller animation that
 * computeScroll plays out, updating view_position and the open flags.
 */
package net.miralio.view.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 实现左右滑动的布局
 */
public class MainLayout extends LinearLayout {

	private final int POSITION_LEFT = 1000;// 显示左边
	private final int POSITION_RIGHT = 1001;// 显示右边
	private final int POSITION_MIDDLE = 1002;// 显示中间
	

	private Scroller scroller;// 滚动条，用于控制Layout视图的滚动
	private GestureDetector mGestureDetector;// 手势检测器
	private int view_position;// 当前Layout显示位置
	private int left_width;// 左边布局的宽度
	private int view_width;// Layout视图的宽度
	private int right_width;// 右边布局的宽度
	private int middle_width;// 中间的布局的宽度
	private int dx, mx, ux;// 按下，移动，抬起时的位置
	/**
	 * Fixed by the first move of more than 10 px after a down and reset on each down;
	 * POSITION_RIGHT means the finger moved right, which opens the left panel on release.
	 */
	private int BEGIN_DIRECTION = 0;// 用于确定开时的滑动方向

	private boolean isLeftOpen;// 用于判断左边是否打开
	private boolean isRightOpen;// 用于判断右边是否打开
	/**
	 * When set, a rightward drag on the middle panel is intercepted; pager_end does the same for
	 * leftward drags, and setting either one clears the other.
	 */
	private boolean pager_start;
	private boolean pager_end;
	private int dx1;

	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context,new MyGestureListener());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		boolean flag = false;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			return false;
		case MotionEvent.ACTION_DOWN:
			dx = (int) ev.getX();
			dx1 = (int) ev.getX();
			BEGIN_DIRECTION = 0;
			break;
		}
		// Intercepts only once onScroll returns true; onDown uses the default, which returns
		// false, so the down event stays with the child.
		flag = mGestureDetector.onTouchEvent(ev);
		return flag;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dx = (int) event.getX();
			mx = dx;
			dx1 = dx;
			BEGIN_DIRECTION = 0;
			break;
		case MotionEvent.ACTION_UP:
			ux = (int) event.getX();
			int left = ux - dx1;
			if (view_position == POSITION_LEFT) {
				// Any release after a drag from the left position snaps to the middle unless the
				// view already sits at left_width.
				if (getScrollX() != left_width) {
					scroller.startScroll(getScrollX(), 0, left_width- getScrollX(), 0, 500);
					view_position = POSITION_MIDDLE;
					setLeftOpen(false);					
				}
				
			} else if (view_position == POSITION_MIDDLE) {
				if (BEGIN_DIRECTION == POSITION_RIGHT) {
					scroller.startScroll(getScrollX(), 0, 0- getScrollX(), 0, 500);
					view_position = POSITION_LEFT;
					setLeftOpen(true);
				} else if (BEGIN_DIRECTION == POSITION_LEFT) {
					// Target is view_width - middle_width, which equals left_width + right_width,
					// the fully open right position.
					scroller.startScroll(getScrollX(), 0, view_width- (middle_width + getScrollX()), 0, 500);
					view_position = POSITION_RIGHT;
					setRightOpen(true);

				}
			} else if (view_position == POSITION_RIGHT) {
				if(getScrollX() != left_width+right_width){
					scroller.startScroll(getScrollX(), 0, -(getScrollX()- left_width), 0, 500);
					view_position = POSITION_MIDDLE;
					setLeftOpen(false);
				}
			}				
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// mx is the change since the previous move event, because dx is updated at the end of
			// each move.
			mx = (int) event.getX() - dx;
			// 判断拖动的方向
			if (Math.abs(mx) > 10 && BEGIN_DIRECTION == 0) {
				if (mx > 0) {
					BEGIN_DIRECTION = POSITION_RIGHT;
				} else {
					BEGIN_DIRECTION = POSITION_LEFT;
				}
			}
			
			//将layout视图限制在一个范围以内
			if (view_position == POSITION_MIDDLE && mx < 0&& BEGIN_DIRECTION == POSITION_RIGHT) {
				if (getScrollX() - mx - left_width > 0) {
					mx = 0 + left_width - getScrollX();
				}
			}else if(view_position == POSITION_MIDDLE && mx > 0&& BEGIN_DIRECTION == POSITION_LEFT){
				if (getScrollX() + mx - left_width < 0) {
					mx = getScrollX()-left_width;
				}
			}else if ((view_position == POSITION_LEFT ||view_position == POSITION_MIDDLE)&& mx > 0) {
				if (mx > 0) {
					if (mx - getScrollX() > 0) {
						mx = getScrollX();
					}
				}
			} else if ((view_position == POSITION_RIGHT || view_position ==POSITION_MIDDLE)&& mx < 0) {
				if (mx < 0) {
					if (getScrollX() - mx > left_width + right_width) {
						mx = getScrollX() - left_width - right_width;
					}
				}
			}
			// 移动Layout视图
			scrollBy(-mx, 0);

			dx = (int) event.getX();
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		// Scroller only computes positions; each draw pass applies the current one here and
		// invalidates again until the animation ends.
		if (scroller.computeScrollOffset()) {
			final int x_scroll = scroller.getCurrX();
			scrollTo(x_scroll, scroller.getCurrY());
			invalidate();
		}
	}

	/**
	 * 初始化视图
	 */
	public void init() {
		view_position = POSITION_MIDDLE;
		// The widths must be set before this call, because view_width is summed only here.
		view_width = left_width + middle_width + right_width;
		setPagerStart(true);
		scrollTo(left_width, 0);
		postInvalidate();
	}

	/**
	 * 设置中间布局的宽度
	 */
	public void setMiddleWidth(int width) {
		this.middle_width = width;
	}

	/**
	 * 设置左边布局的宽度
	 */
	public void setLeftWidth(int width) {
		this.left_width = width;
	}

	/**
	 * 设置右边布局的宽度
	 */
	public void setRightWidth(int width) {
		this.right_width = width;
	}

	/**
	 * 关闭左边的布局视图
	 */
	public void closeLeftAnimation() {
		// Scrolls by a fixed left_width from the current position, so it lands on the middle only
		// when called from scrollX 0; openRight and closeRight likewise move by a fixed
		// right_width.
		scroller.startScroll(getScrollX(), 0, left_width, 0, 1000);
		postInvalidate();
		setLeftOpen(false);
		view_position = POSITION_MIDDLE;
	}

	/**
	 * 打开左边的布局视图
	 */
	public void openLeftAnimation() {
		scroller.startScroll(getScrollX(), 0, 0 - getScrollX(), 0, 1000);
		postInvalidate();
		setLeftOpen(true);
		view_position = POSITION_LEFT;
	}

	/**
	 * 打开右边的布局视图
	 */
	public void openRightAnimation() {
		scroller.startScroll(getScrollX(), 0, right_width, 0, 1000);
		postInvalidate();
		setRightOpen(true);
		view_position = POSITION_RIGHT;
	}

	/**
	 * 关闭右边的布局视图
	 */
	public void closeRightAnimation() {
		scroller.startScroll(getScrollX(), 0, -right_width, 0, 1000);
		postInvalidate();
		setRightOpen(false);
		view_position = POSITION_MIDDLE;
	}

	private void setLeftOpen(boolean flag) {
		isLeftOpen = flag;
		isRightOpen = false;
	}

	public boolean isLeftOpen() {
		return isLeftOpen;
	}

	private void setRightOpen(boolean flag) {
		isRightOpen = flag;
		isLeftOpen = false;
	}

	public boolean isRightOpen() {
		return isRightOpen;
	}

	public void setPagerEnd(boolean flag) {
		this.pager_start = false;
		this.pager_end = flag;
	}

	public void setPagerStart(boolean flag) {
		this.pager_end = false;
		this.pager_start = flag;
	}

	/**
	 * 手势监听器
	 * 
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {

			float x2 = e2.getX(), x1 = e1.getX();
			int movex = (int) (x1 - x2);
			float y1 = e1.getY(), y2 = e2.getY();
			/**
			 * 如果横向滑动与纵向滑动的角度小于30度 duijiao == 直角边
			 */
			float duijiao = Math.abs(y2 - y1);
			// Compares sin(dy / sqrt(dx² - dy²)) with sin 30° = 0.5; for dx 100 and dy 20 the
			// result is about 0.20, so the drag counts as horizontal. When dy ≥ dx, the ratio is
			// NaN or infinite, sin gives NaN, the comparison fails and the gesture is not
			// intercepted.
			double juli = Math.sqrt((x2 - x1) * (x2 - x1) - (y2 - y1)
					* (y2 - y1));

			double jiaodu = Math.sin(duijiao / juli);
			if (jiaodu < Math.sin(30 * Math.PI / 180)) {
				// movex is positive when the finger moves left. In the middle, only the direction
				// allowed by pager_start or pager_end is taken; from the left panel, only a
				// leftward drag is taken, and from the right panel only a rightward one.
				if (view_position == POSITION_MIDDLE) {
					if(movex>0&&pager_end)
						return true;
					else if(movex<0&&pager_start){
						return true;
					}else{
						return false;
					}
				} else if (view_position == POSITION_LEFT) {
					if (movex > 0)
						return true;
					else
						return false;
				} else if (view_position == POSITION_RIGHT) {
					if (movex < 0)
						return true;
					else
						return false;
				}
			} else {
				return false;
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

	}
}
