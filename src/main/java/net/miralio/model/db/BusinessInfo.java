package net.miralio.model.db;

/**
 * 商机
 */
public class BusinessInfo {
	private String id;

	private String title;

	private String pic1;

	private String shuoming;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPic1() {
		return pic1;
	}

	public String getShuoming() {
		return shuoming;
	}
}
