package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.MessageInfo;

public class ListMessageInfo extends BaseInfo {
	private List<MessageInfo> data;

	public List<MessageInfo> getData() {
		return data;
	}
}
