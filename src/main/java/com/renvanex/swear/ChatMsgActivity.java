/*
 * Shows a one-to-one conversation with the user whose receiverId, nickname and avatar URL arrive
 * as intent extras, and loads, polls and sends messages through ConnectionHelper requests.
 * GetTalkAsynTask fills mArrayList ten rows per request, keyed by firsetChatId, and inserts each
 * later page at the front. GetTalkNewAsynTask is started from a Timer and appends rows fetched
 * after lastChatId. SendAsynTask posts the typed text and appends what the server returns. All
 * three share mArrayList, the two id cursors and one ChatAdapter, which is built on the first
 * result that needs it.
 */
package com.renvanex.swear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.renvanex.swear.comm.ChatMsgItem;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.ChatAdapter;
import com.renvanex.swear.ui.ExpressGridAdapter;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgActivity extends AbstractActivity {

	private ListView mActualView;

	private EditText mContentEdit;

	private ChatAdapter mAdapter;

	/**
	 * Oldest message first: initial and polled rows are appended, and older pages are inserted at
	 * index 0 onward.
	 */
	private ArrayList<ChatMsgItem> mArrayList;

	private String otherImgURL;

	/**
	 * Server-reported message count for the conversation; pull-down stops fetching once mArrayList
	 * reaches it.
	 */
	private int total;

	private Button sendBtn;

	private ImageView expressBtn;

	/**
	 * Cursors sent to the server: lastChatId is the newest letter_id known and keys polling and
	 * sending, while firsetChatId is the oldest shown and keys paging. "0" in firsetChatId marks
	 * the first load.
	 */
	private String lastChatId = "0";
	private String firsetChatId = "0";
	private final static int PAGE_SIZE = 10;
	private PullToRefreshListView mPullRefreshListView;
	private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener2;
	private String nickName;
	private String receiverId;
	private InputMethodManager inputMethodManager;
	private IntentFilter mIntentFilter;

	// 拿到当前的聊天id是否刷新msg界面
	private SwearApplication mApp;

	/**
	 * Set in GetTalkNewAsynTask's background step and cleared in its onPostExecute, so a timer
	 * tick that comes in between does not start a second poll.
	 */
	private boolean lock;
	/**
	 * task is only a source for getCopy; task1 is the task actually scheduled on time. It is
	 * replaced after each send because a cancelled TimerTask cannot be scheduled again.
	 */
	private MyTask task;
	private MyTask task1;
	private Timer time;

	private GridView mGridView;
	// 表情ID
	private static final int[] express = { R.drawable.face0, R.drawable.face1,
			R.drawable.face2, R.drawable.face3, R.drawable.face4,
			R.drawable.face5, R.drawable.face6, R.drawable.face7,
			R.drawable.face8, R.drawable.face9, R.drawable.face10,
			R.drawable.face11, R.drawable.face12, R.drawable.face13,
			R.drawable.face14, R.drawable.face15, R.drawable.face16,
			R.drawable.face17, R.drawable.face18, R.drawable.face19,
			R.drawable.face20, R.drawable.face21, R.drawable.face22,
			R.drawable.face23, R.drawable.face24, R.drawable.face25,
			R.drawable.face26, R.drawable.face27 };

	/**
	 * Shared by the back button, the send button, the emoji toggle and the text box.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			case R.id.top_left_btn:
				sendBroadcast(new Intent("com.renvanex.swear.UpdateMsgChatTips"));
				mApp.setMsgListRefresh(true);
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case R.id.btn_send:
				String content = mContentEdit.getText().toString();
				// An empty box shows a toast and sends nothing.
				if (content != null && content.equals("")) {
					Utils.showCustomToast(ChatMsgActivity.this,
							getString(R.string.chat_is_empty));
					return;
				}

				try {
					// The length limit is counted in GBK bytes, where ASCII takes one byte and a
					// Chinese character two. 600 bytes therefore allows 600 Latin letters or 300
					// Chinese characters. If the encoding is missing, the check is skipped and the
					// text is sent.
					if (content.getBytes("GBK").length > 600) {
						Utils.showCustomToast(ChatMsgActivity.this,
								getString(R.string.chat_is_full));
						break;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				sendMsg(content);
				break;
			case R.id.express_image:
				// Hides the keyboard before toggling the grid, so the emoji panel and the soft
				// input are not both open.
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				if (mGridView.getVisibility() == View.VISIBLE) {
					mGridView.setVisibility(View.GONE);
				} else if (mGridView.getVisibility() == View.GONE) {
					mGridView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.et_content:
				if (mGridView.getVisibility() == View.VISIBLE) {
					mGridView.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		// 开启定时器
		time = new Timer();
		task = new ChatMsgActivity.MyTask();
		task1 = new ChatMsgActivity.MyTask();
		// Starts polling one minute after creation and repeats every minute. task is never
		// scheduled and serves only for copying.
		time.schedule(task1, 60000, 60000);

		mApp = (SwearApplication) getApplication();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat_list_layout;
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected Drawable getRightDrawable() {
		return null;
	}

	@Override
	protected boolean isHideLeftImage() {
		return false;
	}

	@Override
	protected boolean isHideRightImage() {
		return false;
	}

	@Override
	protected void initMainLayout() {

		expressBtn = (ImageView) findViewById(R.id.express_image);
		sendBtn = (Button) findViewById(R.id.btn_send);
		mContentEdit = (EditText) findViewById(R.id.et_content);

		mLeftBtn.setOnClickListener(mClickListener);
		expressBtn.setOnClickListener(mClickListener);
		sendBtn.setOnClickListener(mClickListener);
		mContentEdit.setOnClickListener(mClickListener);
		inputMethodManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mArrayList = new ArrayList<ChatMsgItem>();
		lastChatId = "0";
		firsetChatId = "0";
		// Starts the first page load with firsetChatId "0", which makes onPostExecute append rows
		// and jump to the bottom.
		new GetTalkAsynTask().execute();

		mIntentFilter = new IntentFilter();
		// Only the avatar-click action is listened for. The receiver is registered in onResume.
		mIntentFilter.addAction("com.renvanex.swear.ClickImageAction");

		mGridView = (GridView) findViewById(R.id.express_grid);
		mGridView.setAdapter(new ExpressGridAdapter(this, express));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The bracketed name from R.array.express_content at the same index as the
				// drawable becomes the text stored in the message. Utils.getDrawable turns it into
				// the picture shown in the box.
				String innerStr = "["
						+ getResources().getStringArray(R.array.express_content)[pos]
						+ "]";
				SpannableString spannableString = new SpannableString(innerStr);
				// 根据用户选择的图标显示表情.
				Drawable drawable = Utils.getDrawable(ChatMsgActivity.this,
						innerStr);
				ImageSpan span = new ImageSpan(drawable);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicWidth());
				// The span end is chosen by position instead of innerStr.length(). Positions 5, 8,
				// 10, 13, 24 and 26 cover the first 3 characters, position 16 covers 5, and every
				// other position covers 4.
				if (pos == 8 || pos == 5 || pos == 10 || pos == 13
						|| pos == 24 || pos == 26) {
					spannableString.setSpan(span, 0, 3,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (pos == 16) {
					spannableString.setSpan(span, 0, 5,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					spannableString.setSpan(span, 0, 4,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				int selectionStart = mContentEdit.getSelectionStart();
				mContentEdit.getText().insert(selectionStart, spannableString);
			}
		});

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.talk_list);

		mRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			/**
			 * 下拉刷新
			 */
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				// The oldest loaded message becomes the cursor for the next older page.
				if (mArrayList != null && mArrayList.size() > 0) {
					firsetChatId = mArrayList.get(0).cid;
				}

				// When everything is loaded, the header shows "no more content" and the refresh
				// ends without a request. Example: total 23 with 23 items loaded stops here, while
				// 20 items loaded fetches again.
				if (mArrayList != null && mArrayList.size() == total) {
					mPullRefreshListView.setLastHeaderView(
							getString(R.string.no_more_content),
							PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH, true);
					mPullRefreshListView.onRefreshComplete();

				} else {
					new GetTalkAsynTask().execute();
				}

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		};

		mPullRefreshListView.setOnRefreshListener(mRefreshListener2);
		// Add an end-of-list listener
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Pull-up does nothing, so reaching the last item has no effect.
						mRefreshListener2.onPullUpToRefresh(mPullRefreshListView);
					}
				});
		mActualView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

	}

	@Override
	protected String getTitleName() {

		// receiverId, nickName and otherImgURL stay null when the extras are absent.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle mBundle = intent.getExtras();
			if (mBundle != null) {
				nickName = mBundle.getString("nickname");
				receiverId = mBundle.getString("receiverId");
				otherImgURL = mBundle.getString("imgurl");
			}
		}
		// 当前的聊天id
		CommParam.chatUsid = receiverId;

		return nickName;
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}

	/**
	 * Fetches one page of PAGE_SIZE rows for receiverId, using firsetChatId as the paging key.
	 */
	private class GetTalkAsynTask extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(ChatMsgActivity.this,
					"Letter-getTalkList",
					Preferences.getSessionId(ChatMsgActivity.this), receiverId,
					firsetChatId, String.valueOf(PAGE_SIZE));
			return result;
		}

		@Override
		protected void onPreExecute() {
			conn = ConnectionHelper.getInstance();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null result becomes "", which JSONObject rejects. The catch block then skips
				// straight to completing the refresh.
				JSONObject resultJson = new JSONObject(result == null ? "" : result);
				int resultCode = resultJson.optInt("code");
				int position = 0;
				if (resultCode == 0) {
					sendBroadcast(new Intent(
							"com.renvanex.swear.UpdateMsgChatTips"));
					JSONObject dataObject = resultJson.optJSONObject("data");
					JSONArray rowsArray = dataObject.optJSONArray("rows");
					// total is refreshed on every page, so the pull-down check uses the latest
					// count.
					total = dataObject.optInt("total");
					JSONObject json;
					for (int i = 0; i < rowsArray.length(); i++) {
						json = rowsArray.getJSONObject(i);

						// Only on the first load does the last row of the page set lastChatId,
						// which then feeds polling and sending.
						if (firsetChatId.equals("0")
								&& i == rowsArray.length() - 1) {
							lastChatId = json.optString("letter_id");
						}

						ChatMsgItem item = new ChatMsgItem();
						item.content = json.optString("content");
						item.cid = json.optString("letter_id");
						item.userId = json.optString("sender");

						// Rows whose sender equals receiverId are drawn as the other user's
						// (Msgtype 0, their avatar). All other rows use Msgtype 1 and the stored
						// head image.
						if (item.userId.equals(receiverId)) {
							item.Msgtype = 0;
							item.headItem = otherImgURL;
						} else {
							item.Msgtype = 1;
							item.headItem = Preferences
									.getHeadImageUrl(ChatMsgActivity.this);
						}

						item.time = json.optLong("send_time");
						if (firsetChatId.equals("0")) {
							mArrayList.add(item);
						} else {

							// Older rows are inserted at 0, 1, 2… in the order they arrive, so
							// their order is kept and they sit above the existing messages.
							// Example: ten rows go into indexes 0–9 and position ends at 10.
							if (position >= 0)
								mArrayList.add(position, item);
							position++;
						}
					}

					// The adapter wraps mArrayList itself, so later tasks only need
					// notifyDataSetChanged.
					if (mActualView.getAdapter() == null) {

						mAdapter = new ChatAdapter(ChatMsgActivity.this,
								mArrayList);
						mActualView.setAdapter(mAdapter);

					} else {
						mAdapter.notifyDataSetChanged();
					}

				}

				if (firsetChatId.equals("0")) {
					mActualView.setSelection(mActualView.getCount() - 1);
				} else {
					// Selecting the old first message, now at index position, keeps the view where
					// it was instead of jumping to the top.
					mActualView.setSelection(position);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			mPullRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Polls for rows after lastChatId and appends them to the end of the list.
	 */
	private class GetTalkNewAsynTask extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			lock = true;
			String result = conn.httpRequest(ChatMsgActivity.this,
					"Letter-getTalkNew",
					Preferences.getSessionId(ChatMsgActivity.this), receiverId,
					lastChatId);
			return result;
		}

		@Override
		protected void onPreExecute() {
			conn = ConnectionHelper.getInstance();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			lock = false;
			if (result != null) {
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");

					if (resultCode == 0) {
						JSONArray rowsArray = resultJson.optJSONArray("data");

						// An empty reply leaves the list and the scroll position alone.
						if (rowsArray == null || rowsArray.length() == 0) {
							lock = false;
							mPullRefreshListView.onRefreshComplete();
							return;
						}
						JSONObject json;
						for (int i = 0; i < rowsArray.length(); i++) {
							json = rowsArray.getJSONObject(i);

							// The last row returned becomes the new lastChatId, so the next poll
							// asks only for later messages.
							if (i == rowsArray.length() - 1) {
								lastChatId = json.optString("letter_id");
							}

							ChatMsgItem item = new ChatMsgItem();
							item.cid = json.optString("letter_id");
							item.content = json.optString("content");
							item.userId = json.optString("sender");

							if (item.userId.equals(receiverId)) {
								item.Msgtype = 0;
								item.headItem = otherImgURL;
							} else {
								item.Msgtype = 1;
								item.headItem = Preferences
										.getHeadImageUrl(ChatMsgActivity.this);
							}

							item.time = json.optLong("send_time");
							mArrayList.add(item);
						}

						if (mActualView.getAdapter() == null) {
							mAdapter = new ChatAdapter(ChatMsgActivity.this,
									mArrayList);
							mActualView.setAdapter(mAdapter);

						} else {
							mAdapter.notifyDataSetChanged();
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				lock = false;
				mPullRefreshListView.onRefreshComplete();
				// After each poll that returns a result, the list scrolls to the newest message.
				mActualView.setSelection(mActualView.getCount() - 1);
			}
		}
	}

	/**
	 * Sends params receiverId, text and "1" (the order given in sendMsg), then appends the
	 * server's rows or a local copy of the sent text.
	 */
	private class SendAsynTask extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;
		String uid;
		String content;

		@Override
		protected String doInBackground(String... params) {

			String result;

			uid = params[0];
			content = params[1];

			// Stops polling during the send. onPostExecute schedules a fresh copy.
			task1.cancel();

			// lastChatId is added as a final argument only when it is non-empty.
			if (lastChatId != null && !lastChatId.equals("")) {
				result = conn.httpRequest(ChatMsgActivity.this,
						"Letter-sendOut",
						Preferences.getSessionId(ChatMsgActivity.this),
						params[0], params[1], params[2], lastChatId);
			} else {
				result = conn.httpRequest(ChatMsgActivity.this,
						"Letter-sendOut",
						Preferences.getSessionId(ChatMsgActivity.this),
						params[0], params[1], params[2]);
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			conn = ConnectionHelper.getInstance();
			tipsDialog(ChatMsgActivity.this, getString(R.string.sending), false);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Closes the "sending" dialog that onPreExecute opened through tipsDialog.
				if (toast != null && toast.isShowing()) {
					toast.dismiss();
				}
				JSONObject resultJson = new JSONObject(result == null ? "" : result);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					JSONObject dataJson = resultJson.getJSONObject("data");
					// talk_id replaces lastChatId, so later polls continue from the reply.
					lastChatId = dataJson.optString("talk_id");
					JSONArray talkarray = dataJson.getJSONArray("talk_new");

					JSONObject json;
					for (int i = 0; i < talkarray.length(); i++) {
						json = talkarray.getJSONObject(i);
						ChatMsgItem item = new ChatMsgItem();
						item.cid = json.optString("letter_id");
						item.content = json.optString("content");
						item.userId = json.optString("sender");

						if (item.userId.equals(receiverId)) {
							item.Msgtype = 0;
							item.headItem = otherImgURL;
						} else {
							item.Msgtype = 1;
							item.headItem = Preferences
									.getHeadImageUrl(ChatMsgActivity.this);
						}

						item.time = json.optLong("send_time");
						mArrayList.add(item);
					}

					// With no rows returned, the sent text is shown as the user's own message,
					// using resultJson's top-level time and talk_id as its id.
					if (talkarray.length() == 0) {
						ChatMsgItem item = new ChatMsgItem();
						item.content = content;
						item.userId = Preferences.getSdid(ChatMsgActivity.this);
						item.time = resultJson.optLong("time");
						item.Msgtype = 1;
						item.headItem = Preferences
								.getHeadImageUrl(ChatMsgActivity.this);
						item.cid = dataJson.optString("talk_id");
						mArrayList.add(item);
					}
					mContentEdit.setText("");
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					if (mGridView.getVisibility() == View.VISIBLE) {
						mGridView.setVisibility(View.GONE);
					}
					if (mActualView.getAdapter() == null) {
						mAdapter = new ChatAdapter(ChatMsgActivity.this,
								mArrayList);
						mActualView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
				} else if (resultCode == 101001) {
					// For this code, the server's data string is shown to the user as is.
					Utils.showToast(ChatMsgActivity.this,
							resultJson.getString("data"));
				} else {

					// On other codes, the typed text is put back in the box through
					// Utils.stringFilter so it can be sent again.
					mContentEdit.setText(content);
					mContentEdit.setText(Utils.stringFilter(
							ChatMsgActivity.this, content));
					Utils.showToast(ChatMsgActivity.this,
							getString(R.string.data_sending_fail));
				}

			} catch (JSONException e) {
				e.printStackTrace();
				mContentEdit.setText(Utils.stringFilter(ChatMsgActivity.this,
						content));
				Utils.showToast(ChatMsgActivity.this,
						getString(R.string.data_sending_fail));
			}

			// A new clone is needed because Timer refuses a task that was already scheduled or
			// cancelled. After a send, polling restarts every 30 seconds instead of every 60.
			if (time != null && task != null) {
				task1 = task.getCopy();
				time.schedule(task1, 30000L, 30000L);
			}
			sendBtn.setEnabled(true);
			// Posted so the scroll runs after the list has laid out the rows just added.
			mActualView.post(new Runnable() {

				@Override
				public void run() {
					mActualView.setSelection(mActualView.getCount() - 1);
				}
			});
		}
	}

	private void sendMsg(String content) {
		if (isNetWorkConnecting(ChatMsgActivity.this)) {
			sendBtn.setEnabled(false);
			// The send button stays disabled until SendAsynTask's onPostExecute enables it, so a
			// double tap cannot send twice.
			new SendAsynTask().execute(receiverId, content, "1");
		} else {
			Utils.showCustomToast(ChatMsgActivity.this,
					getString(R.string.network_is_not_connecting));
		}

	}

	@Override
	public void onBackPressed() {

		// Back first closes the emoji grid, and only a second press leaves the chat.
		if (mGridView.getVisibility() == View.VISIBLE) {
			mGridView.setVisibility(View.GONE);
		} else {
			sendBroadcast(new Intent("com.renvanex.swear.UpdateMsgChatTips"));
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registered here and unregistered in onPause, so avatar clicks are handled only while the
		// chat is in the foreground.
		registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (time != null) {
			time.cancel();
			time = null;
		}

		// Clears the current-chat id set in getTitleName.
		CommParam.chatUsid = "";
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			ChatMsgItem item = null;

			Bundle mBundle = intent.getExtras();

			if (mBundle != null) {
				// The clicked message arrives as a parcelable ChatMsgItem, and its userId is
				// passed to FriendInfoActivity as "sdid".
				item = (ChatMsgItem) mBundle.getParcelable("chat_item");
			}

			if (intent.getAction().equals("com.renvanex.swear.ClickImageAction")) {

				Intent data = new Intent();
				data.setClass(ChatMsgActivity.this, FriendInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sdid", item.userId);
				data.putExtras(bundle);
				startActivity(data);
			}

		}

	};

	/**
	 * A Timer task whose run starts a GetTalkNewAsynTask unless lock is set.
	 */
	class MyTask extends TimerTask implements Cloneable {

		private MyTask myTask;

		@Override
		public void run() {
			// Runs on the Timer's own thread every tick and starts a poll only when lock is clear.
			if (!lock) {
				new GetTalkNewAsynTask().execute();
			}

		}

		/**
		 * Builds one template MyTask lazily and returns a shallow clone of it on each call. Every
		 * send therefore gets a TimerTask that has never been scheduled.
		 */
		public MyTask getCopy() {
			if (myTask == null) {
				myTask = new MyTask();
			}
			MyTask task = null;
			try {
				task = (MyTask) myTask.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return task;
		}
	}

}
