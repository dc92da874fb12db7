package net.miralio.model.other;

import java.util.Comparator;

import net.miralio.model.db.TeamMember;

/**
 * 按 sortLetters 排序:"@" 在前,"#" 在后
 */
public class TeamMemberComparator implements Comparator<TeamMember> {

	@Override
	public int compare(TeamMember o1, TeamMember o2) {
		if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
			return -1;
		} else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
			return 1;
		} else {
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}
}
