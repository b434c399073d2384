/*
 * Serializable plain data holder for one post-like record, with only public mutable fields and no
 * behaviour, so callers read and write the fields directly and can pass whole instances through
 * Java serialization.
 */
package com.renvanex.swear.comm;

import java.io.Serializable;
import java.util.HashMap;

public class SwearItem implements Serializable{
	/**
	 * Java serialization compares this value on read, so changing it makes previously serialized
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	public String sourceImage;
	public String id;
	public String content;
	public String nickName;
	public String sex;
	public String headImage;
	public String retransmit;
	public String feedId;
	public String sdid;
	public String punish;
	public boolean isJiandu;
	public boolean isLizhi;
	public boolean isTuzheng;
	public long ntime;
	public String fctime;
	public String ftime;
	public String module;
	public String parentId;
	public String parentImage;
	public String parentNick;
	public String parentSex;
	public int commnetCount;
	public int retranCount;
	public long alarmTime;
	public String cyear;
	public String cmonth;
	public long utime;
	public String sourceId;
	public String sourceContent;
	public String feedContent;
	public long punch;
	public int punchType;
	public String alarmType;
	public long etime;
	public int status;
	public int privacy;
	public String attachImage;
	public String giftBigImage;
	public String giftSmallImage;
	public String giftName;
	public int giftId;
	public int gift1;
	public int gift2;
	public int giftCount;
	public int isDelete;
	public String attachImage360;
	public String attachImage361;
	public int flag;
	public String sourceImage360;
	public String sourceImage361;
	/**
	 * Declared as the concrete HashMap, which is Serializable, so the map travels with the item
	 * when it is serialized; a null map is also allowed.
	 */
	public HashMap<String, String> topicMap;
	public String bannerUrl;
	public String parentBannerUrl;
	public boolean sourceDelete;
	public long ctime;
}
