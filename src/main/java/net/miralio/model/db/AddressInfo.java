package net.miralio.model.db;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 省市区,只读库 address.db
 */
@Table(name = "address")
public class AddressInfo {
	@Id(column = "id")
	private int id;

	@Column
	private int level;

	@Column
	private int upid;

	@Column
	private String name;

	public int getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}
}
