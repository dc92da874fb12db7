package net.miralio.model.db;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 团队成员
 */
@Table(name = "kq_team_member")
public class TeamMember {
	@Id(column = "iid")
	private int iid;

	@Column
	private String tid;

	@Column
	private String uid;

	@Column
	private String name;

	@Column
	private String company;

	@Column
	private String job;

	@Column
	private String desc;

	@Column
	private String version;

	private String sortLetters;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getCompany() {
		return company;
	}

	public String getJob() {
		return job;
	}

	public String getDesc() {
		return desc;
	}

	public String getVersion() {
		return version;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
