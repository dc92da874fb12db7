package net.miralio.view.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import net.miralio.R;

/**
 * 下拉刷新、上拉(或点击底部)加载更多的 ListView
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private Pull pull;
	private View footer;
	private ProgressBar footerProgress;
	private TextView footerHint;
	private boolean pullLoad, loading, loadReady;
	private float lastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pull = new Pull(this) {
			@Override
			void refresh() {
				if (listener != null)
					listener.onRefresh();
			}
		};
		footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		footerProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pullLoad && !loading)
					startLoadMore();
			}
		});
		addFooterView(footer);
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		pull.setEnable(enable);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
		footer.findViewById(R.id.xlistview_footer_content).setVisibility(enable ? View.VISIBLE : View.GONE);
		setFooterState(false);
	}

	/** 进入加载状态并回调 onLoadMore */
	public void startLoadMore() {
		loading = true;
		footerHint.setVisibility(View.GONE);
		footerProgress.setVisibility(View.VISIBLE);
		if (listener != null)
			listener.onLoadMore();
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			setFooterState(false);
		}
	}

	private void setFooterState(boolean ready) {
		loadReady = ready;
		footerProgress.setVisibility(View.GONE);
		footerHint.setVisibility(View.VISIBLE);
		footerHint.setText(ready ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pull.onTouch(ev))
			return true;
		if (pullLoad && !loading) {
			// 列表已到底部时上拉, 松手即加载更多
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				if (lastY != -1 && getLastVisiblePosition() == getCount() - 1 && ev.getRawY() < lastY)
					setFooterState(true);
				lastY = ev.getRawY();
			} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				lastY = ev.getRawY();
			} else {
				lastY = -1;
				if (loadReady)
					startLoadMore();
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		pull.computeScroll();
		super.computeScroll();
	}

	/**
	 * 下拉刷新头部(R.layout.xlistview_header)及其拖动逻辑, XListView 与 XExpandableListView 共用
	 */
	abstract static class Pull {
		private static final int NORMAL = 0, READY = 1, REFRESHING = 2;
		private ListView list;
		private View container, content;
		private ImageView arrow;
		private ProgressBar progress;
		private TextView hint, time;
		private Scroller scroller;
		private float lastY = -1;
		private boolean enable = true, refreshing;
		private int state = NORMAL;

		Pull(ListView list) {
			this.list = list;
			Context ctx = list.getContext();
			LinearLayout header = new LinearLayout(ctx);
			header.setGravity(Gravity.BOTTOM);
			container = LayoutInflater.from(ctx).inflate(R.layout.xlistview_header, null);
			header.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
			content = container.findViewById(R.id.xlistview_header_content);
			arrow = (ImageView) container.findViewById(R.id.xlistview_header_arrow);
			progress = (ProgressBar) container.findViewById(R.id.xlistview_header_progressbar);
			hint = (TextView) container.findViewById(R.id.xlistview_header_hint_textview);
			time = (TextView) container.findViewById(R.id.xlistview_header_time);
			scroller = new Scroller(ctx);
			list.addHeaderView(header);
			setState(NORMAL);
		}

		abstract void refresh();

		void setEnable(boolean enable) {
			this.enable = enable;
			content.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		}

		void setRefreshTime(String t) {
			time.setText(t);
		}

		void stopRefresh() {
			if (refreshing) {
				refreshing = false;
				setState(NORMAL);
				resetHeight();
			}
		}

		private void setState(int s) {
			state = s;
			arrow.setVisibility(s == REFRESHING ? View.INVISIBLE : View.VISIBLE);
			arrow.setRotation(s == READY ? 180 : 0);
			progress.setVisibility(s == REFRESHING ? View.VISIBLE : View.INVISIBLE);
			hint.setText(s == READY ? R.string.xlistview_header_hint_ready
					: s == REFRESHING ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
		}

		private int getHeight() {
			return container.getLayoutParams().height;
		}

		private void setHeight(int h) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
			lp.height = Math.max(h, 0);
			container.setLayoutParams(lp);
		}

		/** 处理下拉; 返回 true 表示本次移动已被头部消费 */
		boolean onTouch(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = lastY == -1 ? 0 : ev.getRawY() - lastY;
				lastY = ev.getRawY();
				if (enable && list.getFirstVisiblePosition() == 0 && (getHeight() > 0 || dy > 0)) {
					setHeight(getHeight() + (int) (dy / 1.8f));
					if (!refreshing)
						setState(getHeight() > content.getHeight() ? READY : NORMAL);
					list.setSelection(0);
					return true;
				}
				break;
			default:
				lastY = -1;
				if (enable && list.getFirstVisiblePosition() == 0) {
					if (!refreshing && state == READY) {
						refreshing = true;
						setState(REFRESHING);
						refresh();
					}
					resetHeight();
				}
			}
			return false;
		}

		/** 松手后头部回弹: 刷新中停在头部高度, 否则收起 */
		private void resetHeight() {
			int h = getHeight();
			if (h == 0 || (refreshing && h <= content.getHeight()))
				return;
			int end = refreshing ? content.getHeight() : 0;
			scroller.startScroll(0, h, 0, end - h, 400);
			list.invalidate();
		}

		void computeScroll() {
			if (scroller.computeScrollOffset()) {
				setHeight(scroller.getCurrY());
				list.postInvalidate();
			}
		}
	}
}
