package net.miralio.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.model.db.TagInfo;
import net.miralio.view.diyview.MainLayout;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.SearchListViewPager;

import org.junit.Test;

/** Jobs 72-73: the Search tab. */
public class SearchJobsTest extends JobTest {

	private MainActivity searchTab() {
		MainActivity main = signIn("搜索者");
		click(main, R.id.main_middle_bottom_layout4);
		advance(500);
		return main;
	}

	private static void search(MainActivity main, String keyword) {
		EditText edit = (EditText) main.findViewById(R.id.search_fragment_search_edit);
		edit.setText(keyword);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static String rowName(ListView lv, int i) {
		View row = lv.getAdapter().getView(i, null, lv);
		return ((TextView) row.findViewById(R.id.near_card_listitem_name)).getText().toString();
	}

	// 72. keyword → 8 results + "点击加载更多" → 9th → card pager; the keyword is kept as a recent one
	@Test
	public void searchByKeyword() {
		String word = "寻" + (System.nanoTime() % 100000);
		for (int i = 0; i < 9; i++)
			register(newPhone(), word + "人" + i, "123456");
		MainActivity main = searchTab();
		search(main, word);
		ListView lv = (ListView) main.findViewById(R.id.search_fragment_search_listview);
		TextView footer = (TextView) main.findViewById(R.id.main_fragment_search_footer_txt);
		waitFor("first page", () -> lv.getAdapter().getCount() == 9 && "点击加载更多".equals(footer.getText().toString()));
		assertEquals(word + "人0", rowName(lv, 0));

		httpDown(() -> {
			click(main, R.id.main_fragment_search_footer_layout);
			waitFor("load more offered again", () -> "点击加载更多".equals(footer.getText().toString()));
		});
		click(main, R.id.main_fragment_search_footer_layout);
		waitFor("second page", () -> lv.getAdapter().getCount() == 9 && lv.getFooterViewsCount() == 0);
		assertEquals(word + "人8", rowName(lv, 8));

		httpDown(() -> {
			lv.performItemClick(null, 8, 8);
			SearchListViewPager pager = next(SearchListViewPager.class);
			assertEquals(8, pager.pager.getCurrentItem());
			waitFor("card with no network", () -> "暂无描述信息".equals(text(pager, R.id.card_info_describe)));
		});

		// empty box → recent keywords (saved by a worker thread, read when the box turns empty); tap one → searched again
		ListView records = (ListView) main.findViewById(R.id.search_fragment_record_listview);
		waitFor("recent keyword", () -> {
			((EditText) main.findViewById(R.id.search_fragment_search_edit)).setText("");
			return records.getAdapter().getCount() > 0;
		});
		View rec = records.getAdapter().getView(0, null, records);
		assertEquals(word, ((TextView) rec.findViewById(R.id.search_fragment_listitem_content)).getText().toString());
		records.performItemClick(rec, 0, 0);
		waitFor("results again", () -> lv.getAdapter().getCount() >= 8 && lv.getVisibility() == View.VISIBLE);
		waitFor("load more again", () -> lv.getFooterViewsCount() == 1 && "点击加载更多".equals(footer.getText().toString()));
	}

	// 73. right drawer → a trade → the Search tab shows "行业:<trade>" and who works in it
	@Test
	public void searchByTrade() {
		MainActivity main = searchTab();
		GridView trades = (GridView) main.findViewById(R.id.main_right_listview);
		int last = trades.getAdapter().getCount() - 1;
		String trade = ((TagInfo) trades.getAdapter().getItem(last)).getName();
		String name = "行人" + (System.nanoTime() % 100000);
		Map<String, String> other = register(newPhone(), name, "123456");
		post("http://api3.namecard.example/User/saveMyCard", "id", other.get("uid"), "key", other.get("key"),
				"element[0]", "{\"field\":\"name\",\"content\":\"" + name + "\"}",
				"element[1]", "{\"field\":\"handye\",\"content\":\"" + trade + "\"}");

		click(main, R.id.search_fragment_right_btn);
		assertTrue(((MainLayout) main.findViewById(R.id.main_mylayout)).isRightOpen());
		trades.performItemClick(null, last, last);
		assertFalse(((MainLayout) main.findViewById(R.id.main_mylayout)).isRightOpen());
		assertEquals("行业:" + trade, ((EditText) main.findViewById(R.id.search_fragment_search_edit)).getText().toString());
		ListView lv = (ListView) main.findViewById(R.id.search_fragment_search_listview);
		waitFor("trade results", () -> {
			for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
				if (name.equals(rowName(lv, i)))
					return true;
			return false;
		});
	}

	// 72, nobody found → the no-data text instead of the list
	@Test
	public void searchFindsNobody() {
		MainActivity main = searchTab();
		search(main, "无此人" + System.nanoTime());
		View nodata = main.findViewById(R.id.search_fragment_search_nodata_txt);
		waitFor("no data text", () -> nodata.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.search_fragment_search_listview).getVisibility());
	}
}
