package net.miralio.model.db;

import java.io.Serializable;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 收藏的名片
 */
@Table(name = "kq_favorites")
public class FavoritesInfo implements Serializable {
	private static final long serialVersionUID = 5148204386629105637L;

	@Id(column = "iid")
	private int iid;

	@Column
	private String uid;

	@Column
	private String fuid;

	@Column
	private String name;

	@Column
	private String desc;

	@Column
	private String version;

	@Column
	private String cellphone;

	@Column
	private String company;

	@Column
	private String job;

	private String sortLetters;

	public String getUid() {
		return uid;
	}

	public String getFuid() {
		return fuid;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getVersion() {
		return version;
	}

	public String getCellphone() {
		return cellphone;
	}

	public String getCompany() {
		return company;
	}

	public String getJob() {
		return job;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
