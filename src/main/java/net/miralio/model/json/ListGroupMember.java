package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.GroupMember;

public class ListGroupMember extends BaseInfo {
	private List<GroupMember> data;

	public List<GroupMember> getData() {
		return data;
	}

	public void setData(List<GroupMember> data) {
		this.data = data;
	}
}
