/*
 * Holds process-wide refresh flags that screens set and read to tell other screens to reload. It
 * also holds the display density in a static field and a Baidu LocationClient. onCreate stores the
 * density once, creates the location client and sets most flags to false. The other flags also
 * start false because that is the default value for a boolean.
 */
package com.renvanex.swear;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.baidu.location.LocationClient;

public class SwearApplication extends Application {
	private boolean isMyPageRefresh;
	private boolean isFriendsRefresh;
	private boolean isRefreshDetailsList;
	private boolean isRefreshDetailsProve;
	private boolean isRefreshFriendsList;
	private boolean isRefreshProveAdd;
	private boolean isRefreshActivityList;
	private boolean isRefreshGiftCount;
	private Context mContext = null;

	public boolean isRefreshGiftCount() {
		return isRefreshGiftCount;
	}
	
	public void setRefreshGiftCount(boolean isRefreshGiftCount) {
		this.isRefreshGiftCount = isRefreshGiftCount;
	}
	
	public boolean isRefreshProveAdd() {
		return isRefreshProveAdd;
	}

	public void setRefreshProveAdd(boolean isRefreshProveAdd) {
		this.isRefreshProveAdd = isRefreshProveAdd;
	}

	public boolean isRefreshProveDelete() {
		return isRefreshProveDelete;
	}

	public void setRefreshProveDelete(boolean isRefreshProveDelete) {
		this.isRefreshProveDelete = isRefreshProveDelete;
	}

	/**
	 * This field is declared among the methods. Like the other flags, it is false until a setter
	 * changes it.
	 */
	private boolean isRefreshProveDelete;

	public void setRefreshActivityList(boolean isRefreshActivityList) {
		this.isRefreshActivityList = isRefreshActivityList;
	}

	public boolean isRefreshActivityList() {
		return isRefreshActivityList;
	}

	/**
	 * Static, so code without an Application reference can read it. The value 0 means the density
	 * has not been read yet.
	 */
	public static float PIXEL_DENSITY = 0;
	private boolean isMsgListRefresh;
	public LocationClient mLocatClient;
	@Override
	public void onCreate() {
		super.onCreate();
		// The zero check means the density is stored only on the first onCreate in a process;
		// later calls keep the stored value.
		if(PIXEL_DENSITY == 0) {
			mContext = getApplicationContext();
			DisplayMetrics dm = new DisplayMetrics();
	    	float density = mContext.getResources().getDisplayMetrics().density;
	    	PIXEL_DENSITY = density;
		}
		// The client is built on the application context, so it is not tied to any activity's
		// lifetime.
		mLocatClient = new LocationClient(getApplicationContext());
		//在应用启动时，都重置为不刷新状态
		setMyPageRefresh(false);
		setFriendsRefresh(false);
		setRefreshDetailsList(false);
		setRefreshDetailsProve(false);
		setRefreshProveAdd(false);
		setRefreshProveDelete(false);
		// isRefreshFriendsList, isRefreshActivityList and isMsgListRefresh are not reset here;
		// they still start false as boolean fields.
		setRefreshGiftCount(false);
	}

	public boolean isMyPageRefresh() {
		return isMyPageRefresh;
	}

	public void setMyPageRefresh(boolean isMyPageRefresh) {
		this.isMyPageRefresh = isMyPageRefresh;
	}

	public boolean isFriendsRefresh() {
		return isFriendsRefresh;
	}

	public void setFriendsRefresh(boolean isFriendsRefresh) {
		this.isFriendsRefresh = isFriendsRefresh;
	}

	public boolean isRefreshDetailsList() {
		return isRefreshDetailsList;
	}

	public void setRefreshDetailsList(boolean isRefreshDetailsList) {
		this.isRefreshDetailsList = isRefreshDetailsList;
	}

	public boolean isRefreshDetailsProve() {
		return isRefreshDetailsProve;
	}

	public void setRefreshDetailsProve(boolean isRefreshDetailsProve) {
		this.isRefreshDetailsProve = isRefreshDetailsProve;
	}

	/**
	 * This getter and setter pair uses the name ...FriendsListProve but reads and writes the
	 * isRefreshFriendsList field.
	 */
	public boolean isRefreshFriendsListProve() {
		return isRefreshFriendsList;
	}

	public void setRefreshFriendsListProve(boolean isRefreshFriendsList) {
		this.isRefreshFriendsList = isRefreshFriendsList;
	}

	public boolean isMsgListRefresh() {
		return isMsgListRefresh;
	}

	public void setMsgListRefresh(boolean isMsgListRefresh) {
		this.isMsgListRefresh = isMsgListRefresh;
	}

	
}
