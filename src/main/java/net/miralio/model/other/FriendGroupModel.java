package net.miralio.model.other;

/**
 * 好友分组,由 SQL 别名 groupName / groupCount 反射填充
 */
public class FriendGroupModel {
	private String groupName;

	private int groupCount;

	public String getGroupName() {
		return groupName;
	}

	public int getGroupCount() {
		return groupCount;
	}
}
