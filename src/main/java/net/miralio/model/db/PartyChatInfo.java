package net.miralio.model.db;

import android.view.View;

public class PartyChatInfo {
	private transient View view;

	private String data;

	public View getView() {
		return view;
	}

	public String getData() {
		return data;
	}
}
