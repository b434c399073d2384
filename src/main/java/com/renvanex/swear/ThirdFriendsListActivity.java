/*
 * Shows the current user's friends from a third-party site, chosen by the "site" extra, in two
 * tabs. Type 1 holds friends already registered, who can be followed or opened as profiles. Type 2
 * holds unregistered friends, who can be ticked and invited in one batch of at most ten.
 * initMainLayout wires the views and calls getData; onRequestResult then fills each tab's
 * displayed list and its unfiltered search list with the same UserCheck objects, and showAdapter
 * binds the list the current tab selects. Follow and invite requests run in AsyncTasks that update
 * those shared objects, and head-image taps travel as a broadcast that the receiver turns into a
 * FriendInfoActivity launch.
 */
package com.renvanex.swear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.UserCheck;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.function.UserJson;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdFriendsListActivity extends AbstractActivity{
	private ListView mListView;
	private FriendsAdapter mAdapter;
	/**
	 * Registered friends as currently displayed; the search filter clears and refills this list in
	 * place, while searchArray keeps the full set.
	 */
	private ArrayList<UserCheck> mArray;
	/**
	 * Unregistered friends as currently displayed, filtered in place the same way from
	 * searchThirdArray.
	 */
	private ArrayList<UserCheck> ThirdUserArray;
	private ArrayList<UserCheck> searchArray;
	private ArrayList<UserCheck> searchThirdArray;
	// 邀请好友列表
	private HashMap<String, UserCheck> inviteUser;
	/**
	 * Set on the first text change and never cleared here, so later empty states show the "no
	 * match" text instead of the first-load empty image.
	 */
	private boolean isSearch;
	private String siteStr;
	private StringBuffer inviteNames;
	private EditText mEnterEdit;
	/**
	 * 1 selects the registered tab and mArray, 2 the invite tab and ThirdUserArray; showAdapter,
	 * the search filter and row clicks all branch on it.
	 */
	private int type;
	private Drawable mRightDrawable;
	private RelativeLayout InviteLayout;
	private Button InviteMoreBtn;
	private RelativeLayout EmptyLayout;
	private ImageView EmptyImg;
	private TextView EmptyText;
	// 邀请好友
	private Button swearUserBtn;// 誓言达人按钮
	private Button InviteBtn;// 邀请好友按钮
	private CustomToast mToast;

	/**
	 * Filled from the "site" extra in getTitleName and sent with both the friend-list and the
	 * invite requests.
	 */
	String site = "";
	private IntentFilter mIntentFilter;

	@Override
	protected int getLayoutId() {
		return R.layout.third_friends_list_layout;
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
		return true;
	}

	@Override
	protected void initMainLayout() {
		MobclickAgent.onError(this);
		searchArray = new ArrayList<UserCheck>();
		searchThirdArray = new ArrayList<UserCheck>();
		inviteUser = new HashMap<String, UserCheck>();
		// 开始不需要焦点
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mEnterEdit = (EditText) findViewById(R.id.friends_edit);

		// siteStr is assigned only in getTitleName, so the hint shows whatever site name that
		// method resolved.
		mEnterEdit.setHint(String.format(getString(R.string.search_third_user),
				siteStr));
		mEnterEdit.clearFocus();
		swearUserBtn = (Button) findViewById(R.id.swear_users_btn);
		InviteBtn = (Button) findViewById(R.id.invite_friends_btn);
		InviteMoreBtn = (Button) findViewById(R.id.invite_more_btn);
		// Stays disabled until at least one unregistered friend is ticked.
		InviteMoreBtn.setEnabled(false);
		InviteLayout = (RelativeLayout) findViewById(R.id.invite_layout);

		swearUserBtn.setOnClickListener(mClickListener);
		InviteBtn.setOnClickListener(mClickListener);
		InviteMoreBtn.setOnClickListener(mClickListener);
		type = 1;
		swearUserBtn.setSelected(true);

		EmptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);
		EmptyImg = (ImageView) findViewById(R.id.null_img_tip);
		EmptyText = (TextView) findViewById(R.id.null_text_tip);

		mEnterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				isSearch = true;
				// The query and each nickName are lowercased, so the match ignores case.
				String txt = s.toString().toLowerCase();
				EmptyText.setText(Html.fromHtml(String.format(
						getString(R.string.search_no_user),
						"<font color='#ff00ff' >“" + txt + "”</font>")));
				ArrayList<UserCheck> array = new ArrayList<UserCheck>();
				ArrayList<UserCheck> searcharray = new ArrayList<UserCheck>();
				// The search list is the source and the displayed list is the target, so filtering
				// never loses entries.
				if (type == 1) {
					array = mArray;
					searcharray = searchArray;
				} else {
					array = ThirdUserArray;
					searcharray = searchThirdArray;
				}
				if (searcharray != null) {
					array.clear();
					// With no friends to match, the displayed list is left cleared and the method
					// returns without calling showAdapter.
					if (searcharray.size() == 0 || searcharray == null) {
						return;
					}
					for (UserCheck FObj : searcharray) {
						String name = FObj.nickName.toLowerCase();
						if (name.indexOf(txt) != -1 || name.startsWith(txt)
								|| name.startsWith(txt.toLowerCase())
								|| name.startsWith(txt.toUpperCase())) {
							array.add(FObj);
						}
					}
					// The adapter holds the same list object that was just refilled, so rebinding
					// shows the matches.
					showAdapter();
				}
			}
		});
		// Index 2 of the compound drawables is the right-hand one, used as a clear-text icon.
		mRightDrawable = mEnterEdit.getCompoundDrawables()[2];
		mEnterEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mRightDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
					// A release inside the drawable's strip clears the query. For example, with
					// width 400, right padding 10 and a 30px icon, any x above 360 counts.
					// Returning false lets the EditText still handle the touch normally.
					if (event.getX() > mEnterEdit.getWidth()
							- mEnterEdit.getPaddingRight()
							- mRightDrawable.getIntrinsicWidth()) {
						mEnterEdit.setText("");
					}
				}
				return false;
			}
		});

		mToast = new CustomToast(ThirdFriendsListActivity.this);
		mLeftBtn.setOnClickListener(mClickListener);
		mArray = new ArrayList<UserCheck>();
		ThirdUserArray = new ArrayList<UserCheck>();
		mListView = (ListView) findViewById(R.id.third_friends_list);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ThirdFriendsListActivity.this,
						FriendInfoActivity.class);
				Bundle bundle = new Bundle();
				if (type == 1) {
					UserCheck i = mArray.get(position);
					// A userId of "0" opens no profile.
					if (!i.userId.equals("0")) {
						bundle.putString("sdid", i.userId);
						bundle.putString("head_image", i.headItem);
						bundle.putString("nick_name", i.nickName);
						bundle.putBoolean("lizhi", i.isLizhi);
						bundle.putString("sex", i.sex);
						bundle.putString("banner", i.bannerUrl);
						bundle.putBoolean("tuzheng", i.isTuzheng);
						bundle.putBoolean("jiandu", i.isJiandu);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else {
					UserCheck i = ThirdUserArray.get(position);
					// Tapping the row rather than the box toggles the box by hand; the selection
					// logic below mirrors the box's own click listener in getView, and both copies
					// must change together.
					final ViewHolder holder = (ViewHolder) view.getTag();
					holder.mCheckBox.toggle();
					//勾选启动
					if (holder.mCheckBox.isChecked()) {
						// Caps the batch at ten. The eleventh tick is undone and a toast is shown
						// instead.
						if(inviteUser.size() >= 10){
							holder.mCheckBox.setChecked(false);
							Utils.showCustomToast(ThirdFriendsListActivity.this,getString(R.string.invite_max_nums));
						}else{
							// Selections are keyed by atNickName, so a second friend with the same
							// atNickName is not added. The flag on the shared UserCheck keeps the
							// tick when rows are recycled or the list is filtered.
							if (!inviteUser.containsKey(i.atNickName)) {
								inviteUser.put(i.atNickName, i);
								i.isCheckFlag = true;
							}
						}
					} else {
						i.isCheckFlag = false;
						if (inviteUser.containsKey(i.atNickName)) {
							inviteUser.remove(i.atNickName);
						}
					}
					// 邀请好友是否启动状态
					if (inviteUser.size() > 0) {
						InviteMoreBtn.setEnabled(true);
						InviteMoreBtn.setTextColor(Color.WHITE);
						// The label carries the count, e.g. three ticked friends give
						// "invite_to_swear(3)".
						InviteMoreBtn.setText(getString(R.string.invite_to_swear)
								+ "(" + inviteUser.size() + ")");
						InviteMoreBtn.setBackgroundResource(R.drawable.exit_login_bg);
					} else {
						InviteMoreBtn.setEnabled(false);
						InviteMoreBtn.setTextColor(0xffaaaaaa);
						InviteMoreBtn.setText(R.string.invite_to_swear);
						InviteMoreBtn
								.setBackgroundResource(R.drawable.exit_login_bg_2);
					}
					// Redraws rows so every visible box matches its isCheckFlag.
					mAdapter.notifyDataSetChanged();
				}

			};
		});

		getData();
		
        mIntentFilter = new IntentFilter();
        // Prefixing the action with the class name ties the head-image broadcast sent in getView
        // to this activity's receiver.
        mIntentFilter.addAction(getClass().getName() + "com.renvanex.swear.ClickImageAction");
	}

	/**
	 * 获取第三方好友
	 */
	private void getData() {
		// The response comes back through onRequestResult; site selects which third-party network
		// is queried.
		httpRequest(this, this, "Sns-getFriList", Preferences.getSessionId(this), getString(R.string.getting_data),
				site);
	}

	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		// Only responses tagged with this activity's toString() are handled.
		if (activity.contentEquals(toString())) {
			if (mArray != null) {
				mArray.clear();
			}
			if (ThirdUserArray != null) {
				ThirdUserArray.clear();
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				// Code 0 carries the "registered" and "unregistered" arrays. Any other code
				// carries a message in "data", which is shown as a toast.
				if (resultCode == 0) {
					JSONObject dataJson = resultJson.getJSONObject("data");

					JSONArray registered = dataJson.getJSONArray("registered");
					// 在誓言中的好友
					for (int i = 0; i < registered.length(); i++) {
						JSONObject json = registered.getJSONObject(i);
						UserCheck item = UserJson.getFUserFromJson(json);
						mArray.add(item);
						// The same object goes into the displayed and the search list, so follow
						// state and tick flags survive filtering.
						searchArray.add(item);
					}
					// 不在誓言中的好友
					JSONArray thirdJson = dataJson.getJSONArray("unregistered");
					for (int i = 0; i < thirdJson.length(); i++) {
						JSONObject json = thirdJson.getJSONObject(i);
						UserCheck item = UserJson.getFUserFromJson(json);
						ThirdUserArray.add(item);
						searchThirdArray.add(item);
					}
					showAdapter();
				} else {
					String data = resultJson.optString("data");
					Utils.showCustomToast(this, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 重置当前选中状态
	 */
	protected void ClearCheckStation(){
		for(int i = 0; i < ThirdUserArray.size();i++){
			ThirdUserArray.get(i).isCheckFlag = false;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The adapter keeps a reference to the chosen list rather than a copy, which is why in-place
	 * filtering followed by this call updates the rows.
	 */
	private void showAdapter() {
		ArrayList<UserCheck> Array = new ArrayList<UserCheck>();
		if (type == 1) {
			Array = mArray;
		} else {
			Array = ThirdUserArray;
		}
		if (mAdapter == null) {
			mAdapter = new FriendsAdapter(this, Array, type);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.swapDataSource(Array, type);
		}
		// 控制edittext是否可用
		mEnterEdit.setEnabled(true);
		// With nothing to show on the registered tab, an unsearched empty list shows the image and
		// disables search, while a search with no match shows the "no match" text. The invite tab
		// always shows text, naming the site unless a search is active.
		if (mAdapter.getCount() == 0) {
			EmptyLayout.setVisibility(View.VISIBLE);
			if (type == 1) {
				if (isSearch) {
					EmptyImg.setVisibility(View.GONE);
					EmptyText.setVisibility(View.VISIBLE);

					mEnterEdit.setEnabled(true);
				} else {
					EmptyImg.setVisibility(View.VISIBLE);
					EmptyText.setVisibility(View.GONE);

					mEnterEdit.setEnabled(false);
				}
			} else {
				if (!isSearch) {
					EmptyText.setText(Html.fromHtml(String.format(
							getString(R.string.no_third_user),
							siteStr)));
				}
				EmptyImg.setVisibility(View.GONE);
				EmptyText.setVisibility(View.VISIBLE);
			}
		} else {
			EmptyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestFail(int code, String e) {
		super.onRequestFail(code, e);
		// Code 102 is the case shown as a timeout tip.
		if (code == 102) {
			Utils.showTimeOutTips(this);
		}
	}

	@Override
	protected String getTitleName() {
		// Without extras, site stays "" and falls through to the last branch.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			site = b.getString("site");
		}
		if (site.equals("sina")) {
			siteStr = getString(R.string.sina);
		} else if (site.equals("qq")) {
			siteStr = getString(R.string.qq_weibo);
		} else {
			siteStr = getString(R.string.renren);
		}
		return String.format(getString(R.string.get_third_friends), siteStr);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}

	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			// Back button: closes the screen with a slide-out animation.
			case R.id.top_left_btn:
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case R.id.swear_users_btn:
				type = 1;
				swearUserBtn.setSelected(true);
				InviteBtn.setSelected(false);
				swearUserBtn.setTextColor(Color.WHITE);
				InviteBtn.setTextColor(0xff787878);
				// The invite bar is shown only on the unregistered tab.
				InviteLayout.setVisibility(View.GONE);
				showAdapter();
				break;
			case R.id.invite_friends_btn:
				type = 2;
				swearUserBtn.setSelected(false);
				InviteBtn.setSelected(true);
				swearUserBtn.setTextColor(0xff787878);
				InviteBtn.setTextColor(Color.WHITE);
				InviteLayout.setVisibility(View.VISIBLE);
				showAdapter();
				break;

			case R.id.invite_more_btn:
				if(inviteUser == null || inviteUser.size() == 0){
					Utils.showCustomToast(ThirdFriendsListActivity.this, getString(R.string.invite_max_nums));
				}else if(inviteUser.size() > 10){
					Utils.showCustomToast(ThirdFriendsListActivity.this, getString(R.string.invite_max_nums));
				}else{
					JSONArray sdJson = new JSONArray();
					// Only the keys are sent, so the request body is a JSON array of atNickName
					// strings. HashMap order is unspecified.
					Iterator iter = inviteUser.entrySet().iterator();
					while(iter.hasNext()){
						Map.Entry entry = (Map.Entry)iter.next();
						sdJson.put(entry.getKey().toString());
					}
					new InviteAsyn().execute(sdJson.toString());
					// The row ticks and inviteUser are both kept until the request succeeds.
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Caches a row's views in its tag; the item click handler reads it back to toggle the box.
	 */
	class ViewHolder {
		TextView mTextView;
		ImageView mImageView;
		Button mButton;
		CheckBox mCheckBox;// 邀请好友复选框
	}

	private class FriendsAdapter extends BaseAdapter {
		private ArrayList<UserCheck> mArrayList;
		private Context mContext;
		private int type;
		private AQuery aq;

		/**
		 * type is copied into the adapter, so swapDataSource must be used to change tabs.
		 */
		public FriendsAdapter(Context c, ArrayList<UserCheck> a, int type) {
			mArrayList = a;
			mContext = c;
			this.type = type;
			aq = new AQuery(c);
		}

		public void swapDataSource(ArrayList<UserCheck> mList, int type) {
			mArrayList = mList;
			this.type = type;
			notifyDataSetChanged();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return mArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.friends_list_item_1, null);
				mHolder = new ViewHolder();
				mHolder.mTextView = (TextView) convertView
						.findViewById(R.id.friends_nick_text);
				mHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.friends_head_image);
				mHolder.mButton = (Button) convertView
						.findViewById(R.id.relation_btn);
				mHolder.mCheckBox = (CheckBox) convertView
						.findViewById(R.id.check_btn);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final UserCheck item = mArrayList.get(position);
			mHolder.mTextView.setText(item.nickName);
			// Re-targets AQuery at this row, so the id lookup below finds this row's head image
			// and not a recycled row's.
			aq.recycle(convertView);
			// The image is cached in memory and on disk, at no target width, with the default head
			// as fallback; the callback rounds the bitmap through Utils.roundImage before showing
			// it.
			aq.id(R.id.friends_head_image).image(item.headItem, true, true, 0,
					R.drawable.default_male_head, new BitmapAjaxCallback() {

						@Override
						protected void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							bm = Utils.roundImage(bm);
							iv.setImageBitmap(bm);
						}
					});
			// 是否用户点击头像
			if (type == 1 && item.userId != null && !item.userId.equals("")) {
				mHolder.mImageView.setEnabled(true);
				mHolder.mImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("sdid", item.userId);
						Intent intent = new Intent(ThirdFriendsListActivity.this.getClass().getName()
								+ "com.renvanex.swear.ClickImageAction");
						intent.putExtras(bundle);
						sendBroadcast(intent);
					}
				});
			} else {
				mHolder.mImageView.setEnabled(false);
			}
			if (type == 1) {
				mHolder.mButton.setVisibility(View.VISIBLE);
				mHolder.mCheckBox.setVisibility(View.GONE);
				// A relation of "1" means already followed, shown in green; any other value shows
				// the follow button.
				if (item.relation.equals("1")) {
					mHolder.mButton
							.setBackgroundResource(R.drawable.search_cancel_btn_bg);
					mHolder.mButton.setText(R.string.had_attention);
					mHolder.mButton.setTextColor(0xff72bf25);
				} else {
					mHolder.mButton
							.setBackgroundResource(R.drawable.add_btn_bg);
					mHolder.mButton.setText(R.string.attention);
					mHolder.mButton.setTextColor(Color.WHITE);
				}
				mHolder.mButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!item.relation.equals("1")) {
							// 未关注则可以启动请求
							AddAttitionAsyn task = new AddAttitionAsyn();
							// The task keeps the bound object, so success marks this friend even
							// if the row has since been recycled for another one.
							task.user = item;
							task.execute(item.userId,
									position + "");
						}
					}
				});
			} else {
				mHolder.mButton.setVisibility(View.GONE);
				mHolder.mCheckBox.setVisibility(View.VISIBLE);
				final ViewHolder holder = mHolder;
				// Rows are recycled, so the box state must be restored from the item on every
				// bind.
				if (item.isCheckFlag) {
					mHolder.mCheckBox.setChecked(true);
				} else {
					mHolder.mCheckBox.setChecked(false);
				}
				mHolder.mCheckBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// By the time onClick runs, the CheckBox has already toggled itself, so
						// isChecked is the new state.
						if (holder.mCheckBox.isChecked()) {
							if(inviteUser.size() >= 10){
								holder.mCheckBox.setChecked(false);
								Utils.showCustomToast(ThirdFriendsListActivity.this,getString(R.string.invite_max_nums));
							}else{
								if (!inviteUser.containsKey(item.atNickName)) {
									inviteUser.put(item.atNickName, item);
									item.isCheckFlag = true;
								}
							}
						} else {
							item.isCheckFlag = false;
							if (inviteUser.containsKey(item.atNickName)) {
								inviteUser.remove(item.atNickName);
							}
						}
						// 邀请好友是否启动状态
						if (inviteUser.size() > 0) {
							InviteMoreBtn.setEnabled(true);
							InviteMoreBtn.setTextColor(Color.WHITE);
							InviteMoreBtn.setText(getString(R.string.invite_to_swear)
									+ "(" + inviteUser.size() + ")");
							InviteMoreBtn.setBackgroundResource(R.drawable.exit_login_bg);
						} else {
							InviteMoreBtn.setEnabled(false);
							InviteMoreBtn.setTextColor(0xffaaaaaa);
							InviteMoreBtn.setText(R.string.invite_to_swear);
							InviteMoreBtn
									.setBackgroundResource(R.drawable.exit_login_bg_2);
						}

					}
				});
			}
			return convertView;
		}
	}

	/**
	 * 邀请好友
	 */
	private class InviteAsyn extends AsyncTask<String, Void, String> {
		/**
		 * Taken in onPreExecute on the main thread, before doInBackground uses it.
		 */
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(
					ThirdFriendsListActivity.this,
					"Sns-invite",
					Preferences
							.getSessionId(ThirdFriendsListActivity.this),
					site, params[0]);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
			tipsDialog(ThirdFriendsListActivity.this,
					getString(R.string.getting_data), false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// toast is closed first, even when the result is null.
			if (toast.isShowing()) {
				toast.dismiss();
			}
			// With no response, the selection and button state stay as they were, so the user can
			// send again.
			if (result == null) {
				return;
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				// Success clears the selection map, unticks all rows and resets the button to its
				// disabled look. A failure leaves the selection intact and shows the server's
				// message.
				if (resultCode == 0) {
					//成功后清空数据
					if(inviteUser != null){
						inviteUser.clear();
					}
					ClearCheckStation();
					InviteMoreBtn.setEnabled(false);
					InviteMoreBtn.setTextColor(0xffaaaaaa);
					InviteMoreBtn.setText(R.string.invite_to_swear);
					InviteMoreBtn
							.setBackgroundResource(R.drawable.exit_login_bg_2);
					mToast.show(Toast.LENGTH_LONG, getString(R.string.send_invite_success));
				}else{
					mToast.show(Toast.LENGTH_LONG, resultJson.optString("data"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 加关注
	 */
	private class AddAttitionAsyn extends AsyncTask<String, Void, String> {
		int position = 0;
		/**
		 * The friend the row was bound to, marked as followed on success.
		 */
		UserCheck user;

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the target userId and params[1] the row position as text; the position
			// is stored but not used afterwards.
			position = Integer.parseInt(params[1]);
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(
					ThirdFriendsListActivity.this,
					"Relation-add",
					Preferences
							.getSessionId(ThirdFriendsListActivity.this),
					params[0], "1");
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					// Marking the shared object followed makes the redraw show the followed button
					// and keeps that state across filtering.
					user.relation = "1";
					mAdapter.notifyDataSetChanged();
					Utils.showToast(ThirdFriendsListActivity.this,
							getString(R.string.add_attention_succ));
				} else {
					String msg = resultJson.optString("data");
					Utils.showToast(ThirdFriendsListActivity.this, msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registering here and unregistering in onPause means head-image taps act only while this
		// screen is in the foreground.
		registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ThirdFriendsListActivity.this.getClass().getName() + "com.renvanex.swear.ClickImageAction")) {
				// Only the sdid is forwarded; a broadcast without extras opens the profile with a
				// null sdid.
				Bundle bundle = intent.getExtras();
				Bundle b = new Bundle();
				Intent i = new Intent();
				b.putString("sdid", bundle != null ? bundle.getString("sdid") : null);
				i.setClass(ThirdFriendsListActivity.this,
						FriendInfoActivity.class);
				i.putExtras(b);
				startActivity(i);
			}
		}

	};
}
