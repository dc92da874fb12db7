package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.FriendInfo;

public class ListFriendInfo extends BaseInfo {
	private List<FriendInfo> data;

	public List<FriendInfo> getData() {
		return data;
	}

	public void setData(List<FriendInfo> data) {
		this.data = data;
	}
}
