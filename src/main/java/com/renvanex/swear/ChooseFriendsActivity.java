/*
 * Lets the user pick up to 20 friends to invite, from a collapsible list of frequent contacts
 * shown as a header above the full friend list. Two background tasks load both lists. The friend
 * task links each friend to its twin in the frequent list through the positionA/positionB indexes,
 * then pre-ticks the ids passed in the intent. Every tick path updates the shared UserCheck flags
 * and the inviteUser list, then redraws the strip of chosen heads through initGridView. Confirming
 * joins the chosen users into comma-separated strings that are returned as the activity result.
 */
package com.renvanex.swear;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.UserCheck;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.function.UserJson;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 选择好友添加到宣言对象
 *
 */
public class ChooseFriendsActivity extends AbstractActivity{
		
	/**
	 * Maps each previously chosen user id to the status it arrived with, so confirming keeps that
	 * status for them and gives "0" to newly added users.
	 */
	private HashMap<String, String> inviters = new HashMap<String, String>();  //之前选择的好友的状态
	
	/**
	 * The friend rows on screen; the search box rebuilds this list in place from searchArray, so
	 * the adapter, which holds the same list, sees each filter result.
	 */
	private ArrayList<UserCheck> mFriArray;
	/**
	 * Frequent contacts shown in the header list; each entry's positionB points at its twin row in
	 * the friend list.
	 */
	private ArrayList<UserCheck> mSupArray;
	
	private ImageView supImage;
	
		
    /**
     * Comma-separated user ids chosen before this screen opened; an empty string means nothing is
     * pre-ticked.
     */
    private String hasChooseId = "";
    
    /**
     * Sent with the new id list when the caller is the details screen.
     */
    private String swearId = "";
    
    /**
     * Name of the calling screen; only "SwearDetailsActivity" triggers the server update on
     * confirm.
     */
    private String lastActivity = "";
    
    /**
     * Comma-separated statuses, parallel to hasChooseId by index.
     */
    private String statue = "";
		
	private ListView mSupListView;//常用好友
	private ListView mFriListView;
	
	/**
	 * Result buffers, filled in selection order when the confirm button is pressed.
	 */
	private StringBuffer returnName;
	private StringBuffer returnSdid;
	private StringBuffer returnImgurl;
	private StringBuffer returnStatues;
	
	private RelativeLayout FriPullLayout;
	private RelativeLayout SupPullLayout;
	
	UserItemAdapter itemAdapter ;
    UserItemAdapter supAdapter;
	
    private LinearLayout SupLayout;
    
	/**
	 * Width in pixels of one cell in the chosen-heads strip: 45dp rounded, e.g. density 2.0 gives
	 * 45*2.0+0.5 = 90.5, cast to 90.
	 */
	private int scaleWidth;
	
	private View headView;
	
	private Button mCommButton;
	
	private SwearApplication mApp;
	
	private Button findBtn;
	private TextView emptyText;
	
	private GridView mGridView;
	
	private EditText searchEdit;
	/**
	 * Unfiltered friend list as loaded; the source for search and for unticking a user by id.
	 */
	private ArrayList<UserCheck> searchArray;
	
    private ArrayList<UserCheck> inviteUser; //被选的邀请用户
    
    private HorizontalScrollView mScrollView;//GridView的水平滚动
    
    private ImageAdapter mAdapter;
    
    private LinearLayout.LayoutParams mLayoutParams;//设定最最外层滚动的视图的宽度大小
	
	/**
	 * Right-hand compound drawable of the search box, used as its clear button.
	 */
	private Drawable mRightDrawable;
	
	//网络请求完成状态
	private boolean isFriFinish;
	/**
	 * The loading dialog is dismissed only after both load tasks have posted.
	 */
	private boolean isSupFinish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		mApp = (SwearApplication) getApplication();
		// Both loads run concurrently; the friend task links to frequent entries using whatever
		// mSupArray holds when it posts.
		new getSupUserAsyn().execute();
		new getAttUserAsyn().execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reloads friends only when the application-wide flag says the friend list has changed.
		if(mApp.isFriendsRefresh())
		new getAttUserAsyn().execute();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.choose_friends_layout;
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
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(null != bundle){
			hasChooseId = bundle.getString("choose_value");
			lastActivity = bundle.getString("lastActivity");
			swearId = bundle.getString("swearId");
			statue = bundle.getString("statues");
		}

        // Ids and statuses are paired by index, e.g. "7,9" with "2,0" maps 7→2 and 9→0.
        String[] sdids = hasChooseId.split(",");
        if(statue != null){
          String[] statues = statue.split(",");
          for(int i = 0;i < sdids.length;i++){
        	  inviters.put(sdids[i], statues[i]);
          }
        }
        
		scaleWidth = (int)(45 * SwearApplication.PIXEL_DENSITY+0.5f);
		
		searchArray = new ArrayList<UserCheck>();
		
		mFriListView = (ListView) findViewById(R.id.friends_list); 
		
		// The header carries the frequent list and both pull bars, so they scroll with the friend
		// list.
		headView = View.inflate(ChooseFriendsActivity.this, R.layout.choose_header_layout, null);
		mSupListView = (ListView) headView.findViewById(R.id.sup_list);
		supImage = (ImageView) headView.findViewById(R.id.sup_arrow_img);
		SupLayout = (LinearLayout) headView.findViewById(R.id.sup_layout);
		FriPullLayout = (RelativeLayout) headView.findViewById(R.id.friendlist_layout_pull);
		SupPullLayout = (RelativeLayout) headView.findViewById(R.id.sup_layout_pull);
		
		// Tapping the frequent bar toggles the list's visibility and flips the arrow icon to
		// match.
		SupPullLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 if (mSupListView.getVisibility() == View.GONE){
			    		mSupListView.setVisibility(View.VISIBLE);
			    		supImage.setImageResource(R.drawable.arrow_up);
		                } else if (mSupListView.getVisibility() == View.VISIBLE){
		                	mSupListView.setVisibility(View.GONE);
		                	supImage.setImageResource(R.drawable.arrow_down);
		                }
			}
		});
		
		searchEdit = (EditText) findViewById(R.id.friends_search_edit);
		searchEdit.addTextChangedListener(new TextWatcher()  
        {  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before,  
                    int count)  
            {   
            }  
  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count,  
                    int after)  
            {   
            }  
  
            @Override  
            public void afterTextChanged(Editable s)  
            {  
            	String txt = s.toString().toLowerCase();
            	// Filtering waits until friends have loaded, since searchArray is empty before
            	// then.
            	if(searchArray.size() != 0 &&searchArray!=null){
            		mFriArray.clear();
            		for (UserCheck item : searchArray)
            		{
            			String nick = item.nickName.toLowerCase();
            			// txt and nick are lower-case, so this matches any nickname containing it,
            			// in any case and position. An empty txt matches every nickname, which
            			// restores the whole of searchArray.
            			if (nick.indexOf(txt) != -1||nick.startsWith(txt)||nick.startsWith(txt.toLowerCase())||nick.startsWith(txt.toUpperCase()))
            				mFriArray.add(item);
            		}
            		try{
            			 // While text is entered the header is removed so matches start at the
            			 // top; when the text is cleared the header comes back. ListView on older
            			 // platform versions accepts a header only while it has no adapter, so the
            			 // adapter is cleared, the header is added and a fresh adapter is set.
            			 if(!txt.contentEquals("")){
            				if(mFriListView.getHeaderViewsCount()==1)
            				mFriListView.removeHeaderView(headView);
            				
            			 }else{
            	              if(mFriListView.getHeaderViewsCount()==0){
            	              mFriListView.setAdapter(null);
							mFriListView.addHeaderView(headView);
            	              }
							itemAdapter = new UserItemAdapter(ChooseFriendsActivity.this, 2, mFriArray);
							mFriListView.setAdapter(itemAdapter);
						}
            			itemAdapter.notifyDataSetChanged();
            		}catch(Exception f){
            			f.printStackTrace();
            		}
            	}
            	}  
        });  
		// Compound drawables come in left, top, right, bottom order, so index 2 is the right one.
		mRightDrawable = searchEdit.getCompoundDrawables()[2];  
		searchEdit.setOnTouchListener(new View.OnTouchListener()  
		{  
		   @Override  
		   public boolean onTouch(View v, MotionEvent event)  
		   {  
		       if (mRightDrawable != null  
		               && event.getAction() == MotionEvent.ACTION_UP)  
		       {  
		           // A release counts as a tap on the clear icon when x lies past width minus
		           // right padding minus icon width, e.g. 600-10-40 = 550, so any x above 550
		           // clears the text.
		           float x = event.getX();  
		           // 判断触摸点是否在水平范围内
		           boolean isInnerWidth = (x > (searchEdit.getWidth()  
		                   - searchEdit.getPaddingRight() - mRightDrawable.getIntrinsicWidth()));  
		           if (isInnerWidth)  
		           {  
		        	   searchEdit.setText("");
		               // After clearing, the frequent section reappears only if it has entries.
		               if(mSupArray!=null&&mSupArray.size()>0)SupLayout.setVisibility(View.VISIBLE);
		                else{
		                	SupLayout.setVisibility(View.GONE);
		                }
		           }  
		       }  
		       // Returning false lets the EditText still handle the touch as usual.
		       return false;  
		   }  
		});  
		
		mCommButton = (Button) findViewById(R.id.choose_com_btn);
		mCommButton.setText(R.string.comm_btn_text);
		mCommButton.setOnClickListener(mClickListener);
		
		mScrollView = (HorizontalScrollView) findViewById(R.id.friends_head_horizon);
		inviteUser = new ArrayList<UserCheck>();
		
		mGridView = (GridView) findViewById(R.id.friend_head_grid); 
		mFriArray = new ArrayList<UserCheck>();
		mSupArray = new ArrayList<UserCheck>();
		
		mFriListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 belongs to the header view while it is attached (the filter removes
				// it), so friend rows map to mFriArray past the header rows the list holds now.
				if(position-mFriListView.getHeaderViewsCount() >= 0){
					// The row's checkbox is toggled first, and its new state decides whether this
					// tap adds or removes the user.
					UserCheck item = mFriArray.get(position-mFriListView.getHeaderViewsCount());
					UserItemAdapter.ViewHolder holder = (UserItemAdapter.ViewHolder) view.getTag();
					holder.mCheckBox.toggle();
					// Unticked: drop the user from inviteUser by id and clear the frequent twin's
					// tick.
					if(!holder.mCheckBox.isChecked()){
						item.isCheckFlag = false;
						for(int i = 0; i < inviteUser.size(); i++){
							if(inviteUser.get(i).userId.equals(item.userId)){
								inviteUser.remove(i);
								initGridView();//同时把滚动列表里对应项移除
								break;
							}
						}
						if(item.positionA >= 0){
							mSupArray.get(item.positionA).isCheckFlag = false;
							supAdapter.notifyDataSetChanged();
						}
						// Once the strip holds 5 or more heads, it scrolls back one cell per
						// removal so it follows the shrinking end.
						if(inviteUser.size() >=5){
							mScrollView.scrollBy(-scaleWidth, 0);
						}
						return;
					}
					// At 20 selections the tap is undone: flag and checkbox revert and a toast is
					// shown.
					if(inviteUser.size() >= 20){
						item.isCheckFlag = false;
						holder.mCheckBox.setChecked(false);
						Utils.showCustomToast(ChooseFriendsActivity.this, getString(R.string.choose_more_invite));
					}else{
						item.isCheckFlag = true;
						// The index is range-checked before it is used to tick the frequent twin.
						if(item.positionA >= 0 && item.positionA < mSupArray.size()){
							mSupArray.get(item.positionA).isCheckFlag = true;
							supAdapter.notifyDataSetChanged();
						}
						inviteUser.add(item);
						initGridView();
						// From the 5th selection onward, each addition scrolls the strip one cell
						// forward to keep the newest head in view.
						if(inviteUser.size() >=5 && inviteUser.size()<=20){
							mScrollView.scrollBy(scaleWidth, 0);
						}
					}				
				}
			}	
		});

		// Mirrors the friend-list click; here the twin is found through positionB, and unticking
		// clears matches by id in searchArray.
		mSupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    
				// This list has no header, so the position indexes mSupArray directly.
				UserCheck item = mSupArray.get(position);
				UserItemAdapter.ViewHolder holder = (UserItemAdapter.ViewHolder) view.getTag();
				holder.mCheckBox.toggle();
				
				if(!holder.mCheckBox.isChecked()){
					item.isCheckFlag = false;
					for(int i = 0; i < inviteUser.size(); i++){
						if(inviteUser.get(i).userId.equals(item.userId)){
							inviteUser.remove(i);
							initGridView();
							break;
						}
					}
					// The same user is unticked in the friend rows, matched by id.
					for(UserCheck friend : searchArray){
						if(friend.userId.equals(item.userId)){
							friend.isCheckFlag = false;
						}
					}
					itemAdapter.notifyDataSetChanged();
					
					if(inviteUser.size() >=5){
						mScrollView.scrollBy(-scaleWidth, 0);
					}
					return;
				}
				if(inviteUser.size() >= 20){
					item.isCheckFlag = false;
					holder.mCheckBox.setChecked(false);
					Utils.showCustomToast(ChooseFriendsActivity.this, getString(R.string.choose_more_invite));
				}else{
					item.isCheckFlag = true;
					if(item.positionB >= 0 && item.positionB < mFriArray.size()){
						mFriArray.get(item.positionB).isCheckFlag = true;
						itemAdapter.notifyDataSetChanged();
					}
					inviteUser.add(item);
					initGridView();
					if(inviteUser.size() >=5 && inviteUser.size()<=20){
						mScrollView.scrollBy(scaleWidth, 0);
					}
				}
			}
		});
		
		// The strip starts empty; its width and column count always track inviteUser.size(), e.g.
		// 3 chosen at a 90px cell gives 270px and 3 columns.
		mLayoutParams = new LinearLayout.LayoutParams(scaleWidth * inviteUser.size(), android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		mGridView.setLayoutParams(mLayoutParams);
		mAdapter = new ImageAdapter(this, inviteUser);
        mGridView.setAdapter(mAdapter);
        mGridView.setColumnWidth(8);
        mGridView.setNumColumns(inviteUser.size());
        // Tapping a head removes that user and clears their ticks in both lists.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The user is read before removal because the position refers to the list as it is
				// now.
				UserCheck user = inviteUser.get(position);
				if(user.positionA >= 0){
					mSupArray.get(user.positionA).isCheckFlag = false;
					supAdapter.notifyDataSetChanged();
				}
				for(UserCheck friend : searchArray){
					if(friend.userId.equals(user.userId)){
						friend.isCheckFlag = false;
					}
				}
				itemAdapter.notifyDataSetChanged();
				inviteUser.remove(position);
                itemAdapter.notifyDataSetChanged();
				initGridView();
			}
		});
        
        // The back button from the base layout shares the same listener as confirm and find.
        mLeftBtn.setOnClickListener(mClickListener);

		returnName = new StringBuffer();
		returnSdid = new StringBuffer();
		returnImgurl = new StringBuffer();
		returnStatues = new StringBuffer();
		
		emptyText = (TextView) findViewById(R.id.friends_list_empty);
		
		findBtn = (Button) findViewById(R.id.find_friends_btn);
		findBtn.setOnClickListener(mClickListener);
	}
	
	/**
	 * Rebuilds inviteUser from an id string once friends are loaded: for each id in order, every
	 * friend with that id is ticked, its frequent twin is ticked and it is added, with the status
	 * at the same index copied onto it. Selection order therefore follows the id string.
	 */
	private void checkSetValue(String values){
		if(inviteUser != null){
			inviteUser.clear();
		}
		String[] s = values.split(",");
		String[] s1 = null;
		if(statue != null){
			s1 = statue.split(",");
		}
		for(int i = 0; i < s.length; i++) {			
		        for(int j = 0; j< mFriArray.size(); j++){
		        	if(mFriArray.get(j).userId.equals(s[i])){
		        		mFriArray.get(j).isCheckFlag = true;
		        		// positionB is reset to the row's current index j.
		        		mFriArray.get(j).positionB = j;
		        		itemAdapter.notifyDataSetChanged();
		        		if(mFriArray.get(j).positionA >= 0){
		        			mSupArray.get(mFriArray.get(j).positionA).isCheckFlag = true;
		        			supAdapter.notifyDataSetChanged();
		        		}
		        		if(s1 != null && s1[i] != null){
		        			mFriArray.get(j).statue = s1[i];
		        		}
		        		inviteUser.add(mFriArray.get(j));
		        	}
		        }
		    }
		mLayoutParams = new LinearLayout.LayoutParams(scaleWidth * inviteUser.size(), android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		mGridView.setLayoutParams(mLayoutParams);
		mGridView.setColumnWidth(8);
        mGridView.setNumColumns(inviteUser.size());
        mAdapter.notifyDataSetChanged();  	
        // The count is shown on the button only for 1 to 20 selections.
        if(inviteUser.size() >= 1 && inviteUser.size()<21){
        mCommButton.setText(getString(R.string.comm_btn_text)+"("+inviteUser.size()+")");
         }
		}
	

	/**
	 * Handles back (just closes), confirm (returns the selection) and find (opens the recommend
	 * screen).
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			case R.id.top_left_btn:
				finish();
				break;
			case R.id.choose_com_btn:
				int i;
				// Builds four parallel comma-separated strings in selection order, e.g. user 7
				// (arrived with status 2) then new user 9 gives sdids "7,9" and statues "2,0".
				for(i = 0;i<inviteUser.size();i++){
					returnName.append(inviteUser.get(i).nickName);
					returnSdid.append(inviteUser.get(i).userId);
					returnImgurl.append(inviteUser.get(i).headItem);
					if(inviters.containsKey(inviteUser.get(i).userId)){
                      returnStatues.append(inviters.get(inviteUser.get(i).userId));
					}
					else{
						returnStatues.append("0");
					}
					if(i!=inviteUser.size()-1){
						returnName.append(",");
						returnSdid.append(",");
						returnImgurl.append(",");
						returnStatues.append(",");
					}
				}
				// From the details screen the ids are also posted as a JSON array with swearId,
				// e.g. "7,9" becomes ["7","9"]; the result is returned without waiting for that
				// request.
				if(lastActivity.equals("SwearDetailsActivity")){
					JSONArray sdJson = new JSONArray();
					String[] sid = returnSdid.toString().split(",");
					for(i = 0; i<sid.length;i++)
						sdJson.put(sid[i]);
					new UpdateInviterSyns().execute(swearId,sdJson.toString());
				}
                
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("nick", returnName.toString());
				bundle.putString("sdids", returnSdid.toString());
				bundle.putString("imgurls", returnImgurl.toString());
				bundle.putString("statues", returnStatues.toString());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.find_friends_btn:
				startActivity(new Intent(ChooseFriendsActivity.this, RecommendFriendsActivity.class));
				break;
			}
		}
	};
	
	@Override
	protected String getTitleName() {
		return getString(R.string.choose_cotrol_friends);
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
	 * getCount reads the list passed in, while getView picks mSupArray for type 1 and mFriArray
	 * otherwise; the callers pass those same lists, so counts and rows agree.
	 */
	public class UserItemAdapter extends BaseAdapter{
		
		private Context mContext;
		public ArrayList<UserCheck> Array;
		private AQuery aq;
		private int type;
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// A null observer is ignored instead of being passed to the base class.
			if(observer!=null){
				super.unregisterDataSetObserver(observer);	
			}			
		}

		public UserItemAdapter(Context c, int t, ArrayList<UserCheck> a){ 
			Array = a;
			mContext = c;
			type = t;
			aq = new AQuery(c);
		}
		
		@Override
		public int getCount() {
			return Array.size();
		}

		@Override
		public Object getItem(int position) {
			return Array.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// New rows get a ViewHolder stored in the tag; recycled rows reuse it.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.friends_list_item, null);
				mHolder = new ViewHolder();
				mHolder.mTextView = (TextView) convertView.findViewById(R.id.friends_nick_text);
				mHolder.mImageView = (ImageView) convertView.findViewById(R.id.friends_head_image);
				mHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.friends_check);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			UserCheck item;
		    if(type == 1){
		    	item = mSupArray.get(position);
		    }else{
		    	item = mFriArray.get(position);
		    }
			
			mHolder.mCheckBox.setVisibility(View.VISIBLE);
			mHolder.mCheckBox.setChecked(item.isCheckFlag);
			mHolder.mTextView.setText(item.nickName);
			// recycle binds AQuery to this row, so the id lookup finds this row's image; the image
			// is cached in memory and on file, falls back to the default head and is rounded in
			// the callback.
			aq.recycle(convertView);
			aq.id(R.id.friends_head_image).image(item.headItem,true, true, 0, R.drawable.default_male_head, new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					Bitmap output = Utils.roundImage(bm);
				    iv.setImageBitmap(output);
				}
			});
			
			// Tapping the head broadcasts the user id under "ssid" on an action made from the
			// context's class name; rows without an id get no listener.
			if(item.userId != null && !item.userId.equals("")){
				final UserCheck check = item;
				mHolder.mImageView.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("ssid", check.userId);
							Intent intent = new Intent(mContext.getClass().getName()
									+ "com.renvanex.swear.ClickImageAction");
							intent.putExtras(bundle);
							mContext.sendBroadcast(intent);
						}
				});
			}
			
            final ViewHolder holder = mHolder;
			final UserCheck check = item;
			
			// Direct taps on the box follow the row-click rules: limit 20, twin update and strip
			// scroll, with type choosing which twin list to update.
			mHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox has already toggled itself when onClick runs, so its state is
					// the new one.
					if(!holder.mCheckBox.isChecked()){
						check.isCheckFlag = false;
						for(int i = 0; i < inviteUser.size(); i++){
							if(inviteUser.get(i).userId.equals(check.userId)){
								inviteUser.remove(i);
								initGridView();
								break;
							}
						}
						if(type == 1){
							for(UserCheck friend : searchArray){
								if(friend.userId.equals(check.userId)){
									friend.isCheckFlag = false;
								}
							}
							itemAdapter.notifyDataSetChanged();
						}else{
							if(check.positionA >= 0 ){
								mSupArray.get(check.positionA).isCheckFlag = false;
								supAdapter.notifyDataSetChanged();
							}
						}
						if(inviteUser.size() >= 5){
							mScrollView.scrollBy(-scaleWidth, 0);
						}
						return;
					}
					if(inviteUser.size() >= 20){
						check.isCheckFlag = false;
						holder.mCheckBox.setChecked(false);
						Utils.showCustomToast(ChooseFriendsActivity.this, getString(R.string.choose_more_invite));
					}else{
						check.isCheckFlag = true;
						if(type == 1){
							if(check.positionB >= 0 && check.positionB < mFriArray.size()){
								mFriArray.get(check.positionB).isCheckFlag = true;
								itemAdapter.notifyDataSetChanged();
							}
						}else{
							if(check.positionA >= 0 && check.positionA < mSupArray.size()){
								mSupArray.get(check.positionA).isCheckFlag = true;
								supAdapter.notifyDataSetChanged();
							}
						}
						inviteUser.add(check);
						initGridView();
						if(inviteUser.size() >= 5 && inviteUser.size()<=20){
							mScrollView.scrollBy(scaleWidth, 0);
						}
					}
				}
			});		
			return convertView;
		}
		
		 public class ViewHolder {
			TextView mTextView;
			ImageView mImageView;
			public CheckBox mCheckBox;
		}		
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Resizes the strip to one scaleWidth cell per chosen user and refreshes the button label; it
	 * is called after every change to inviteUser.
	 */
	public void initGridView(){
		mLayoutParams = new LinearLayout.LayoutParams(scaleWidth * inviteUser.size(), android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		mGridView.setLayoutParams(mLayoutParams);
		mGridView.setColumnWidth(8);
       	mGridView.setNumColumns(inviteUser.size());
       	mAdapter.notifyDataSetChanged();
        // Shows the count in the label for 1 to 20 selections and the plain text otherwise.
        if(inviteUser.size() >= 1 && inviteUser.size()<=20){
        mCommButton.setText(getString(R.string.comm_btn_text)+"("+inviteUser.size()+")");
         }else{
           mCommButton.setText(getString(R.string.comm_btn_text));
          }
	}

	/**
	 * Supplies one rounded head image per chosen user for the strip.
	 */
	public static class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private AQuery aq;
		private ArrayList<UserCheck> array;
		
		public ImageAdapter(Context c, ArrayList<UserCheck> a) {
			mContext = c;
			array = a;
			aq = new AQuery(c);
		}
		
		public int getCount() {
			return array.size();
		}

		public Object getItem(int position) {
			return array.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
    		ImageView i;
			if (convertView == null) {
	        	i = new ImageView(mContext);
	        	// The view tags itself, so a recycled view yields the same ImageView back.
	        	i.setTag(i);
	        } else{
	            i = (ImageView) convertView.getTag();
	        }
    		i.setScaleType(ImageView.ScaleType.FIT_XY);
			// 40dp in pixels, rounded, used for both sides of the square image.
			int value = (int)(40 * SwearApplication.PIXEL_DENSITY+0.5f);
			i.setLayoutParams(new AbsListView.LayoutParams(value,value));
			String url = array.get(position).headItem;
			aq.id(i).image(url,true, true, 0, R.drawable.default_male_head, new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					Bitmap output = Utils.roundImage(bm);
				    iv.setImageBitmap(output);
				}
			});
    		return i;
		}
	}
	
	/**
	 * Sums the measured heights of the first item rows plus one divider per row and sets that as
	 * the list height, so the list nested in the header shows every row, e.g. 3 rows of 120px with
	 * 2px dividers gives 366px. measure(0,0) passes UNSPECIFIED specs.
	 */
	private void setListViewHeight(ListView listView,BaseAdapter adapter,int item){		
		int totalHeight = 0;
		for (int i = 0, len = item; i < len; i++) {
		View listItem = adapter.getView(i, null, listView);
		listItem.measure(0, 0); // 计算子项View 的宽高
		totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
		+ (listView.getDividerHeight() * (item));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	//获取所有好友
    public class getAttUserAsyn extends AsyncTask<String, Void, String> {
    ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(ChooseFriendsActivity.this,"Relation-getAList" ,Preferences.getSessionId(ChooseFriendsActivity.this), 
					Preferences.getSdid(ChooseFriendsActivity.this), String.valueOf(1), String.valueOf(1000), String.valueOf(1));
			return result;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
			isFriFinish = false;
			// A loading dialog is opened only if the base class has none showing.
			if(toast == null){
				tipsDialog(ChooseFriendsActivity.this, getString(R.string.getting_data), false);
			}
		}
		@Override
		protected void onPostExecute(String result) {
			isFriFinish = true;
			// Whichever task posts second dismisses the dialog.
			if (toast != null&&isFriFinish&&isSupFinish) {
				toast.dismiss();
			}
			// A null result leaves the current lists untouched.
			if (result != null) {			
				super.onPostExecute(result);			
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					JSONObject dataJson = resultJson.optJSONObject("data");
					JSONArray rowJson = dataJson.optJSONArray("rows");
					// Both lists are cleared first so that a reload replaces the rows instead of
					// appending to them.
					mFriArray.clear();
					searchArray.clear();
					if(rowJson!=null&&rowJson.length()>0){
						for(int i=0;i<rowJson.length();i++){
							JSONObject itemJson = rowJson.getJSONObject(i);
							UserCheck user = UserJson.getFUserFromJson( itemJson);
							// positionB is the row index; the inner loop stamps each frequent
							// entry it scans with its own index and, on an id match, links both
							// ways, e.g. friend row 4 matching frequent entry 1 gets positionA 1,
							// and the entry gets positionB 4.
							user.positionB = i;
							for(int j = 0; j < mSupArray.size(); j++){
								mSupArray.get(j).positionA = j;
								if(mSupArray.get(j).userId.equals(user.userId)){
									user.positionA = j;
									mSupArray.get(j).positionB = i;
									break;
								}
							}
							mFriArray.add(user);
							searchArray.add(user);
						}							
					}
					// No friends: hide the friends bar and show the empty text and the find button
					// instead.
					if(mFriArray.size() == 0){
						FriPullLayout.setVisibility(View.GONE);
						emptyText.setVisibility(View.VISIBLE);
						findBtn.setVisibility(View.VISIBLE);
					}else{
						FriPullLayout.setVisibility(View.VISIBLE);
						emptyText.setVisibility(View.GONE);
						findBtn.setVisibility(View.GONE);
					}
					
					itemAdapter = new UserItemAdapter(ChooseFriendsActivity.this, 2, mFriArray);
					// The header is added only once, because reloads reuse the same header view.
					if(mFriListView.getHeaderViewsCount() == 0){
						mFriListView.addHeaderView(headView);
					}
					mFriListView.setAdapter(itemAdapter);
					//选中
					if(!hasChooseId.equals("")){
						checkSetValue(hasChooseId);
					}
				 }
			  }catch (JSONException e) {
				e.printStackTrace();
			  }			
			}
		}	
	}
    
    /**
     * Loads frequent contacts into mSupArray, appending to what it holds, and sizes the header
     * list to fit them.
     */
    public class getSupUserAsyn extends AsyncTask<String, Void, String> {
        ConnectionHelper conn;
		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(ChooseFriendsActivity.this,"Relation-getFrequSuper", 
					Preferences.getSessionId(ChooseFriendsActivity.this));
			return result;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
			isSupFinish = false;
			if(toast == null){
				tipsDialog(ChooseFriendsActivity.this, getString(R.string.getting_data), false);
			}
		}
		@Override
		protected void onPostExecute(String result) {
			isSupFinish = true;
			if (toast != null&&isFriFinish&&isSupFinish) {
				toast.dismiss();
			}
			if (result != null) {
				super.onPostExecute(result);			
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					JSONArray dataJson = resultJson.optJSONArray("data");
					if(dataJson !=null){
						for(int i=0;i<dataJson.length();i++){
							JSONObject itemJson = dataJson.getJSONObject(i);
							UserCheck user = UserJson .getFUserFromJson(itemJson);
							mSupArray.add(user);
						}
						}						
						}
				// The adapter and height are set whenever the response parses, even when the code
				// is not 0.
				supAdapter = new UserItemAdapter(ChooseFriendsActivity.this, 1, mSupArray);
				setListViewHeight(mSupListView, supAdapter, mSupArray.size());
				mSupListView.setAdapter(supAdapter);
				
				if(mSupArray.size() == 0){
					SupLayout.setVisibility(View.GONE);
				}else{
					SupLayout.setVisibility(View.VISIBLE);
				}
			  }catch (JSONException e) {
				e.printStackTrace();
			  }
			}
		}
     }	
    
    	/**
    	 * Posts swearId and the JSON id array to the server in the background.
    	 */
    	public class UpdateInviterSyns extends AsyncTask<String, Integer, String>{
	    	
			private ConnectionHelper conn; 
			@Override
			protected String doInBackground(String... params) {
				String result = conn.httpRequest(ChooseFriendsActivity.this,"Weibo-updateInvite",
						Preferences.getSessionId(ChooseFriendsActivity.this),params[0],params[1]);
				return result;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				conn = ConnectionHelper.getInstance();
			}			
		}
}
