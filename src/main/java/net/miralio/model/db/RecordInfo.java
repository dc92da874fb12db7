package net.miralio.model.db;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 搜索记录
 */
@Table(name = "kq_search_record")
public class RecordInfo {
	@Id(column = "iid")
	private int iid;

	@Column
	private String keyword;

	@Column
	private int count;

	@Column
	private long time;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
