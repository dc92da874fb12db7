package net.miralio.model.json;

import java.util.List;
import java.util.Map;

public class ListMapInfo extends BaseInfo {
	private List<Map> data;

	public List<Map> getData() {
		return data;
	}
}
