package net.miralio.model.db;

import java.io.Serializable;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 用户信息
 */
@Table(name = "kq_user")
public class UserInfo implements Serializable {
	private static final long serialVersionUID = -6969315720457785423L;

	@Id(column = "iid")
	private int iid;

	@Column
	private String uid;

	@Column
	private String key;

	@Column
	private String account;

	@Column
	private String password;

	@Column
	private String name;

	@Column
	private String cellphone;

	@Column
	private String email;

	@Column
	private String phonechecked;

	@Column
	private String emailchecked;

	@Column
	private String company;

	@Column
	private String job;

	@Column
	private String desc;

	@Column
	private String version;

	@Column
	private String iscreatecard;

	@Column
	private String templateid;

	@Column
	private String isautoaccept;

	@Column
	private String isautofriend;

	@Column
	private String isnearvisible;

	@Column
	private String iscanbelook;

	@Column
	private String iscanbesearch;

	@Column
	private String iscanmdevice;

	@Column
	private String lasttime;

	public String getUid() {
		return uid;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhonechecked() {
		return phonechecked;
	}

	public String getEmailchecked() {
		return emailchecked;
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

	public String getIscreatecard() {
		return iscreatecard;
	}

	public String getTemplateid() {
		return templateid;
	}

	public String getIsautoaccept() {
		return isautoaccept;
	}

	public String getIsautofriend() {
		return isautofriend;
	}

	public String getIsnearvisible() {
		return isnearvisible;
	}

	public String getIscanbelook() {
		return iscanbelook;
	}

	public String getIscanbesearch() {
		return iscanbesearch;
	}

	public String getIscanmdevice() {
		return iscanmdevice;
	}

	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;
	}
}
