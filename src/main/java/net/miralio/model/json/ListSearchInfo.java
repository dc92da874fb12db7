package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.CompanyInfo;

public class ListSearchInfo extends BaseInfo {
	private List<CompanyInfo> data;

	public List<CompanyInfo> getData() {
		return data;
	}
}
