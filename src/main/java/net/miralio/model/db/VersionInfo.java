package net.miralio.model.db;

/**
 * 版本信息
 */
public class VersionInfo {
	private String version;

	private String updatelog;

	private String url;

	public String getVersion() {
		return version;
	}

	public String getUpdatelog() {
		return updatelog;
	}

	public String getUrl() {
		return url;
	}
}
