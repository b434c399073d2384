/*
 * Shows a paged, pull-to-refresh list of chat topics, lets the user open or delete one, and keeps
 * a stored unread-chat count up to date. Pulling down clears the cursor and reloads; pulling up
 * fetches the next page only while fewer rows are held than the server's total.
 * GetChatListAsynTask fills the shared mChatList, which the adapter is bound to, and then rebuilds
 * the view through initDataForList. The type field, set by each pull, tells the task whether to
 * replace or append rows. A broadcast receiver is live only between onResume and onPause and opens
 * a sender's profile when an image is clicked.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.MsgItem;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.function.MsgJson;
import com.renvanex.swear.group.BaseActivity;
import com.renvanex.swear.ui.ChatListAdapter;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListActivity extends BaseActivity {

	private ListView mActualView;
	private ChatListAdapter mAdapter;
	private ArrayList<MsgItem> mChatList;
	/**
	 * Holds only the rows added by the latest load-more; it is cleared before each load-more
	 * response is parsed.
	 */
	private ArrayList<MsgItem> mChatMoreList;
	private PullToRefreshListView mListView;
	private IntentFilter mIntentFilter;
	private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener2;

	private int page = 1;
	/**
	 * Set by each pull handler and read later in onPostExecute, so it reflects the most recent
	 * pull.
	 */
	private int type;
	private static final int PAGE_SIZE = 20;
	private CustomToast mToast;

	private static final int LIST_REFRESH_TYPE = 1;
	private static final int LIST_LOADMORE_TYPE = 2;

	/**
	 * Paging cursor sent to the server: the msgId of the last row of the previous page, or empty
	 * to start over.
	 */
	private String lastChatId;

	/**
	 * Server-reported total from the latest successful response, used to decide whether a pull-up
	 * fetches more.
	 */
	private int totalChat;

	private SwearApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.msg_list_layout);

		mApp = (SwearApplication) this.getApplication();

		mToast = new CustomToast(this);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.renvanex.swear.OperaAction");
		mIntentFilter.addAction("com.renvanex.swear.ClickImageAction");
		mIntentFilter.addAction("com.renvanex.swear.UpdateMsgChatTips");

		mListView = (PullToRefreshListView) this.findViewById(R.id.msg_list);

		mChatList = new ArrayList<MsgItem>();
		mChatMoreList = new ArrayList<MsgItem>();

		mRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Reload the list from the first page.
				type = LIST_REFRESH_TYPE;
				page = 1;
				// Clearing the cursor makes the request start from the newest chats instead of
				// continuing after the last page.
				lastChatId = "";
				mListView.setLastFootballView(
						getString(R.string.pull_to_load_more), PullToRefreshBase.Mode.BOTH, false);
				if (isNetWorkConnecting(ChatListActivity.this)) {
					new GetChatListAsynTask().execute(String.valueOf(PAGE_SIZE));
				} else {
					mToast.show(1,getString(R.string.network_is_not_connecting));
					mListView.onRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Load the next page if more chats are available.
				type = LIST_LOADMORE_TYPE;
				mListView.setRefreshing();
				// For example, with totalChat 45 and 40 rows held a request goes out; with 45 held
				// the footer switches to the last-page text.
				if (mChatList.size() < totalChat) {

					if (isNetWorkConnecting(ChatListActivity.this)) {
						new GetChatListAsynTask().execute(String.valueOf(PAGE_SIZE));
					} else {
						mToast.show(1,getString(R.string.network_is_not_connecting));
					}

				} else {
					mListView.setLastFootballView(
							getString(R.string.pull_to_refresh_last), PullToRefreshBase.Mode.BOTH,
							true);
				}
				// This ends the pull indicator at once; the task started above calls
				// onRefreshComplete again when it finishes.
				mListView.onRefreshComplete();
			}

		};
		mListView.setOnRefreshListener(mRefreshListener2);

		mActualView = mListView.getRefreshableView();

		mListView.setMode(PullToRefreshBase.Mode.BOTH);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition resolves through the list's own adapter, so the
				// pull-to-refresh header offset is handled here, unlike the long-click path.
				MsgItem item = (MsgItem) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(ChatListActivity.this, ChatMsgActivity.class);
				bundle.putString("nickname", item.senderNick);
				// The chat is opened with the sender of the topic as the receiver of new messages.
				bundle.putString("receiverId", item.senderId);
				bundle.putString("imgurl", item.senderHead);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		mActualView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The raw position is passed on; DeleteChatAsynTask subtracts one for the header.
				ChatListActivity.this.showOperaDialog(position);

				return true;
			}

		});
		
		// The app-wide flag is reset before the first load, so onResume only reloads when
		// something else sets it again later.
		mApp.setMsgListRefresh(false);
		mRefreshListener2.onPullDownToRefresh(mListView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// activity is in the foreground.
		registerReceiver(mReceiver, mIntentFilter);
		
		if(mApp.isMsgListRefresh()){
			mRefreshListener2.onPullDownToRefresh(mListView);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(mReceiver);
	}

	private void setEmptyView() {
		View emptyView = View.inflate(this, R.layout.msg_empty_view, null);
		TextView emptyText = (TextView) emptyView
				.findViewById(R.id.msg_empty_text);
		emptyText.setText(getString(R.string.chatlist_is_empty));
		mListView.setEmptyView(emptyView);
	}

	private void initDataForList(ArrayList<MsgItem> list) {

		// On an empty list the adapter is left in place, so an earlier adapter still bound to the
		// now-cleared mChatList is redrawn empty.
		if (list == null || list.size() == 0) {
			setEmptyView();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		} else {
			if (mActualView.getAdapter() == null) {
				// The adapter wraps mChatList itself, so later adds, clears and removals on that
				// list show after notifyDataSetChanged.
				mAdapter = new ChatListAdapter(ChatListActivity.this, mChatList);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}

		// Called on every path so the pull indicator never stays spinning after a response.
		mListView.onRefreshComplete();
	}

	private class GetChatListAsynTask extends AsyncTask<String, Void, String> {

		private ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(ChatListActivity.this,
					"Letter-getTopicList",
					Preferences.getSessionId(ChatListActivity.this), lastChatId,
					params[0]);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
			// The tips dialog is only shown when no toast dialog exists yet; onPostExecute
			// dismisses it if it is showing.
			if (toast == null) {
				tipsDialog(ChatListActivity.this,
						getString(R.string.getting_data), false);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (toast != null && toast.isShowing()) {
				toast.dismiss();
			}

			// The helper returns the string codes 102 and 103 for timeout and no connection, and
			// each is mapped to its own message here.
			if (result == null) {
				mListView.onRefreshComplete();
			} else if (result.equals(String.valueOf(102))
					&& mToast != null) {
				mToast.show(1,getString(R.string.network_is_timeout));
				mListView.onRefreshComplete();
			} else if (result
					.equals(String.valueOf(103))
					&& mToast != null) {
				mToast.show(1,getString(R.string.network_is_not_connecting));
				mListView.onRefreshComplete();
			} else {

				if (type == LIST_REFRESH_TYPE) {
					// The list is cleared before parsing, so a refresh that fails to parse or
					// returns a non-zero code leaves the list empty and shows the empty view.
					mChatList.clear();
				}
				if (type == LIST_LOADMORE_TYPE) {
					mChatMoreList.clear();
				}

				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					if (resultCode == 0) {
						int count = 0;
						// On a load-more, the count starts from the unread counts already held, so
						// the stored total covers all pages.
						if (type == LIST_LOADMORE_TYPE) {
							for (MsgItem held : mChatList) {
								count += held.count;
							}
						}
						JSONObject dataJson = resultJson.getJSONObject("data");
						totalChat = dataJson.optInt("total");

						JSONArray mRowsJson = dataJson.optJSONArray("rows");
						for (int i = 0; i < mRowsJson.length(); i++) {
							JSONObject mRowJson = mRowsJson.optJSONObject(i);
							MsgItem item = MsgJson.getChatFromJson(
									ChatListActivity.this, mRowJson);
							// On a load-more the sum also covers the rows already held. For
							// example, rows with counts 2, 0 and 3 store 5.
							count += item.count;
							if (i == mRowsJson.length() - 1) {
								// The last row's id becomes the cursor for the next pull-up; an
								// empty rows array leaves the cursor unchanged.
								lastChatId = item.msgId;
							}
							if (type == LIST_LOADMORE_TYPE) {
								mChatMoreList.add(item);
							}
							mChatList.add(item);
						}

						Preferences.setChatCount(ChatListActivity.this, count);
						
						// This activity also receives this broadcast, but its receiver only acts
						// on the image-click action.
						sendBroadcast(new Intent("com.renvanex.swear.UpdateMsgChatTips"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				initDataForList(mChatList);
			}

		}
	}

	private class DeleteChatAsynTask extends
			AsyncTask<Integer, Void, String> {

		int position;

		@Override
		protected String doInBackground(Integer... params) {
			// The list view position includes the pull-to-refresh header
			position = params[0] - 1;
			MsgItem mItem = (MsgItem) mAdapter.getItem(params[0] - 1);
			String id = mItem.msgId;
			String uid = mItem.senderId;
			ConnectionHelper conn = ConnectionHelper.getInstance();
			// The request sends the sender id and the topic id of the chosen row.
			String result = conn.httpRequest(ChatListActivity.this,
					"Letter-delTopic",
					Preferences.getSessionId(ChatListActivity.this), uid, id);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null response ends the task with no message and leaves the list unchanged.
			if (result == null) {
				return;
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					Utils.showCustomToast(ChatListActivity.this, getString(R.string.delete_succ));
					mChatList.remove(position);
					mAdapter.notifyDataSetChanged();
				} else {
					// On failure the server's data field is shown as the error text.
					String data = resultJson.optString("data");
					Utils.showCustomToast(ChatListActivity.this, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	private void showOperaDialog(final int position) {
		AlertDialog dialog = new AlertDialog.Builder(ChatListActivity.this)
				.setItems(R.array.delete_message_opera,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the first option of the dialog's item array deletes; any
								// other choice does nothing and leaves the dialog to close on its
								// own.
								switch (which) {
								case 0:

									if (ChatListActivity.this
											.isNetWorkConnecting(ChatListActivity.this)) {
										new DeleteChatAsynTask()
												.execute(position);
									} else {

										Utils.showNoNetWorkTips(ChatListActivity.this);
									}

									dialog.dismiss();

									break;
								default:
									break;
								}
							}

						}).create();
		dialog.show();
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The item comes from the msg_item parcelable extra and stays null when the intent
			// carries no extras.
			Bundle bundle = intent.getExtras();
			MsgItem item = null;
			if (bundle != null) {
				item = (MsgItem) bundle.getParcelable("msg_item");
			}

			// Only the image-click action is handled; the other two registered actions reach this
			// method but fall through.
			if (intent.getAction().equals("com.renvanex.swear.ClickImageAction")) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				i.setClass(ChatListActivity.this, FriendInfoActivity.class);
				// The sender's profile fields from the clicked item are copied one by one into the
				// extras for FriendInfoActivity.
				b.putString("sdid", item.senderId);
				b.putString("head_image",item.senderHead);
				b.putString("nick_name", item.senderNick);
				b.putBoolean("lizhi", item.isLizhi);
				b.putBoolean("tuzheng", item.isTuzheng);
				b.putBoolean("jiandu", item.isJiandu);
				b.putString("sex", item.senderSex);
				b.putString("banner", item.senderBanner);
				i.putExtras(b);
				startActivity(i);
			}
		}

	};

}
