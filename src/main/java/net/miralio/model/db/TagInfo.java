package net.miralio.model.db;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 行业标签
 */
@Table(name = "kq_tag")
public class TagInfo {
	@Id(column = "iid")
	private int iid;

	@Column
	private int tid;

	@Column
	private String name;

	@Column
	private int topid;

	@Column
	private String topname;

	private boolean select;

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTopid() {
		return topid;
	}

	public void setTopid(int topid) {
		this.topid = topid;
	}

	public void setTopname(String topname) {
		this.topname = topname;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
