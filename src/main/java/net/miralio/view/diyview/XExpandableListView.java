package net.miralio.view.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * 下拉刷新的 ExpandableListView (头部与 XListView 相同)
 */
public class XExpandableListView extends ExpandableListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private XListView.Pull pull;

	public XExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pull = new XListView.Pull(this) {
			@Override
			void refresh() {
				if (listener != null)
					listener.onRefresh();
			}
		};
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		pull.setEnable(enable);
	}

	public void stopRefresh() {
		pull.stopRefresh();
	}

	/** 头部显示的上次刷新时间 */
	public void setRefreshTime(String time) {
		pull.setRefreshTime(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pull.onTouch(ev))
			return true;
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		pull.computeScroll();
		super.computeScroll();
	}
}
