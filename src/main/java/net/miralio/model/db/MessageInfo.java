package net.miralio.model.db;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 消息
 */
@Table(name = "kq_message")
public class MessageInfo {
	@Id(column = "iid")
	private int iid;

	@Column
	private String message;

	@Column
	private String createtime;

	@Column
	private String mtype;

	@Column
	private String fid;

	@Column
	private String fname;

	@Column
	private String ftype;

	@Column
	private String tid;

	@Column
	private String tname;

	@Column
	private String ttype;

	public String getMessage() {
		return message;
	}

	public String getCreatetime() {
		return createtime;
	}

	public String getMtype() {
		return mtype;
	}

	public String getFid() {
		return fid;
	}

	public String getFname() {
		return fname;
	}

	public String getFtype() {
		return ftype;
	}

	public String getTid() {
		return tid;
	}

	public String getTname() {
		return tname;
	}

	public String getTtype() {
		return ttype;
	}
}
