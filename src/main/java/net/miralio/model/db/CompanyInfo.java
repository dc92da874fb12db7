package net.miralio.model.db;

import java.io.Serializable;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 企业服务号
 */
@Table(name = "kq_company")
public class CompanyInfo implements Serializable {
	private static final long serialVersionUID = -4130869357623512046L;

	@Id(column = "iid")
	private int iid;

	@Column
	private String cid;

	@Column
	private String name;

	@Column
	private String desc;

	@Column
	private String version;

	public String getCid() {
		return cid;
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
}
