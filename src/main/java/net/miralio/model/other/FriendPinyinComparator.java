package net.miralio.model.other;

import java.util.Comparator;

import net.miralio.model.db.FriendInfo;

/**
 * 按 sortLetters 排序:"@" 在前,"#" 在后
 */
public class FriendPinyinComparator implements Comparator<FriendInfo> {

	@Override
	public int compare(FriendInfo o1, FriendInfo o2) {
		return PinyinComparator.compareLetters(o1.getSortLetters(), o2.getSortLetters());
	}
}
