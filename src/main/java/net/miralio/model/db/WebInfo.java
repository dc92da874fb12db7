package net.miralio.model.db;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 网址缓存记录
 */
@Table(name = "kq_web_cache")
public class WebInfo {
	@Id(column = "iid")
	private int iid;

	@Column
	private String url;

	@Column
	private String key;

	@Column
	private long time;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
