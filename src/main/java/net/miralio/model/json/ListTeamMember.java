package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.TeamMember;

public class ListTeamMember extends BaseInfo {
	private List<TeamMember> data;

	public List<TeamMember> getData() {
		return data;
	}
}
