package net.miralio.model.db;

/**
 * 通讯录联系人
 */
public class ContactInfo {
	private String phone;
	private String uid;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUid() {
		return uid;
	}
}
