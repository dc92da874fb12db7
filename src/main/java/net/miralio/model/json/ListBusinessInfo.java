package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.BusinessInfo;

public class ListBusinessInfo extends BaseInfo {
	private List<BusinessInfo> data;

	public List<BusinessInfo> getData() {
		return data;
	}
}
