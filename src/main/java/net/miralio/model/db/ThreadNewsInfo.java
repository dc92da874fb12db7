package net.miralio.model.db;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 会话列表
 */
@Table(name = "kq_thread_news")
public class ThreadNewsInfo {
	@Id(column = "iid")
	private int iid;

	@Column
	private String content;

	@Column
	private String stime;

	@Column
	private String mType;

	@Column
	private String from_id;

	@Column
	private String from_name;

	@Column
	private String from_type;

	@Column
	private String to_id;

	@Column
	private String to_name;

	@Column
	private String to_type;

	@Column
	private String title;

	@Column
	private int unreadCount;

	public void setContent(String content) {
		this.content = content;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public void setFrom_id(String from_id) {
		this.from_id = from_id;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	public void setFrom_type(String from_type) {
		this.from_type = from_type;
	}

	public void setTo_id(String to_id) {
		this.to_id = to_id;
	}

	public void setTo_name(String to_name) {
		this.to_name = to_name;
	}

	public void setTo_type(String to_type) {
		this.to_type = to_type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
}
