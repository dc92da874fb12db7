/*
 * Shows a drop-down list of strings under a target view. The constructor inflates the list into a
 * focusable PopupWindow one third of the screen wide. Either show method then attaches a click
 * handler and displays the popup, and dismiss closes it only while it is showing. The inner
 * adapter turns each array entry into one row.
 */
package net.miralio.view.diyview;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.miralio.R;
import net.miralio.base.MApplication;

public class CommonMenuPopwindow {

	private LayoutInflater inflater;
	private ListView listView;
	private PopupWindow popWindow;
	private String[] dataArray;
	private View targetView;
	private MApplication mApp;

	public CommonMenuPopwindow(MApplication mApp, LayoutInflater inflater,
			View targetView, String[] dataArray) {
		this.mApp = mApp;
		this.inflater = inflater;
		this.targetView = targetView;
		this.dataArray = dataArray;
		showView();
	}

	private void showView() {
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.common_menu_layout, null);
		listView = (ListView) view.findViewById(R.id.common_menu_listView);
		listView.setAdapter(new MyAdapter());
		// Integer division sets the width, so a screenW of 1080 gives 360; the height wraps the
		// list, and true makes the popup focusable.
		popWindow = new PopupWindow(view, mApp.screenW / 3,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popWindow.setBackgroundDrawable(new BitmapDrawable(mApp.resources));
		popWindow.setTouchable(true);
	}

	/**
	 * This listener does not close the popup, so the caller's handler must call dismiss; a null
	 * listener keeps any handler set earlier. The popup opens 150 px to the left of the anchor.
	 */
	public CommonMenuPopwindow showPopView(AdapterView.OnItemClickListener clickListener) {
		if (clickListener != null) {
			listView.setOnItemClickListener(clickListener);
		}
		popWindow.showAsDropDown(targetView, -150, 0);
		return this;
	}

	public CommonMenuPopwindow showPopViewWidthOtherListener(
			final CommonDialog.CommanDialogSelectListener selectListener) {
		if (selectListener != null) {
			// Closes the popup before calling select, so it is already gone when the caller acts
			// on the chosen position.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					popWindow.dismiss();
					selectListener.select(position);
				}
			});
		}
		popWindow.showAsDropDown(targetView, 0, -10);
		return this;
	}

	public void dismiss() {
		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataArray.length;
		}

		@Override
		public Object getItem(int position) {
			return dataArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView vh = null;
			// Each row is inflated once and then recycled, with its holder kept in the view tag to
			// avoid repeated findViewById; text size 16 is set only on creation because recycled
			// rows keep it.
			if (convertView == null) {
				vh = new HolderView();
				convertView = inflater.inflate(R.layout.common_popmenu_item,
						null, false);
				vh.text = (TextView) convertView
						.findViewById(R.id.common_popmenu_item_text);
				vh.text.setTextSize(16);
				convertView.setTag(vh);
			} else {
				vh = (HolderView) convertView.getTag();
			}
			vh.text.setText((String) getItem(position));
			return convertView;
		}

		private final class HolderView {
			TextView text;
		}
	}
}
