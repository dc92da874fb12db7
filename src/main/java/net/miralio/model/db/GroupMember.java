package net.miralio.model.db;

import java.io.Serializable;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 群成员
 */
@Table(name = "kq_group_member")
public class GroupMember implements Serializable {
	private static final long serialVersionUID = 2817740367164523061L;

	@Id(column = "iid")
	private int iid;

	@Column
	private String gid;

	@Column
	private String uid;

	@Column
	private String name;

	@Column
	private String sex;

	@Column
	private String viplevel;

	@Column
	private String version;

	@Column
	private String desc;

	@Column
	private String company;

	@Column
	private String job;

	@Column
	private String cellphone;

	@Column
	private String title;

	@Column
	private String comment;

	private String sortLetters;

	public String getGid() {
		return gid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDesc() {
		return desc;
	}

	public String getCompany() {
		return company;
	}

	public String getJob() {
		return job;
	}

	public String getCellphone() {
		return cellphone;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
