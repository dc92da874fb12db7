package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.ChatInfo;

public class ListChatInfo extends BaseInfo {
	private int count;

	private List<ChatInfo> data;

	public int getCount() {
		return count;
	}

	public List<ChatInfo> getData() {
		return data;
	}
}
