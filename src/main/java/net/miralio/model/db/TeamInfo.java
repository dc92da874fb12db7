package net.miralio.model.db;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 团队
 */
@Table(name = "kq_info_team")
public class TeamInfo {
	@Id(column = "iid")
	private int iid;

	@Column
	private String cid;

	@Column
	private String name;

	private int unreadCount;

	public String getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public int getUnreadCount() {
		return unreadCount;
	}
}
