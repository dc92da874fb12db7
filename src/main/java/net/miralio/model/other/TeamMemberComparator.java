package net.miralio.model.other;

import java.util.Comparator;

import net.miralio.model.db.TeamMember;

/**
 * 按 sortLetters 排序:"@" 在前,"#" 在后
 */
public class TeamMemberComparator implements Comparator<TeamMember> {

	@Override
	public int compare(TeamMember o1, TeamMember o2) {
		return PinyinComparator.compareLetters(o1.getSortLetters(), o2.getSortLetters());
	}
}
