/*
 * One-method callback taking two long progress values and a mustNotify flag.
 */
package net.miralio.frame.afinal.http.entityhandler;

public interface EntityCallBack {
	void callBack(long count, long current, boolean mustNotify);// count：总进度 ,current:当前进度
}
