/*
 * Plain mutable holder for one user's profile fields; unlike SwearItem it is not Serializable and
 * has no methods.
 */
package com.renvanex.swear.comm;

public class UserItem {
	public String headItem;
	public String userId;
	public String nickName;
	public boolean isLizhi;
	public boolean isTuzheng;
	public boolean isJiandu;
	public long lastTime;
	public String dest;
	public int avatarVersion;
	public String atNickName;
	public String bannerUrl;
	public String sex;
	public String relation;
}
