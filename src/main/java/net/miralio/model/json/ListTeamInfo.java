package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.TeamInfo;

public class ListTeamInfo extends BaseInfo {
	private List<TeamInfo> data;

	public List<TeamInfo> getData() {
		return data;
	}
}
