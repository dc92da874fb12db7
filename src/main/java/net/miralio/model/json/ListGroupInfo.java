package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.GroupInfo;

public class ListGroupInfo extends BaseInfo {
	private List<GroupInfo> data;

	public List<GroupInfo> getData() {
		return data;
	}
}
