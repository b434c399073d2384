/*
 * Carries one chat message between Android components as a Parcelable: writeToParcel flattens
 * seven fields and CREATOR rebuilds a new item from them, so adding a field means changing both in
 * step.
 */
package com.renvanex.swear.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatMsgItem implements  Parcelable{

	public String cid;
	public String headItem;
	public String nickName;
	public String userId;
	public long time;
	public String content;
	public int Msgtype;
	@Override
	public int describeContents() {
		// Zero declares that the parcel holds no file descriptors.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(cid);
		p.writeString(headItem);
		p.writeString(nickName);
		p.writeString(userId);
		p.writeLong(time);
		p.writeString(content);
		p.writeInt(Msgtype);
	}
	/**
	 * The framework looks up this static CREATOR field by name to unparcel items.
	 */
	public static final Parcelable.Creator<ChatMsgItem> CREATOR = new Creator<ChatMsgItem>() {
		
		@Override
		public ChatMsgItem[] newArray(int size) {
			return new ChatMsgItem[size];
		}
		
		@Override
		public ChatMsgItem createFromParcel(Parcel source) {
			// read in the same order as writeToParcel
			ChatMsgItem item=new ChatMsgItem();
			item.cid=source.readString();
			item.headItem=source.readString();
			item.nickName=source.readString();
			item.userId=source.readString();
			item.time=source.readLong();
			item.content=source.readString();
			item.Msgtype=source.readInt();
			return item;
		}
	};
}
