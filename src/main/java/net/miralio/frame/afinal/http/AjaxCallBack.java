package net.miralio.frame.afinal.http;

/**
 * 请求回调。doData 在工作线程执行, 其余回调在主线程执行。
 */
public abstract class AjaxCallBack<T> {

	private final Class<T> clazz;

	public AjaxCallBack(Class<T> clazz) {
		this.clazz = clazz;
	}

	/** 返回内容解析成的类型 */
	public Class<T> getClazz() {
		return clazz;
	}

	/** 请求开始(主线程) */
	public void onStart() {
	}

	/** 进度(主线程) count：总进度, current：当前进度 */
	public void onLoading(long count, long current) {
	}

	/** 解析后、onSuccess 前在工作线程处理数据, 返回值交给 onSuccess */
	public T doData(T t) {
		return t;
	}

	/** 成功(主线程) */
	public void onSuccess(T t) {
	}

	/** 失败(主线程) */
	public void onFailure(Throwable t, String strMsg) {
	}

	/** 本地数据加载钩子 */
	public void loadFromLoacl(T t) {
	}
}
