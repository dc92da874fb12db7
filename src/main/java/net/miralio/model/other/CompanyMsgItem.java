package net.miralio.model.other;

/**
 * 企业推送图文(msgMedium)的一条
 */
public class CompanyMsgItem {
	private String title;

	private String time;

	private String desc;

	private String img;

	private String url;

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public String getDesc() {
		return desc;
	}

	public String getImg() {
		return img;
	}

	public String getUrl() {
		return url;
	}
}
