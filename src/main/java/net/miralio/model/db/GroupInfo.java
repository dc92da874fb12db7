package net.miralio.model.db;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 群组
 */
@Table(name = "kq_group")
public class GroupInfo {
	@Id(column = "iid")
	private int iid;

	@Column
	private String gid;

	@Column
	private String name;

	@Column
	private String version;

	@Column
	private String adminuid;

	@Column
	private String type;

	@Column
	private String isvisible;

	@Column
	private String isreject;

	private int unreadCount;

	public String getGid() {
		return gid;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getAdminuid() {
		return adminuid;
	}

	public String getType() {
		return type;
	}

	public String getIsvisible() {
		return isvisible;
	}

	public String getIsreject() {
		return isreject;
	}

	public int getUnreadCount() {
		return unreadCount;
	}
}
