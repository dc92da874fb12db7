package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.VersionInfo;

public class ListVersion extends BaseInfo {
	private List<VersionInfo> data;

	public List<VersionInfo> getData() {
		return data;
	}
}
