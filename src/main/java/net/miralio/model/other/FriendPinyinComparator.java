package net.miralio.model.other;

import java.util.Comparator;

import net.miralio.model.db.FriendInfo;

/**
 * 按 sortLetters 排序:"@" 在前,"#" 在后
 */
public class FriendPinyinComparator implements Comparator<FriendInfo> {

	@Override
	public int compare(FriendInfo o1, FriendInfo o2) {
		if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
			return -1;
		} else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
			return 1;
		} else {
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}
}
