package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.CardInfo;

public class ListCardInfo extends BaseInfo {
	private List<CardInfo> data;

	public List<CardInfo> getData() {
		return data;
	}

	public void setData(List<CardInfo> data) {
		this.data = data;
	}
}
