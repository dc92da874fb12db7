package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.UserInfo;

public class ListUserInfo extends BaseInfo {
	private List<UserInfo> data;

	public List<UserInfo> getData() {
		return data;
	}

	public void setData(List<UserInfo> data) {
		this.data = data;
	}
}
