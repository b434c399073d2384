package com.renvanex.swear;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.group.MainGroupActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SwearService extends Service {
	
	/**
	 * One thread runs all three polling tasks, so they never overlap. The count field is only
	 * touched from that thread.
	 */
	private ScheduledExecutorService mExecutorService;
	private int count;
	private Context context;
	
	NotificationManager manager;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		MobclickAgent.onError(this);
		context = this;
		mExecutorService = Executors.newScheduledThreadPool(1);
		Preferences.clearMsgData(this);
	}
	
	@Override
	public void onDestroy() {
		// shutdownNow cancels the repeating tasks. Otherwise the pool thread keeps polling after
		// the service is gone.
		mExecutorService.shutdownNow();
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// An initial delay of 0 makes the first poll run at once. Counts and letters repeat every
		// 60 s, the long-login check every day.
		mExecutorService.scheduleAtFixedRate(new GetCountRunnable(), 0, 60, TimeUnit.SECONDS);
		mExecutorService.scheduleAtFixedRate(new GetLetterRunnable(), 0, 60, TimeUnit.SECONDS);
		mExecutorService.scheduleAtFixedRate(new GetLongLoginRunnable(), 0, 1, TimeUnit.DAYS);
		
	}
	
	private class GetLongLoginRunnable implements Runnable {
		@Override
		public void run() {
			// The long-login notice is only posted while another app is in front. Bringing this
			// app to the front cancels notice 10012 on the next run.
			if(!isTopActivity()) {
				ConnectionHelper conn = ConnectionHelper.getInstance();
				String result = conn.httpRequest(SwearService.this, "User-isLossUser", Preferences.getSessionId(SwearService.this));
				// A null result, "102" or "network_error" is treated as no answer, and the run
				// ends without changes.
				if(result == null || result.equals(String.valueOf(102)) || result.equals("network_error")) {
					return ;
				}
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
					int jsonCode = jsonObject.getInt("code");
					if(jsonCode == 0) {
						String message = jsonObject.getString("data");
						String title = context.getString(R.string.app_name);
						// Empty data posts nothing.
						if(message != null && !message.equals("")) {
							addNotificaction(10012, title, message);
						}
					}
				} catch (Exception e) {}
			} else {
				delNotification(10012);
			}
		}
	}
	
	
	private class GetLetterRunnable implements Runnable {
		@Override
		public void run() {
			boolean isReminderChat = Preferences.getChatReminder(SwearService.this);
			if(isReminderChat) {
				ConnectionHelper conn = ConnectionHelper.getInstance();
				String result = conn.httpRequest(SwearService.this, "Letter-remind", Preferences.getSessionId(SwearService.this));
				if(result == null || result.equals(String.valueOf(102)) || result.equals("network_error")) {
					return ;
				}
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
					int jsonCode = jsonObject.getInt("code");
					if(jsonCode == 0) {
						// If "data" is missing, the loop throws, and the catch below ends the run
						// silently.
						JSONArray jsonArray = jsonObject.optJSONArray("data");
						int count = 0;
						String usid;
						// Every entry not equal to CommParam.chatUsid counts, duplicates included.
						// For ["a","b","a"] with chatUsid "b", count is 2.
						for (int i = 0; i < jsonArray.length(); i++) {
							usid = jsonArray.optString(i);
							if (usid.equals(CommParam.chatUsid)) {
							} else {
								count++;
							}
						}
						if(count > 0) {
							String message = String.format(context.getString(R.string.msg_from_chat), count);
							String title = context.getString(R.string.app_name);
							addNotificaction(10011, title, message);
						}
						
					}
				} catch (Exception e) {}
			}
		}
	}
	/** 获取未读消息数    */
	private class GetCountRunnable implements Runnable {
		@Override
		public void run() {
			JSONObject jsonObject = null;
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(SwearService.this, "Msg-getRemindCount", Preferences.getSessionId(SwearService.this),"1.6");
			if(result == null || result.equals(String.valueOf(102)) || result.equals("network_error")) {
				return ;
			}
			
			try {
				jsonObject = new JSONObject(result);
				int jsonCode = jsonObject.getInt("code");
				if(jsonCode == 0) {
					
					JSONArray jsonArray = jsonObject.optJSONArray("data");
					JSONObject typeJSON;
					int type;
					int endCount = 0;
					int inviteCount = 0;
					int countEach = 0;
					int recommCount = 0; //3 7
					int attention = 0;	//4
					int pointCount = 0; //8
					int systemCount = 0; //9 10 12
					int chatCount = 0;  //999
					// This is a field, reset each run; it ends as the sum over all entries.
					count = 0;
					// Types 1,2 go to invite, 3,7 to recomm, 4 to attention, 5,6 to end, 8 to
					// point, 9,10,12 to system and 999 to chat. Unlisted types only add to count.
					// For {1:2, 999:3, 11:1}, invite is 2, chat is 3 and count is 6.
					for (int i = 0; i < jsonArray.length(); i++) {
						typeJSON = jsonArray.optJSONObject(i);
						type = typeJSON.optInt("type");
						countEach = typeJSON.optInt("count");
						if(type == 1 || type ==2) {
							inviteCount = inviteCount + countEach;
						}
						if(type == 3 ||type == 7) {
							recommCount = recommCount +countEach;
						}
						if(type == 4) {
							attention = attention +countEach;
						}
						if(type == 5 || type == 6) {
							endCount = endCount + countEach;
						}
						if(type == 8) {
							pointCount = pointCount + countEach;
						}
						if(type == 9 || type == 10 || type ==12) {
							systemCount = systemCount + countEach;
						}
						if(type == 999) {
							chatCount = chatCount + countEach;
						}
						count += countEach;
					}
					
					boolean  isReminderChat = Preferences.getChatReminder(SwearService.this);
					int localChatCount_ = Preferences.getChatCount(SwearService.this);
					// With a zero total nothing is stored or broadcast, so the stored counts keep
					// their previous values.
					if (count > 0  ) { 
						if(!isReminderChat&&chatCount==count) { //屏蔽聊天，且未读消息是聊天的
							return;
						} else { //不屏蔽聊天 ，或者屏蔽聊天 ，未读消息全非聊天的
							  boolean isReminderEnd = Preferences.getEndReminder(SwearService.this);
							  boolean isReminderControl = Preferences.getControlReminder(SwearService.this);
							  boolean isReminderRecomm = Preferences.getRecommReminder(SwearService.this);
							  boolean isReminderAttention = Preferences.getAddFriendsReminder(SwearService.this);
							  boolean isReminderPresent = Preferences.getPresentReminder(SwearService.this);
							  boolean isReminderSystem = Preferences.getSystemReminder(SwearService.this);
							  int localEndCount_ = Preferences.getEndMsgCount(SwearService.this);
							  int localRecommCount_ = Preferences.getRecommMsgCount(SwearService.this);
							  int localAttenCount_ = Preferences.getAttenMsgCount(SwearService.this);
							  int localInviteCount_ = Preferences.getInviteMsgCount(SwearService.this);
							  int localPointCount_ = Preferences.getPresentMsgCount(SwearService.this);
							  int localSystemCount_ = Preferences.getSystemMsgCount(SwearService.this);
							// The notification logic runs only when the total or the chat count
							// differs from what is stored.
							if(count != Preferences.getMessageCount(SwearService.this) || chatCount!=localChatCount_) { 
								Intent intent = new Intent("com.renvanex.swear.NewMessageAction");
								Bundle bundle = new Bundle();
								bundle.putInt("end_count", endCount);
								bundle.putInt("invite_count", inviteCount);
								bundle.putInt("recomm_count", recommCount);
								bundle.putInt("attention", attention);
								bundle.putInt("present", localPointCount_);
								bundle.putInt("system", localSystemCount_);
								bundle.putInt("chat", localChatCount_);
								intent.putExtras(bundle);
								Preferences.setChatCount(SwearService.this, chatCount);
								// && binds tighter than ||, so each pair reads "this category
								// changed and its reminder is on".
								if( inviteCount != localInviteCount_&&isReminderControl || endCount != localEndCount_&&isReminderEnd || recommCount != localRecommCount_&&isReminderRecomm || 
										attention != localAttenCount_&&isReminderAttention||
										pointCount != localPointCount_&&isReminderPresent ||
										systemCount != localSystemCount_&&isReminderSystem) {

									// Category counts are only stored inside this branch. Changes
									// in categories whose reminder is off leave the stored values
									// untouched.
									Preferences.setEndMsgCount(SwearService.this, endCount);
									Preferences.setAttenMsgCount(SwearService.this, attention);
									Preferences.setRecommMsgCount(SwearService.this, recommCount);
									Preferences.setInviteMsgCount(SwearService.this, inviteCount);
									Preferences.setEndMsgCount(SwearService.this, endCount);

									Preferences.setPresentMsgCount(SwearService.this, pointCount);
									Preferences.setSystemMsgCount(SwearService.this, systemCount);
									String message = context.getString(R.string.msg_from_swear);
									String title = context.getString(R.string.app_name);
									// The stored total is still the previous one here, because
									// setMessageCount runs after it. Moving that call up would
									// suppress this notification.
									if(count!=Preferences.getMessageCount(SwearService.this)) {
									addNotificaction(10010, title, message);
									}
								}
							}
							// The non-chat count is total minus chat, e.g. 6 - 3 = 3.
							Preferences.setMessageElseCount(SwearService.this, count-chatCount);
							Preferences.setMessageCount(SwearService.this, count);
							// Both broadcasts go out on every nonzero run that gets this far, even
							// when nothing changed.
							sendBroadcast(new Intent("com.renvanex.swear.UpdateMsgTips"));
							sendBroadcast(new Intent("com.renvanex.swear.UpdateMsgChatTips"));
						}
					}
				} else if(jsonCode == 4003) {
					applyForNewSdid();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 重新申请sid    */
	private void applyForNewSdid() {
		// Email plus password is preferred over the auto key. With all of them empty, nothing is
		// sent.
		String email = Preferences.getEmail(this);
		String pass = Preferences.getPass(this);
		String usid = Preferences.getAutoKey(this);
		if(!email.equals("") && !pass.equals("")) {
			new LoginAsynTask("User-login").execute(new String[]{email,pass});
		} else if(!usid.equals("")) {
			new LoginAsynTask("User-autoLogin").execute(new String[]{usid});
		}
	}
	private class LoginAsynTask extends AsyncTask<String, Void, String> {
		private ConnectionHelper conn;
		String method;
		public LoginAsynTask(String method) {
			this.method = method;
			conn = ConnectionHelper.getInstance();
		}
		@Override
		protected String doInBackground(String... params) {
			// The session id is passed as empty. The params are the login credentials.
			String result = conn.httpRequest(SwearService.this, method, "", params);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null) {
				if(result.equals("network_error")) 
					return;
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					int jsonCode = jsonObject.getInt("code");
					if(jsonCode == 0) {
						JSONObject dataJson = jsonObject.getJSONObject("data");
						String nickName = dataJson.optString("nickname","");
						// ssid is read before anything is saved, so a missing ssid throws and
						// leaves the stored user info and session unchanged.
						String ssid = dataJson.getString("ssid");
						String imageUrl = dataJson.optString("avatar_50","");
						String sex = dataJson.optString("sex","");
						Preferences.saveUserInfo(SwearService.this, nickName, sex, imageUrl);
						Preferences.saveSessionId(SwearService.this, ssid);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	public void delNotification(int id) {
		if(manager==null) {
			manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
		manager.cancel(id);
	}
	/**
	 * iniId doubles as the notification id, so each kind replaces its own earlier notification.
	 */
	public void addNotificaction(int iniId,String pTtitle,String pContent) {
		 
		if(manager==null) {
			manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
			Notification notification = new Notification();
			notification.icon = R.drawable.notifier_icon;
			// defaults is assigned here and then extended with |=. Sound and vibrate are added
			// only when their preferences are on.
			notification.defaults = Notification.DEFAULT_LIGHTS; 
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if(Preferences.isSoundOn(SwearService.this)) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if(Preferences.isShockOn(SwearService.this)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			notification.when = System.currentTimeMillis();
			notification.tickerText = pContent;
			
			Intent intent = new Intent();
			Bundle b = new Bundle();
			switch(iniId) {
				case 10010 : {	//官方消息与提醒页面	
					// LoginActivity is opened only when email, password and auto key are all
					// empty.
					if(Preferences.getEmail(SwearService.this).equals("") && Preferences.getPass(SwearService.this).equals("")){
						if(Preferences.getAutoKey(SwearService.this).equals("")){
							intent.setClass(SwearService.this, LoginActivity.class);
						}else{
							b.putBoolean("isMsg", true);
							intent.setClass(SwearService.this, MsgGroupActivity.class);
						}
					}else{
						b.putBoolean("isMsg", true);
						intent.setClass(SwearService.this, MsgGroupActivity.class);
					}
					break;	
				} 
				case 10011 : {	//聊天消息页面
					if(Preferences.getEmail(SwearService.this).equals("") && Preferences.getPass(SwearService.this).equals("")){
						if(Preferences.getAutoKey(SwearService.this).equals("")){
							intent.setClass(SwearService.this, LoginActivity.class);
						}else{
							b.putBoolean("isMsg", false);
							intent.setClass(SwearService.this, MsgGroupActivity.class);
						}
					}else{
						b.putBoolean("isMsg", false);
						intent.setClass(SwearService.this, MsgGroupActivity.class);
					}
					break;	
				}
				case 10012 : {	//长时间未登录
					if(Preferences.getEmail(SwearService.this).equals("") && Preferences.getPass(SwearService.this).equals("")){
						if(Preferences.getAutoKey(SwearService.this).equals("")){
							intent.setClass(SwearService.this, LoginActivity.class);
						}else{
							intent.setClass(SwearService.this, MyPageActivity.class);
						}
					}else{
						intent.setClass(SwearService.this, MainGroupActivity.class);
					}
					break;	
				} 
			}
			// Every notification intent carries "from" = "n".
			b.putString("from", "n");
			intent.putExtras(b);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Intents that differ only in extras share one PendingIntent under request code 0.
			// FLAG_UPDATE_CURRENT makes the latest extras apply to all of them.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
			notification.setLatestEventInfo(this,pTtitle,pContent,pendingIntent);
			manager.notify(iniId,notification);

	}
	/**
	 * Returns true when the frontmost task's top activity belongs to this package.
	 */
	private boolean isTopActivity() {  
	    String packageName = getPackageName();  
	    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);  
	    if (tasksInfo.size() > 0) {  
	        if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {  
	            return true;  
	        }  
	    }  
	    return false;  
	} 
	
}
