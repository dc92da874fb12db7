package net.miralio.model.db;

import android.view.View;

import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Id;
import net.miralio.frame.afinal.annotation.sqlite.Table;

/**
 * 聊天消息
 */
@Table(name = "kq_private_message")
public class ChatInfo {
	@Id(column = "iid")
	private int iid;

	@Column
	private String id;

	@Column
	private String mid;

	@Column
	private String mtype;

	@Column
	private String ttype;

	@Column
	private String ftype;

	@Column
	private String tid;

	@Column
	private String fid;

	@Column
	private String tname;

	@Column
	private String fname;

	@Column
	private String message;

	@Column
	private String para;

	@Column
	private String data;

	@Column
	private String createtime;

	@Column
	private int isMy;

	@Column
	private int isRead;

	@Column
	private int isSend;

	@Column
	private int isDowned;

	@Column
	private int len;

	@Column
	private long size;

	@Column
	private String time_group;

	private int unreadCount;

	private transient View view;

	private boolean select;

	public int getIid() {
		return iid;
	}

	public void setIid(int iid) {
		this.iid = iid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMtype() {
		return mtype;
	}

	public void setMtype(String mtype) {
		this.mtype = mtype;
	}

	public String getTtype() {
		return ttype;
	}

	public void setTtype(String ttype) {
		this.ttype = ttype;
	}

	public String getFtype() {
		return ftype;
	}

	public void setFtype(String ftype) {
		this.ftype = ftype;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getTname() {
		return tname;
	}

	public void setTname(String tname) {
		this.tname = tname;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPara() {
		return para;
	}

	public void setPara(String para) {
		this.para = para;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public int getIsMy() {
		return isMy;
	}

	public void setIsMy(int isMy) {
		this.isMy = isMy;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getIsSend() {
		return isSend;
	}

	public void setIsSend(int isSend) {
		this.isSend = isSend;
	}

	public int getIsDowned() {
		return isDowned;
	}

	public void setIsDowned(int isDowned) {
		this.isDowned = isDowned;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getTime_group() {
		return time_group;
	}

	public void setTime_group(String time_group) {
		this.time_group = time_group;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
