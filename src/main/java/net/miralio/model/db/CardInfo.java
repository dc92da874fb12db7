package net.miralio.model.db;

import java.io.Serializable;

/**
 * 名片的一项
 */
public class CardInfo implements Serializable {
	private static final long serialVersionUID = 1903367201547612914L;

	private String eid;

	private String uid;

	private String field;

	private String prefix;

	private String content = "";

	public void setEid(String eid) {
		this.eid = eid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
