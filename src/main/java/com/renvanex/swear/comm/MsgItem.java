/*
 * Holds one message record, plus fields inherited from UserItem, and carries it between components
 * as a Parcelable. The row classes read msgType, msgStatus, isDelete and the text fields to build
 * what they show. writeToParcel and CREATOR move the fields in one fixed sequence, so the two
 * lists must be kept in step.
 */
package com.renvanex.swear.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class MsgItem extends UserItem implements Parcelable {
	
	public int count;
	/**
	 * Compared as a string code, e.g. "1", "5" or "12", by the row classes to choose the text.
	 */
	public String msgType;
	public String msgContent;
	public String msgContainsSdid; 
	public String msgContainsId;
	public String msgContainsImage; 
	public String msgContainsContent;
	public long   msgContainsTime;
	public String msgId;
	public String senderId;
	public String senderHead;
	public String senderNick;
	public String msgCommId;
	public String msgCommContent;
	public String giftDesc;
	public long msgTime;
	public String senderBanner;
	public String senderSex;
	public String selfContent;
	public String replyId;
	public String replyNick;
	public String replyImage;
	public String replyBanner;
	public String replySex;
	public String activityId;
	public long etime;
	public long ntime;
	public int flag;
	public int status;
	/**
	 * String status code; "0" makes the rows show the tips image.
	 */
	public String msgStatus;
	public int punchType;
	/**
	 * 1 and 2 make the rows show deleted-by-user or deleted-by-admin text in place of
	 * msgContainsContent.
	 */
	public int isDelete;
	public String msgContainsImage361;
	public String msgContainsImage360;
	public int readStatus;
	
	
	
	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A Parcel stores bare values without names, so this order must match createFromParcel read
	 * for read, including the int and long widths. Only the fields written here survive the round
	 * trip; others, such as count, giftDesc, selfContent and senderSex, come back with their Java
	 * defaults.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.avatarVersion);
		dest.writeString(this.dest);
		dest.writeLong(this.etime);
		dest.writeInt(this.flag);
		dest.writeString(this.headItem);
		dest.writeLong(this.lastTime);
		dest.writeString(this.msgCommContent);
		dest.writeString(this.msgCommId);
		dest.writeString(this.msgContainsContent);
		dest.writeString(this.msgContainsId);
		dest.writeString(this.msgContainsImage);
		dest.writeString(this.msgContainsSdid);
		dest.writeLong(this.msgContainsTime);
		dest.writeString(this.msgContent);
		dest.writeString(this.msgId);
		dest.writeString(this.msgStatus);
		dest.writeLong(this.msgTime);
		dest.writeString(this.msgType);
		dest.writeString(this.nickName);
		dest.writeLong(this.ntime);
		dest.writeString(this.relation);
		dest.writeString(this.senderHead);
		dest.writeString(this.senderId);
		dest.writeString(this.senderNick);
		dest.writeInt(this.status);
		dest.writeString(this.userId);
		dest.writeInt(this.isDelete);
		dest.writeString(this.replyId);
		dest.writeString(this.replyNick);
		dest.writeString(this.replyImage);
		dest.writeInt(this.punchType);
		dest.writeInt(this.readStatus);
	}
	
	/**
	 * Rebuilds an item by reading the values back in the exact order they were written; one
	 * missing or extra read shifts every later field.
	 */
	public static final Parcelable.Creator<MsgItem> CREATOR = new Parcelable.Creator<MsgItem>() {
		public MsgItem createFromParcel(Parcel in) {
			MsgItem item = new MsgItem();
        	item.avatarVersion = in.readInt();
        	item.dest = in.readString();
        	item.etime = in.readLong();
        	item.flag = in.readInt();
        	item.headItem = in.readString();
        	item.lastTime = in.readLong();
        	item.msgCommContent = in.readString();
        	item.msgCommId = in.readString();
        	item.msgContainsContent = in.readString();
        	item.msgContainsId = in.readString();
        	item.msgContainsImage = in.readString();
        	item.msgContainsSdid = in.readString();
        	item.msgContainsTime = in.readLong();
        	item.msgContent = in.readString();
        	item.msgId = in.readString();
        	item.msgStatus = in.readString();
        	item.msgTime = in.readLong();
        	item.msgType = in.readString();
        	item.nickName = in.readString();
        	item.ntime = in.readLong();
        	item.relation = in.readString();
        	item.senderHead = in.readString();
        	item.senderId = in.readString();
        	item.senderNick = in.readString();
        	item.status = in.readInt();
        	item.userId = in.readString();
        	item.isDelete = in.readInt();
        	item.replyId = in.readString();
        	item.replyNick = in.readString();
        	item.replyImage = in.readString();
        	item.punchType = in.readInt();
        	item.readStatus = in.readInt();
			return item;
		}

		// Gives the platform a typed array of the requested size for unparcelling lists of items.
		public MsgItem[] newArray(int size) {
			return new MsgItem[size];
		}
	};
}
