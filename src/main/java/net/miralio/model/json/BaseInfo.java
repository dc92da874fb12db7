package net.miralio.model.json;

import java.io.Serializable;

public class BaseInfo implements Serializable {
	private static final long serialVersionUID = -2533590180291470577L;

	private int result;

	private String msg;

	private String id;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getId() {
		return id;
	}
}
