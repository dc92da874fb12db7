/*
 * Holds a set of user profile values, each as a String with a getter and a setter, plus a toString
 * that prints every field by name. No field is checked, parsed or converted here. Flag-like values
 * such as isactive or isautoaccept, and time values such as lasttime, leave exactly as the caller
 * set them. Every field starts as null until its setter runs.
 */
package net.miralio.model.other;

public class UpdateFriendModel {

	/**
	 * All fields are Strings, even those named like flags (is...) or times (...time), so callers
	 * must agree on the text format because nothing here enforces it.
	 */
	private String uid;
	private String account;
	private String email;
	/**
	 * Times are stored as text, so comparing or sorting them depends on the format the caller
	 * chose; nothing here turns them into numbers or dates.
	 */
	private String lasttime;
	private String createtime;
	private String isactive;
	private String accountchanged;
	private String emailchecked;
	private String phonechecked;
	private String name;
	private String sex;
	private String cellphone;
	private String company;
	private String job;
	private String viplevel;
	private String version;
	private String pro;
	private String city;
	private String zone;
	/**
	 * The is... settings are free text with no default, so an unset one stays null rather than
	 * reading as false.
	 */
	private String iscreatecard;
	private String isautoaccept;
	private String isautofriend;
	private String isnearvisible;
	private String iscanbelook;
	private String iscanbesearch;
	private String iscanmdevice;
	/**
	 * templateid, bg, bbg and desc are held as given; no length or format rule is applied to them.
	 */
	private String templateid;
	private String bg;
	private String bbg;
	private String desc;

	public String getUid() {
		return uid;
	}

	/**
	 * Setters store the reference as passed, with no trimming or validation, so an empty string
	 * and null stay distinct.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLasttime() {
		return lasttime;
	}

	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getIsactive() {
		return isactive;
	}

	public void setIsactive(String isactive) {
		this.isactive = isactive;
	}

	public String getAccountchanged() {
		return accountchanged;
	}

	public void setAccountchanged(String accountchanged) {
		this.accountchanged = accountchanged;
	}

	public String getEmailchecked() {
		return emailchecked;
	}

	public void setEmailchecked(String emailchecked) {
		this.emailchecked = emailchecked;
	}

	public String getPhonechecked() {
		return phonechecked;
	}

	public void setPhonechecked(String phonechecked) {
		this.phonechecked = phonechecked;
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

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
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

	@Override
	public String toString() {
		// Builds the text by plain concatenation, so any unset field shows as null. For example, a
		// model with only uid set to 7 prints uid=7 and every other field as null. The output
		// includes values such as email and cellphone.
		return "UpdateFriendModel [uid=" + uid + ", account=" + account
				+ ", email=" + email + ", lasttime=" + lasttime
				+ ", createtime=" + createtime + ", isactive=" + isactive
				+ ", accountchanged=" + accountchanged + ", emailchecked="
				+ emailchecked + ", phonechecked=" + phonechecked + ", name="
				+ name + ", sex=" + sex + ", cellphone=" + cellphone
				+ ", company=" + company + ", job=" + job + ", viplevel="
				+ viplevel + ", version=" + version + ", pro=" + pro
				+ ", city=" + city + ", zone=" + zone + ", iscreatecard="
				+ iscreatecard + ", isautoaccept=" + isautoaccept
				+ ", isautofriend=" + isautofriend + ", isnearvisible="
				+ isnearvisible + ", iscanbelook=" + iscanbelook
				+ ", iscanbesearch=" + iscanbesearch + ", iscanmdevice="
				+ iscanmdevice + ", templateid=" + templateid + ", bg=" + bg
				+ ", bbg=" + bbg + ", desc=" + desc + "]";
	}

}
