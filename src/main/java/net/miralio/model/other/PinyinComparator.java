package net.miralio.model.other;

import java.util.Comparator;

/**
 * 按 sortLetters 排序:"@" 在前,"#" 在后
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		return compareLetters(o1.getSortLetters(), o2.getSortLetters());
	}

	/** 好友、团队成员等列表共用的规则 */
	public static int compareLetters(String s1, String s2) {
		if (s1.equals(s2)) {
			return 0;
		} else if (s1.equals("@") || s2.equals("#")) {
			return -1;
		} else if (s1.equals("#") || s2.equals("@")) {
			return 1;
		} else {
			return s1.compareTo(s2);
		}
	}
}
