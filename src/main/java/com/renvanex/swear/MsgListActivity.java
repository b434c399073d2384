/*
 * A paged message list that is fetched from the server with "Msg-getList". Pulling down reloads
 * page 1, while pulling up, or reaching the last row, asks for the next page as long as total_rows
 * is greater than the rows already requested. Responses arrive in onRequestResult, which totals
 * the remind counts per category into Preferences, fills MsgList and hands it to MsgListAdapter.
 * Tapping a row opens a screen chosen by msgType, long-pressing offers deletion through
 * DeleteAsynTask, and broadcasts received between onResume and onPause start SettingAsynTask
 * operations or open a sender profile. The fields type and page describe the pending request, and
 * the result and failure callbacks read them back.
 */
package com.renvanex.swear;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.MsgItem;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.function.MsgJson;
import com.renvanex.swear.group.BaseActivity;
import com.renvanex.swear.group.MainGroupActivity;
import com.renvanex.swear.ui.MsgListAdapter;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgListActivity extends BaseActivity {

	private PullToRefreshListView mListView;
	private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener2;
	private SwearApplication mApp;
	
	// 下拉刷新类型 (刷新和更多)
	private static final int LIST_REFRESH_TYPE = 1;
	private static final int LIST_LOADMORE_TYPE = 2;
	/**
	 * Kind of the latest list request; onRequestResult and onRequestFail read it to decide whether
	 * to clear MsgList and whether to undo the page increment.
	 */
	private int type;
	/**
	 * Page number, starting at 1. A load-more increments it before the request, and a failed
	 * load-more decrements it, so a retry asks for the same page again.
	 */
	private int page = 1;
	/**
	 * With totalMsg = 45 and page = 2, 45 > 2 * 20 holds, so page 3 is requested; on page 3, 45 >
	 * 60 is false and the footer switches to its last-page text.
	 */
	private static final int PAGE_SIZE = 20;
	
	/**
	 * Inner ListView of the pull-to-refresh widget; click and long-click positions come from it.
	 */
	private ListView mActualView;
	/**
	 * Backing list shared with MsgListAdapter: refresh clears it, load-more appends to it, and
	 * deletions remove from it by adapter index.
	 */
	private ArrayList<MsgItem> MsgList;
	/**
	 * Only the rows of the most recent load-more page; it is cleared whenever a load-more response
	 * arrives.
	 */
	private ArrayList<MsgItem> mMoreArray;
	
	/**
	 * total_rows from the latest successful response, compared against page * PAGE_SIZE before
	 * loading more.
	 */
	private int totalMsg;
	/**
	 * swearId and sdid are stored when an OperaAction broadcast for msgType 5 runs an operation
	 * other than 9, and onActivityResult later passes them to DetailsCommActivity.
	 */
	private String swearId;
	private String sdid;
	private Uri mPhotoUri;
	/**
	 * Extra "from"; the value "n" makes leaving this screen check whether the main screen is still
	 * at the bottom of the task.
	 */
	private String from;
	private MsgListAdapter mAdapter;
	
	private CustomToast mToast; 
	
	/**
	 * Built in initMainLayout, which onCreate runs, so it exists before onResume registers the
	 * receiver with it.
	 */
	private IntentFilter mIntentFilter;
	/**
	 * Confirmation dialog for operation 9; both of its buttons dismiss it and reset this to null.
	 */
	private Dialog mDialog;
	
	/**
	 * Popup for the score animation; mAnimHandler closes it when the animation ends.
	 */
	private PopupWindow mWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (SwearApplication) getApplication();
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b != null) {
			from = b.getString("from");
		}
		
		// The layout has to be set before initMainLayout, because that method looks up the list
		// view by id.
		setContentView(R.layout.msg_list_layout);
		initMainLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);  //统计数据
		
		// Registered here and unregistered in onPause, so broadcasts are only handled while this
		// screen is in the foreground.
		registerReceiver(mReceiver, mIntentFilter);
		
		// A refresh flag set on the application object makes this run the same path as a manual
		// pull-down. initMainLayout clears the flag, so the first resume after creation does not
		// load twice.
		if (mApp.isMsgListRefresh()) {
			mRefreshListener2.onPullDownToRefresh(mListView);
		}
	}
	
	protected void initMainLayout() {
		MobclickAgent.onError(this);   //统计程序崩溃次数
		
		MsgList = new ArrayList<MsgItem>();
		
		// Listens for three actions. mReceiver only branches on OperaAction and ClickImageAction,
		// so UpdateMsgChatTips matches neither branch.
		mIntentFilter = new IntentFilter();
		mToast = new CustomToast(this);
		mIntentFilter.addAction("com.renvanex.swear.OperaAction");
		mIntentFilter.addAction("com.renvanex.swear.ClickImageAction");
		mIntentFilter.addAction("com.renvanex.swear.UpdateMsgChatTips");
		
		mListView = (PullToRefreshListView) findViewById(R.id.msg_list);
		
		mRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always restarts at page 1 and resets the footer so more pages can be
				// loaded again.
				type = LIST_REFRESH_TYPE;
				
				page = 1;
				
				mListView.setLastFootballView(getString(R.string.pull_to_load_more),
						PullToRefreshBase.Mode.BOTH, false);
				
				getData(type, page);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// type is set before the bounds check, so a later result or failure is treated as
				// a load-more.
				type = LIST_LOADMORE_TYPE;
				
				mListView.setRefreshing();
				if (totalMsg > page * PAGE_SIZE) {
					page++;
					getData(type, page);
				} else {
					// No rows remain: the footer shows its last-page text and the refresh ends
					// without a request.
					mListView.setLastFootballView(getString(R.string.pull_to_refresh_last),
							PullToRefreshBase.Mode.BOTH, true);
					mListView.onRefreshComplete();
				} 
			}
			
		};
		mListView.setOnRefreshListener(mRefreshListener2);
		// Reaching the last visible row forces pull-up mode and calls the load-more handler
		// directly, so scrolling to the end loads the next page.
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				mListView.setCurrentMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
				mRefreshListener2.onPullUpToRefresh(mListView);
			}
		});
		
		mMoreArray = new ArrayList<MsgItem>();
		mActualView = mListView.getRefreshableView();
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the row through the ListView's own adapter at the raw position.
				// DeleteAsynTask reads mAdapter instead and subtracts one for the header.
				MsgItem item = (MsgItem) mActualView.getAdapter().getItem(position);
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				// msgType 4 opens the sender's profile, carrying the sender fields and badge
				// flags.
				if (item.msgType.equals("4")) {
					intent.setClass(MsgListActivity.this, FriendInfoActivity.class);
					bundle.putString("sdid", item.senderId);
					bundle.putString("head_image", item.senderHead);
					bundle.putString("nick_name", item.senderNick);
					bundle.putBoolean("lizhi", item.isLizhi);
					bundle.putBoolean("tuzheng", item.isTuzheng);
					bundle.putBoolean("jiandu", item.isJiandu);
					bundle.putString("sex", item.senderSex);
					bundle.putString("banner", item.senderBanner);
					bundle.putInt("punch", item.punchType);
				} else if (item.msgType.equals("2") || item.msgType.equals("5") 
						|| item.msgType.equals("8") || item.msgType.equals("9")) {
					intent.setClass(MsgListActivity.this, SwearDetailsActivity.class);
					bundle.putString("from", "1");
					bundle.putString("sdid", Preferences.getSdid(MsgListActivity.this));
					bundle.putString("swear_id", item.msgContainsId);
					// isDelete 1 and 2 replace the content with a deleted-by-user or
					// deleted-by-admin text; any other value keeps the item's content.
					if (item.isDelete == 1) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_user));
					} else if (item.isDelete == 2) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_admin));
					} else {
						bundle.putString("swear_content", item.msgContainsContent);
					}
					bundle.putString("head_iamge", Preferences.getHeadImageUrl(MsgListActivity.this));
					bundle.putString("swear_image", item.msgContainsImage);
					bundle.putLong("swear_time", item.msgContainsTime);
					bundle.putString("nick_name", Preferences.getNickName(MsgListActivity.this));
					bundle.putInt("status", item.status);
					bundle.putInt("flag", item.flag);
					bundle.putLong("etime", item.etime);
					bundle.putLong("ntime", item.ntime);
					bundle.putInt("is_delete", item.isDelete);
					bundle.putInt("punch", item.punchType);
				} else if (item.msgType.equals("6")) {
					intent.setClass(MsgListActivity.this, SwearDetailsActivity.class);
					bundle.putString("sdid", item.userId);
					bundle.putString("swear_id", item.msgContainsId);
					if (item.isDelete == 1) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_user));
					} else if (item.isDelete == 2) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_admin));
					} else {
						bundle.putString("swear_content", item.msgContainsContent);
					}
					bundle.putString("head_iamge", item.headItem);
					bundle.putString("swear_image", item.msgContainsImage);
					bundle.putString("swear_image_360", item.msgContainsImage360);
					bundle.putLong("swear_time", item.msgContainsTime);
					bundle.putString("nick_name", item.nickName);
					bundle.putString("sex", item.sex);
					bundle.putString("banner", item.bannerUrl);
					bundle.putInt("status", item.status);
					bundle.putInt("flag", item.flag);
					bundle.putLong("etime", item.etime);
					bundle.putLong("ntime", item.ntime);
					bundle.putInt("is_delete", item.isDelete);
					bundle.putInt("punch", item.punchType);
				} 
				else if (item.msgType.equals("1")) {
					intent.setClass(MsgListActivity.this, SwearDetailsActivity.class);
					bundle.putString("sdid", item.senderId);
					bundle.putString("swear_id", item.msgContainsId);
					if (item.isDelete == 1) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_user));
					} else if (item.isDelete == 2) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_admin));
					} else {
						bundle.putString("swear_content", item.msgContainsContent);
					}
					bundle.putString("head_iamge", item.senderHead);
					bundle.putString("swear_image", item.msgContainsImage);
					bundle.putString("swear_image_360", item.msgContainsImage360);
					bundle.putLong("swear_time", item.msgContainsTime);
					bundle.putString("nick_name", item.senderNick);
					bundle.putString("sex", item.senderSex);
					bundle.putString("banner", item.senderBanner);
					bundle.putInt("status", item.status);
					bundle.putInt("flag", item.flag);
					bundle.putLong("etime", item.etime);
					bundle.putLong("ntime", item.ntime);
					bundle.putInt("is_delete", item.isDelete);
					bundle.putInt("punch", item.punchType);
				} else if (item.msgType.equals("3")) {
					intent.setClass(MsgListActivity.this, SwearDetailsActivity.class);
					bundle.putString("sdid", Preferences.getSdid(MsgListActivity.this));
					bundle.putString("swear_id", item.msgContainsId);
					if (item.isDelete == 1) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_user));
					} else if (item.isDelete == 2) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_admin));
					} else {
						bundle.putString("swear_content", item.msgContainsContent);
					}
					bundle.putString("head_iamge", Preferences.getHeadImageUrl(MsgListActivity.this));
					bundle.putString("sex", item.sex);
					bundle.putString("banner", item.bannerUrl);
					bundle.putString("swear_image", item.msgContainsImage);
					bundle.putString("swear_image_360", item.msgContainsImage360);
					bundle.putLong("swear_time", item.msgContainsTime);
					bundle.putString("nick_name", Preferences.getNickName(MsgListActivity.this));
					bundle.putInt("status", item.status);
					bundle.putInt("flag", item.flag);
					bundle.putLong("etime", item.etime);
					bundle.putLong("ntime", item.ntime);
					bundle.putInt("is_delete", item.isDelete);
					bundle.putInt("punch", item.punchType);
				} else if (item.msgType.equals("7")) {
					intent.setClass(MsgListActivity.this, SwearDetailsActivity.class);
					bundle.putString("sdid", item.userId);
					bundle.putString("swear_id", item.msgContainsId);
					if (item.isDelete == 1) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_user));
					} else if (item.isDelete == 2) {
						bundle.putString("swear_content", getString(R.string.swear_delete_by_admin));
					} else {
						bundle.putString("swear_content", item.msgContainsContent);
					}
					bundle.putString("head_iamge", item.headItem);
					bundle.putString("sex", item.sex);
					bundle.putString("banner", item.bannerUrl);
					bundle.putString("swear_image", item.msgContainsImage);
					bundle.putString("swear_image_360", item.msgContainsImage360);
					bundle.putLong("swear_time", item.msgContainsTime);
					bundle.putString("nick_name", item.nickName);
					bundle.putInt("status", item.status);
					bundle.putInt("flag", item.flag);
					bundle.putLong("etime", item.etime);
					bundle.putLong("ntime", item.ntime);
					bundle.putInt("is_delete", item.isDelete);
					bundle.putInt("punch", item.punchType);
				} else if (item.msgType.equals("10")) {
					// Type 10 opens TalentActivity with an empty bundle.
					intent.setClass(MsgListActivity.this, TalentActivity.class);
				} else if (item.msgType.equals("12")) {	// 活动消息
					
					// Skips navigation when the activity id is null, empty or the literal text
					// "null".
					if (item.activityId == null || item.activityId.equals("") || item.activityId.equals("null"))
						return;
					
					bundle.putString("actid", item.activityId);
					bundle.putString("from", "1");
					intent.setClass(MsgListActivity.this, ActivityInfoActivity.class);
				}
				
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// Returning true consumes the long press, so the row click does not fire as well.
		mActualView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				showOperaDialog(position);
				return true;
			}
		});
		
		// Clears the refresh flag because the load below already fetches fresh data.
		mApp.setMsgListRefresh(false);
		
		// The field type is not set here and stays 0 for this first response. The result handler
		// then neither clears the list nor counts it as load-more, and since MsgList starts empty,
		// appending fills it.
		getData(LIST_REFRESH_TYPE, 1);
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			case R.id.top_left_btn:
				// Handles the top-left button in the same way as onBackPressed.
				if (from != null && from.equals("n")) {
					Intent intent = new Intent();
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					// Class name of the base activity of the foreground task. If it is not
					// MainGroupActivity, the main screen is started with CLEAR_TOP before this
					// screen finishes.
					String baseClass = am.getRunningTasks(1).get(0).baseActivity.getClassName();
					// 主界面不在任务栈底时重新打开主界面
					if (!baseClass.equals("com.renvanex.swear.group.MainGroupActivity")) {
						intent.setClass(MsgListActivity.this, MainGroupActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				
				// Sent before finishing, so receivers of this action can update their message
				// tips.
				sendBroadcast(new Intent("com.renvanex.swear.UpdateMsgTips"));
				
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			
			MsgItem item = null;
			if (bundle != null) {
				// The affected row arrives as a parcelable under "msg_item"; it is null when the
				// intent has no extras.
				item = bundle.getParcelable("msg_item");
			}
			
			if (intent.getAction().equals("com.renvanex.swear.OperaAction")) {
				// "type2" is the operation code that SettingAsynTask sends; "position" is the row
				// index, which operation 10 uses to remove the row.
				int type = bundle.getInt("type2");
				int position = bundle.getInt("position");
				
				SettingAsynTask setting = new SettingAsynTask(type, item, position);
				// msgType 5 requires a network. Operation 9 first asks for confirmation, while
				// other operations store swearId and sdid for a later image result and run at
				// once.
				if (item.msgType.equals("5")) {
					if (isNetWorkConnecting(context)) {
						if (type == 9)
							showAnnouFailDialog(type, item);
						else {
							swearId = item.msgContainsId;
							sdid = Preferences.getSdid(MsgListActivity.this);
							if (setting.getStatus() != AsyncTask.Status.RUNNING)
								setting.execute();
						}
						
					} else {
						Utils.showNoNetWorkTips(MsgListActivity.this);
					}
				} else if (item.msgType.equals("1") || item.msgType.equals("6") 
						|| item.msgType.equals("3") || item.msgType.equals("7")) {
					if (setting.getStatus() != AsyncTask.Status.RUNNING)
						setting.execute();
				}	
				
			}
			else if (intent.getAction().equals("com.renvanex.swear.ClickImageAction")) {
				Intent intent2 = new Intent();
				Bundle bundle2 = new Bundle();
				intent2.setClass(MsgListActivity.this, FriendInfoActivity.class);
				bundle2.putString("sdid", item.senderId);
				bundle2.putString("head_image", item.senderHead);
				bundle2.putString("nick_name", item.senderNick);
				bundle2.putBoolean("lizhi", item.isLizhi);
				bundle2.putBoolean("tuzheng", item.isTuzheng);
				bundle2.putBoolean("jiandu", item.isJiandu);
				bundle2.putString("sex", item.senderSex);
				bundle2.putString("banner", item.senderBanner);
				intent2.putExtras(bundle2);
				startActivity(intent2);
			}
		}	
	};
	
	/**
	 * 长按msg item 删除消息
	 */
	private void showOperaDialog(final int position) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setItems(R.array.delete_message_opera, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 is the first entry of the delete_message_opera array. The raw list
				// position goes to DeleteAsynTask, which removes the header offset.
				switch (which) {
				case 0:
					if (isNetWorkConnecting(MsgListActivity.this)) {
						new DeleteAsynTask().execute(new Integer[]{position});
					} else {
						Utils.showNoNetWorkTips(MsgListActivity.this);
					}
					
					dialog.dismiss();
					break;
					
				default:
					break;
				}
			}
		})
		.create();
		dialog.show();
	}
	
	private void getData(int type, int pageNum) {
		// With no network, a load-more gives back its page increment and the refresh animation is
		// ended.
		if (!isNetWorkConnecting(this)) {
			if (type == LIST_LOADMORE_TYPE) {
				page--;
			}
			mListView.onRefreshComplete();
		}
		// The request sends the field page, not pageNum, together with PAGE_SIZE and the constant
		// arguments "1" and "1.6".
		httpRequest(this, this, "Msg-getList", Preferences.getSessionId(MsgListActivity.this),
				getString(R.string.getting_data), String.valueOf(page), String.valueOf(PAGE_SIZE), "1", "1.6");
	}
	
	/**
	 * 跳至誓言详情页
	 */
	private void jumpToDetails(MsgItem item) {
		// Builds the same detail extras as tapping a type 6 or 7 row; SettingAsynTask calls it
		// after operation 11 on a type 6 message.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		intent.setClass(MsgListActivity.this, SwearDetailsActivity.class);
		bundle.putString("sdid", item.userId);
		bundle.putString("swear_id", item.msgContainsId);
		if (item.isDelete == 1) {
			bundle.putString("swear_content", getString(R.string.swear_delete_by_user));
		} else if (item.isDelete == 2) {
			bundle.putString("swear_content", getString(R.string.swear_delete_by_admin));
		} else {
			bundle.putString("swear_content", item.msgContainsContent);
		}
		bundle.putString("head_iamge", item.headItem);
		bundle.putString("sex", item.sex);
		bundle.putString("banner", item.bannerUrl);
		bundle.putString("swear_image", item.msgContainsImage);
		bundle.putString("swear_image_360", item.msgContainsImage360);
		bundle.putLong("swear_time", item.msgContainsTime);
		bundle.putString("nick_name", item.nickName);
		bundle.putInt("status", item.status);
		bundle.putInt("flag", item.flag);
		bundle.putLong("etime", item.etime);
		bundle.putLong("ntime", item.ntime);
		bundle.putInt("is_delete", item.isDelete);
		bundle.putInt("punch", item.punchType);
		
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * 誓言积分动画
	 */
	private void showScoreAnim(int else_Earn_Score) {
		View mAnimView = View.inflate(this, R.layout.add_score_layout, null);
		LinearLayout layout = (LinearLayout) mAnimView.findViewById(R.id.anim_layout);
		TextView scoreText = (TextView) mAnimView.findViewById(R.id.score_text);
		// A score of 5 shows "+5", -3 shows "-3", and 0 shows "0".
		scoreText.setText(else_Earn_Score > 0 ? "+" + else_Earn_Score : "" + else_Earn_Score);
		
		mWindow = new PopupWindow(this);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(500);
	    // 0xffffff has an alpha of zero, so the popup background is fully transparent.
	    mWindow.setBackgroundDrawable(new ColorDrawable(0xffffff));
	    mWindow.setContentView(mAnimView);
	    
	    AnimationSet mAnimSet = new AnimationSet(true);
	    Animation anim = AnimationUtils.loadAnimation(this, R.anim.up_anim);
	    mAnimSet.addAnimation(anim);
	    layout.setAnimation(mAnimSet);
	    
	    // The 1000 ms duration and fill-after apply to the whole set, so the text stays at its end
	    // position until the popup closes.
	    mAnimSet.setDuration(1000);
	    mAnimSet.setFillAfter(true);
	    mAnimSet.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Closing goes through mAnimHandler, which dismisses the popup only if it is still
				// showing.
				mAnimHandler.sendMessage(mAnimHandler.obtainMessage());
			}
		});

	    mWindow.showAtLocation((View) findViewById(R.id.msglist_layout), Gravity.CENTER, 0, 0);
	}
	
	private Handler mAnimHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (mWindow != null && mWindow.isShowing()) {
				mWindow.dismiss();
			}
		}
		
	};

	@Override
	public void onRequestFail(int code, String e) {
		super.onRequestFail(code, e);
		
		// Code 102 shows a timeout tip and 103 a no-network toast; for any code, a pending
		// load-more gives back its page.
		if (code == 102) {
			Utils.showTimeOutTips(this);
		}
		else if (code == 103) {
			Utils.showCustomToast(this, getString(R.string.network_is_not_connecting));
		}
		
		if (type == LIST_LOADMORE_TYPE) {
			page--;
		}
		mListView.onRefreshComplete();
	}

	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		
		// Only responses whose activity tag equals this instance's toString() are handled.
		if (activity.contentEquals(this.toString())) {
			if (type == LIST_REFRESH_TYPE) {
				MsgList.clear();
			}
			if (type == LIST_LOADMORE_TYPE) {
				mMoreArray.clear();
			}
			
			try {
				JSONObject resultJson = new JSONObject(result);
				// Code 0 means success; any other code only undoes a load-more's page increment
				// before the list is redrawn.
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					JSONObject dataJson = resultJson.getJSONObject("data");
					totalMsg = dataJson.optInt("total_rows");
					
					if (totalMsg != 0) {
						JSONArray mRemindJson = dataJson.optJSONArray("remind");
						
						int count = 0;
						
						int msgEndCount = 0;
						int inviteCount = 0;	// 邀请个数
						int recommCount = 0;
						int presentCount = 0;
						int systemCount = 0;
						
						int attention = 0;
						
						// A response without a remind array stops here, before any rows are read
						// or the list is redrawn.
						if (mRemindJson == null)
							return;
						
						// Remind types are grouped as follows: 1–2 invite, 3 and 7 recommend, 4
						// attention, 5–6 end, 8 present, 9, 10 and 12 system. Every type except
						// 999 adds to the total. For example, {1:2, 9:1, 999:4} gives invite 2,
						// system 1 and count 3. The loop's local type hides the field only inside
						// the loop.
						for (int i = 0; i < mRemindJson.length(); i++) {
							JSONObject typeJSON = mRemindJson.optJSONObject(i);
							int type = typeJSON.optInt("type");
							int msgCount = typeJSON.optInt("count");
							
							if (type == 1 || type == 2)
								inviteCount += msgCount;
							if (type == 3 || type == 7)
								recommCount += msgCount;
							if (type == 4)
								attention += msgCount;
							if (type == 5 || type == 6)
								msgEndCount += msgCount;
							if (type == 8)
								presentCount += msgCount;
							if (type == 9 || type == 10 || type == 12)
								systemCount += msgCount;
							if (type != 999)
								count += msgCount;
						}
						
						Preferences.setEndMsgCount(this, msgEndCount);
						Preferences.setInviteMsgCount(this, inviteCount);
						Preferences.setRecommMsgCount(this, recommCount);
						Preferences.setAttenMsgCount(this, attention);
						Preferences.setPresentMsgCount(this, presentCount);
						Preferences.setSystemMsgCount(this, systemCount);
						
						int chatCount = Preferences.getChatCount(this);
						
						Preferences.setMessageElseCount(this, count);
						// The overall badge is the stored chat count plus the count summed above.
						Preferences.setMessageCount(this, chatCount + count);
						
						// Tells listeners that the message counts in Preferences have changed.
						sendBroadcast(new Intent("com.renvanex.swear.UpdateMsgChatTips"));
						
						// Rows are read here only when total_rows is non-zero.
						JSONArray mRowsJson = dataJson.optJSONArray("rows");
						for (int i = 0; i < mRowsJson.length(); i++) {
							JSONObject mRowJson = mRowsJson.optJSONObject(i);
							MsgItem item = MsgJson.getMsgFromJson(this, mRowJson);
							// Each row gets the response's top-level "time" as ntime, which is
							// passed on later as an extra.
							item.ntime = resultJson.optLong("time");
							
							// This type is the field again, since the loop variable is out of
							// scope; load-more rows go to both lists.
							if (type == LIST_LOADMORE_TYPE) {
								mMoreArray.add(item);
							}
							
							MsgList.add(item);
						}
					}
					else {
						setEmptyView();
					}
				} else if (type == LIST_LOADMORE_TYPE) {
					page--;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Runs after success, error codes or a JSON failure, so the refresh indicator is
			// always ended unless the remind array was missing.
			initDataForList(MsgList);
		}
	}
	
	private void initDataForList(ArrayList<MsgItem> mArrayList) {
		if (mArrayList != null && mArrayList.size() != 0) {
			// The adapter is created once over MsgList itself, so later changes to that list only
			// need notifyDataSetChanged.
			if (mActualView.getAdapter() == null) {
				mAdapter = new MsgListAdapter(this, MsgList);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		} else {
			// An empty result shows the empty view and still notifies an existing adapter, so
			// cleared rows disappear.
			setEmptyView();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		
		mListView.onRefreshComplete();
	}
	
	private void setEmptyView() {
	    // A new empty view is inflated on every call and replaces the previous one.
	    View emptyView = View.inflate(this, R.layout.msg_empty_view, null);
	    TextView emptyText = (TextView) emptyView.findViewById(R.id.msg_empty_text);
	    emptyText.setText(getString(R.string.msg_is_empty));
		
		mListView.setEmptyView(emptyView);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);  //统计数据
		
		// Pairs with the registration in onResume.
		unregisterReceiver(mReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Same steps as the top-left button in mClickListener.
		if (from != null && from.equals("n")) {
			Intent intent = new Intent();
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			String baseClass = am.getRunningTasks(1).get(0).baseActivity.getClassName();
			// 主界面不在任务栈底时重新打开主界面
			if (!baseClass.equals("com.renvanex.swear.group.MainGroupActivity")) {
				intent.setClass(MsgListActivity.this, MainGroupActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		
		sendBroadcast(new Intent("com.renvanex.swear.UpdateMsgTips"));
		
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	private class DeleteAsynTask extends AsyncTask<Integer, Void, String> {

		/**
		 * Set in doInBackground and read in onPostExecute, so the removed MsgList index is the
		 * same index that was sent for deletion.
		 */
		int position;
		@Override
		protected String doInBackground(Integer... params) {
			// 列表带有下拉刷新头部，位置需减一
			position = params[0].intValue() - 1;
			
			MsgItem item = (MsgItem) mAdapter.getItem(position);
			String id = item.msgId;
			
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(MsgListActivity.this, 
					"Msg-del", Preferences.getSessionId(MsgListActivity.this), id);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result, such as a failed connection, leaves the list unchanged without any
			// message.
			if (result == null) {
				return;
			}
			
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				// On success the row is removed from the backing list; on failure the server's
				// "data" text is shown as the message.
				if (resultCode == 0) {
					Utils.showCustomToast(MsgListActivity.this, getString(R.string.delete_succ));
					MsgList.remove(position);
					mAdapter.notifyDataSetChanged();
				} 
				else {
					String data = resultJson.optString("data");
					Utils.showCustomToast(MsgListActivity.this, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class SettingAsynTask extends AsyncTask<String, Void, String> {

		/**
		 * Operation code sent as the status; this task handles 9, 10 and 11 specially, and a
		 * failed request on a msgType 1 row resets it to 1.
		 */
		private int type;
		private MsgItem mItem;
		private String msgId;
		private int position;
		private int tapPosition;
		
		/**
		 * pos is used only when operation 10 removes a row.
		 */
		public SettingAsynTask(int opType, MsgItem item, int pos) {
			type = opType;
			mItem = item;
			position = pos;
		}
		
		@Override
		protected String doInBackground(String... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			// msgId is captured in onPreExecute on the UI thread, before this request runs.
			String result = conn.httpRequest(MsgListActivity.this, 
					"Msg-setStatus", Preferences.getSessionId(MsgListActivity.this), 
					String.valueOf(type), msgId, "1.6");
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// With no response, only the tip opened in onPreExecute is closed.
			if (result == null) {
				if (toast != null && toast.isShowing()) {
					toast.dismiss();
					toast = null;
				}
				return;
			}
			
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					// Any successful operation flags the "me" page for a refresh.
					mApp.setMyPageRefresh(true);	//标识“我”界面刷新
					
					// Operation 9 stores the score gain and the new score in CommParam; the gain
					// drives the animation below.
					if (type == 9) {
						JSONObject dataJson = resultJson.getJSONObject("data");
						
						CommParam.Else_Earn_Score = dataJson.optInt("score_earn", 0);
						CommParam.Score = dataJson.getInt("score");
						
						Utils.showCustomToast(MsgListActivity.this, getString(R.string.annouced_swear_complete));
					}
					// Operation 10 removes the row at the broadcast position.
					if (type == 10) {
						MsgList.remove(position);
						mAdapter.notifyDataSetChanged();
					} else 
					if (type == 11) {
						if (mItem.msgType.equals("1")) {
							JSONObject dataJson = resultJson.getJSONObject("data");
							
							CommParam.Else_Earn_Score = dataJson.optInt("score_earn", 0);
							CommParam.Score = dataJson.getInt("score");
							
							Utils.showCustomToast(MsgListActivity.this, getString(R.string.accept_succ));
						}
						if (mItem.msgType.equals("5")) {
							JSONObject dataJson = resultJson.getJSONObject("data");
							
							CommParam.Else_Earn_Score = dataJson.optInt("score_earn", 0);
							CommParam.Score = dataJson.getInt("score");
						} else 
						if (mItem.msgType.equals("6"))
							jumpToDetails(mItem);
						else if (mItem.msgType.equals("3") || mItem.msgType.equals("7")) {
							
							Bundle b = new Bundle();
							b.putString("type", "4");
							b.putString("swear_id", mItem.msgContainsId);
							b.putString("sdid", mItem.msgContainsSdid);
							b.putString("comment_id", mItem.msgCommId);
							b.putString("nick_name", mItem.senderNick);
							b.putInt("position", tapPosition);
							
							Intent i = new Intent(MsgListActivity.this, DetailsCommActivity.class);
							i.putExtras(b);
							
							startActivity(i);
						}
						
						mAdapter.notifyData(mItem, type);
					}
				} 
				else {
					String data = resultJson.optString("data");
					
					// On failure the item's msgStatus is set to "12" and the server's "data" text
					// is shown.
					mItem.msgStatus = "12";
					
					if (mItem.msgType.contentEquals("1"))
						type = 1;
					
					Utils.showCustomToast(MsgListActivity.this, data);
				}
				
				if (toast != null && toast.isShowing()) {
					toast.dismiss();
					toast = null;
				}
				
				// Any non-zero score gain is animated once and then reset, so a later operation
				// does not show it again.
				if (CommParam.Else_Earn_Score != 0) {
					showScoreAnim(CommParam.Else_Earn_Score);
					CommParam.Else_Earn_Score = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Tip text: msgType 5 with operation 9 or 11, or msgType 1, 3 or 6 with operation 10,
			// get a resource string; every other pair shows an empty tip.
			String tips = "";
			
			if (mItem.msgType.equals("5")) {
				if (type == 9) {
					tips = getString(R.string.annoucing);
				} else if (type == 11) {
					tips = getString(R.string.annoucing);
				} 
			} else if (mItem.msgType.equals("3") || mItem.msgType.equals("1") 
					|| mItem.msgType.equals("6")) {
				if (type == 10) {
					tips = getString(R.string.ingore_system_msg);
				} 
			}
			
			msgId = mItem.msgId;
			
			tipsDialog(MsgListActivity.this, tips, false);
		}
	}
	
	private void showAnnouFailDialog(final int type, final MsgItem item) {
		// Confirms operation 9 before it runs. Position 0 is passed because only operation 10 uses
		// the position.
		mDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.confirm_annou_fail)
		.setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new SettingAsynTask(type, item, 0).execute();
				
				mDialog.dismiss();
				mDialog = null;
			}
		}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialog.dismiss();
				mDialog = null;
			}
		}).create();
		
		mDialog.show();
	}
	
	private String getImagePath(Uri uri) {
		// Content URIs are resolved through MediaStore's DATA column of the first row, and file
		// URIs use their path. Any other scheme returns the empty string, which makes
		// onActivityResult return.
		String schemeString = uri.getScheme();
		String img_path = "";
		if (schemeString.equals("content")) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor actualimagecursor = managedQuery(uri, proj, null, new String[]{}, null);  
		int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
		actualimagecursor.moveToFirst();  
		img_path = actualimagecursor.getString(actual_image_column_index);  
		
		// Build.VERSION.SDK is a string, so it is parsed before the comparison.
		if(Integer.parseInt(Build.VERSION.SDK) < 14) // 低于 API 14 时手动关闭游标
			actualimagecursor.close();
		}
		else if (schemeString.equals("file")) {
			img_path = uri.getPath();
		}
		return img_path;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request code 1 reads the fixed temp.jpg on external storage, and request code 0
			// resolves the returned URI. Both open DetailsCommActivity with type "1", the image
			// path and the stored swearId and sdid.
			if (requestCode == 1) {
				String path = Environment.getExternalStorageDirectory() + "/temp.jpg";
				
				if (path == null || path.equals(""))
					return;
				
				Intent intent = new Intent(this, DetailsCommActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "1");
				bundle.putString("swear_id", swearId);
				bundle.putString("image_url", path);
				bundle.putString("sdid", sdid);
				
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (requestCode == 0) {
				mPhotoUri = data.getData();	
				String path = getImagePath(mPhotoUri);
				
				if (path == null || path.equals(""))
					return;
				
				Intent intent = new Intent(this, DetailsCommActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "1");
				bundle.putString("swear_id", swearId);
				bundle.putString("image_url", path);
				bundle.putString("sdid", sdid);
				
				intent.putExtras(bundle);
				startActivity(intent);
			} 
		}
	}
}
