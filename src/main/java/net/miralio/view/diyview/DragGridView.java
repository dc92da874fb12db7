package net.miralio.view.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 可拖动排序的 GridView; 调用方只用到其位置交换回调
 */
public class DragGridView extends GridView {

	public interface OnChanageListener {
		/** 某项从 from 拖到 to */
		void onChange(int from, int to);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
