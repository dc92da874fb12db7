package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.ContactInfo;

public class ListContactInfo extends BaseInfo {
	private List<ContactInfo> data;

	public List<ContactInfo> getData() {
		return data;
	}
}
