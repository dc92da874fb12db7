/*
 * Holds one friend record as a Serializable bean whose annotated fields map onto the
 * kq_info_friend table, with iid as the key. Almost every stored value is a String, including the
 * fields whose names start with "is". Three instance fields have no @Column: select, view and
 * isfriend. Getters and setters pass values straight through, except getFuid, which turns null
 * into an empty string. toString prints only part of the record.
 */
package net.miralio.model.db;

import android.view.View;

import java.io.Serializable;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 好友信息
 */
@Table(name = "kq_info_friend")
public class FriendInfo implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 6578318464046265507L;

	/**
	 * Primary key stored in the column named iid; being an int, it reads 0 on a new object until
	 * it is set.
	 */
	@Id(column = "iid")
	private int iid;

	@Column
	private String uid;

	@Column
	private String fuid;

	@Column
	private String direction;

	@Column
	private String groupname;

	/**
	 * isvisible and the other "is" fields are Strings, not booleans, so they hold whatever text is
	 * stored, including null.
	 */
	@Column
	private String isvisible;

	@Column
	private String isreject;

	@Column
	private String isactive;

	@Column
	private String name;

	@Column
	private String sex;

	@Column
	private String viplevel;

	@Column
	private String version;

	@Column
	private String pro;

	@Column
	private String city;

	@Column
	private String zone;

	@Column
	private String iscreatecard;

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
	private String templateid;

	@Column
	private String bg;

	@Column
	private String bbg;

	@Column
	private String desc;

	// -----以上为好友列表所需字段-----
	/**
	 * ui显示时标记是否选中,非数据库字段
	 */
	private int select;

	@Column
	private String sortLetters;

	@Column
	private String company;

	@Column
	private String job;

	/**
	 * pingyinName and pyName are separate stored fields; setting one leaves the other unchanged.
	 */
	@Column
	private String pingyinName;

	@Column
	private String cellphone;

	private View view;

	/**
	 * 昵称的拼音
	 */
	@Column
	private String pyName;

	// -----添加联系人--------
	private int isfriend;

	public int getIid() {
		return iid;
	}

	public void setIid(int iid) {
		this.iid = iid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Unlike every other getter, this maps a null fuid to an empty string, so callers can call
	 * String methods on the result without a null check; the field itself stays null, and toString
	 * still prints null.
	 */
	public String getFuid() {
		return fuid == null ? "" : fuid;
	}

	/**
	 * Stores null as given; only the getter substitutes the empty string.
	 */
	public void setFuid(String fuid) {
		this.fuid = fuid;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getIsvisible() {
		return isvisible;
	}

	public void setIsvisible(String isvisible) {
		this.isvisible = isvisible;
	}

	public String getIsreject() {
		return isreject;
	}

	public void setIsreject(String isreject) {
		this.isreject = isreject;
	}

	public String getIsactive() {
		return isactive;
	}

	public void setIsactive(String isactive) {
		this.isactive = isactive;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getViplevel() {
		return viplevel;
	}

	public void setViplevel(String viplevel) {
		this.viplevel = viplevel;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPro() {
		return pro;
	}

	public void setPro(String pro) {
		this.pro = pro;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getIscreatecard() {
		return iscreatecard;
	}

	public void setIscreatecard(String iscreatecard) {
		this.iscreatecard = iscreatecard;
	}

	public String getIsautoaccept() {
		return isautoaccept;
	}

	public void setIsautoaccept(String isautoaccept) {
		this.isautoaccept = isautoaccept;
	}

	public String getIsautofriend() {
		return isautofriend;
	}

	public void setIsautofriend(String isautofriend) {
		this.isautofriend = isautofriend;
	}

	public String getIsnearvisible() {
		return isnearvisible;
	}

	public void setIsnearvisible(String isnearvisible) {
		this.isnearvisible = isnearvisible;
	}

	public String getIscanbelook() {
		return iscanbelook;
	}

	public void setIscanbelook(String iscanbelook) {
		this.iscanbelook = iscanbelook;
	}

	public String getIscanbesearch() {
		return iscanbesearch;
	}

	public void setIscanbesearch(String iscanbesearch) {
		this.iscanbesearch = iscanbesearch;
	}

	public String getIscanmdevice() {
		return iscanmdevice;
	}

	public void setIscanmdevice(String iscanmdevice) {
		this.iscanmdevice = iscanmdevice;
	}

	public String getTemplateid() {
		return templateid;
	}

	public void setTemplateid(String templateid) {
		this.templateid = templateid;
	}

	public String getBg() {
		return bg;
	}

	public void setBg(String bg) {
		this.bg = bg;
	}

	public String getBbg() {
		return bbg;
	}

	public void setBbg(String bbg) {
		this.bbg = bbg;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Selection mark kept as an int; this class gives no meaning to particular values, and a new
	 * object reads 0.
	 */
	public int getSelect() {
		return select;
	}

	public void setSelect(int select) {
		this.select = select;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getPingyinName() {
		return pingyinName;
	}

	public void setPingyinName(String pingyinName) {
		this.pingyinName = pingyinName;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	/**
	 * Returns the View most recently set, or null if none was.
	 */
	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public String getPyName() {
		return pyName;
	}

	public void setPyName(String pyName) {
		this.pyName = pyName;
	}

	public int getIsfriend() {
		return isfriend;
	}

	public void setIsfriend(int isfriend) {
		this.isfriend = isfriend;
	}

	@Override
	public String toString() {
		// Lists uid through desc in declaration order. iid and every field declared after desc are
		// left out, so two records that differ only in those fields print alike.
		return "好友信息= [uid=" + uid + ", fuid=" + fuid + ", direction=" + direction + ", groupname=" + groupname + ", isvisible=" + isvisible + ", isreject=" + isreject + ", isactive=" + isactive + ", name=" + name + ", sex=" + sex + ", viplevel=" + viplevel + ", version=" + version + ", pro=" + pro + ", city=" + city + ", zone="
				+ zone + ", iscreatecard=" + iscreatecard + ", isautoaccept=" + isautoaccept + ", isautofriend=" + isautofriend + ", isnearvisible=" + isnearvisible + ", iscanbelook=" + iscanbelook + ", iscanbesearch=" + iscanbesearch + ", iscanmdevice=" + iscanmdevice + ", templateid=" + templateid
				+ ", bg=" + bg + ", bbg=" + bbg + ", desc=" + desc + "]";
	}
}
