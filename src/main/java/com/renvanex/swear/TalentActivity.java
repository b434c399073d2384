/*
 * Shows a ranked list of users under three tabs, fed by one server response that holds a
 * "promise", a "picture" and a "superer" list. initMainLayout wires the buttons, creates the three
 * lists and calls getDate, whose reply reaches onRequestResult. There each JSON entry becomes a
 * RankUser through getrankUserfrJson, the user's own entry from getmyRankfrJson is put at index 0,
 * and an adapter is built for whichever tab is selected. Tab clicks point the adapter at another
 * of the three lists, and a row click opens FriendInfoActivity with that row's user fields.
 * AbstractActivity takes the layout, title and button texts from the overridden getters.
 */
package com.renvanex.swear;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.UserItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.RankItemAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalentActivity extends AbstractActivity{
	private Button lizhiBtn;
	private Button tuzhengBtn;
	private Button jianduBtn;
	private ListView rankList;
	private RankItemAdapter adapter;
	
	private ArrayList<RankUser> array1;
	private ArrayList<RankUser> array2;
	private ArrayList<RankUser> array3;
	private String type;
	/**
	 * Own entries: index 0 for promise, 1 for picture and 2 for superer, matching array1, array2
	 * and array3.
	 */
	private RankUser[] myself;
	
	@Override
	protected int getLayoutId() {
		return R.layout.talent_layout;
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
		mLeftBtn.setOnClickListener(mClickListener);
		lizhiBtn =(Button) findViewById(R.id.lizhi_btn);
		tuzhengBtn =(Button) findViewById(R.id.tuzheng_btn);
		jianduBtn =(Button) findViewById(R.id.jiandu_btn);
		lizhiBtn.setOnClickListener(mClickListener);
		tuzhengBtn.setOnClickListener(mClickListener);
		jianduBtn.setOnClickListener(mClickListener);
		rankList = (ListView) findViewById(R.id.ranking_list);
		// Only the lizhi tab starts selected, so onRequestResult shows array1 unless another tab
		// was clicked before the reply came.
		lizhiBtn.setSelected(true);
		array1 = new ArrayList<RankUser>();
		array2 = new ArrayList<RankUser>();
		array3 = new ArrayList<RankUser>();
		myself = new RankUser[3];
		getDate();
		rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			Intent intent = new Intent(TalentActivity.this,FriendInfoActivity.class);
			Bundle bundle = new Bundle();
			// Positions map straight into the adapter's current list, so after a full parse
			// position 0 opens the user's own profile.
			UserItem i= (UserItem) adapter.getArray().get(position);
			bundle.putString("sdid", i.userId);
			bundle.putString("head_image", i.headItem);
			bundle.putString("nick_name", i.nickName);
			bundle.putString("sex", i.sex);
			bundle.putString("banner", i.bannerUrl);
			bundle.putBoolean("lizhi", i.isLizhi);
			bundle.putBoolean("tuzheng", i.isTuzheng);
			bundle.putBoolean("jiandu", i.isJiandu);
			intent.putExtras(bundle);
			startActivity(intent);
			}
		});

	}
	
	private void getDate(){
		// Without a network no request is made, so the lists stay empty and no adapter is set
		// until a tab is clicked.
		if(isNetWorkConnecting(this)){
			httpRequest(this, this, "Weibo-getTalent", Preferences.getSessionId(this), "");
			
		}else{
			Utils.showNoNetWorkTips(this);
		}
	}
	
	@Override
	public void onRequestResult(String activity, int requestCode, String resultString) {
		super.onRequestResult(activity, requestCode, resultString);
			
			// Only replies tagged with this instance's toString() are handled; other replies are
			// ignored here.
			if (activity.contentEquals(this.toString())) {
			try {
			JSONObject jsonObject = new JSONObject(resultString);
			int code;
			code = jsonObject.getInt("code");
			if(code == 0){
			JSONObject dataJson = jsonObject.getJSONObject("data");

			JSONArray promiseJson = dataJson.getJSONArray("promise");
			// Entries are appended to the existing lists, and an entry the parser rejects is added
			// as null.
			for(int i = 0; i< promiseJson.length(); i++){
				array1.add(getrankUserfrJson(promiseJson.getJSONObject(i), "promise"));
			}
			
			JSONArray pictureJson = dataJson.getJSONArray("picture");
			for(int i = 0; i< pictureJson.length(); i++){
				array2.add(getrankUserfrJson(pictureJson.getJSONObject(i), "picture"));
			}
			
			
			JSONArray supererJson = dataJson.getJSONArray("superer");
			for(int i = 0; i< supererJson.length(); i++){
				array3.add(getrankUserfrJson(supererJson.getJSONObject(i), "superer"));
			}
			
			// the current user's own ranking goes at the top of each list
			JSONObject myselfJson = dataJson.getJSONObject("myself");
			// getJSONObject throws if "myself" or any of its three parts is missing, and that
			// skips the index-0 inserts for all three lists.
			myself[0] = getmyRankfrJson(myselfJson.getJSONObject("promise"), "promise");
			myself[1] = getmyRankfrJson(myselfJson.getJSONObject("picture"), "picture");
			myself[2] = getmyRankfrJson(myselfJson.getJSONObject("superer"), "superer");
			array1.add(0, myself[0]);
			array2.add(0, myself[1]);
			array3.add(0, myself[2]);
			
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This runs even after a JSONException or a non-zero code. The list then shows
			// whatever was parsed before the failure, under the selected tab.
			if(tuzhengBtn.isSelected()){
			adapter = new RankItemAdapter(this, array2, "picture");
			}else if(jianduBtn.isSelected()){
			adapter = new RankItemAdapter(this, array3, "superer");
			}else{
			adapter = new RankItemAdapter(this, array1, "promise");
			}
			rankList.setAdapter(adapter);
			}
		
	}
	@Override
	protected String getTitleName() {
		return getResources().getString(R.string.talent_rank);
	}

	@Override
	protected String getLeftBtnText() {
		return getResources().getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}
	
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int btnId = v.getId();
			switch (btnId) {
			case R.id.lizhi_btn:
				lizhiBtn.setSelected(true);
				tuzhengBtn.setSelected(false);
				jianduBtn.setSelected(false);
				// The selected tab's text is white and the other two are an opaque grey.
				lizhiBtn.setTextColor(Color.WHITE);
				tuzhengBtn.setTextColor(0xFF787878);
				jianduBtn.setTextColor(0xFF787878);
				// Until the first reply is handled rankList has no adapter, so a click then builds
				// one over the still-empty list; onRequestResult later replaces it with one for
				// the selected tab.
				if(rankList.getAdapter() == null ){
				adapter = new RankItemAdapter(TalentActivity.this, array1, "promise");
				rankList.setAdapter(adapter);
				}else{
				adapter.setArray(array1, "promise");
				}
				adapter.notifyDataSetChanged();
				break;
			case R.id.tuzheng_btn:
				lizhiBtn.setSelected(false);
				tuzhengBtn.setSelected(true);
				jianduBtn.setSelected(false);
				lizhiBtn.setTextColor(0xFF787878);
				tuzhengBtn.setTextColor(Color.WHITE);
				jianduBtn.setTextColor(0xFF787878);
				if(rankList.getAdapter() == null ){
				adapter = new RankItemAdapter(TalentActivity.this, array2, "picture");
				rankList.setAdapter(adapter);
				}else{
					adapter.setArray(array2, "picture");
					adapter.notifyDataSetChanged();
				}
				break;
			case R.id.jiandu_btn:
				lizhiBtn.setSelected(false);
				tuzhengBtn.setSelected(false);
				jianduBtn.setSelected(true);
				lizhiBtn.setTextColor(0xFF787878);
				tuzhengBtn.setTextColor(0xFF787878);
				jianduBtn.setTextColor(Color.WHITE);
				if(rankList.getAdapter() == null ){
				adapter = new RankItemAdapter(TalentActivity.this, array3, "superer");
				rankList.setAdapter(adapter);
				}else{
				adapter.setArray(array3,"superer");
				adapter.notifyDataSetChanged();
				}
				break;
			case R.id.top_left_btn:
				
				// The back button on the title bar shares this listener and closes the screen.
				TalentActivity.this.finish();
				break;
			default:
				break;
			}
			
		}
	};
	
	public RankUser getrankUserfrJson(JSONObject itemJson,String type){
		RankUser item = new RankUser();
		try {

			item.userId = itemJson.getString("sdid");
			// The count comes from the field named after the list type; for example, type
			// "picture" reads "picture_talent". Any other type leaves num null.
			if(type.equals("promise")){
				item.num = itemJson.getString("promise_talent");
			}else if(type.equals("picture")){
				item.num = itemJson.getString("picture_talent");
			}else if(type.equals("superer")){
				item.num = itemJson.getString("superer_talent");
			}
			
			// optJSONObject gives null when "info" is missing or is not an object, and the whole
			// entry is then dropped by returning null.
			JSONObject infoJson = itemJson.optJSONObject("info");
			if(infoJson == null){
				return null;
			}
			item.headItem = infoJson.optString("avatar_50", "");
			item.nickName = infoJson.optString("nickname","");
			item.avatarVersion = infoJson.optInt("avatar_version", 0);
			item.sex =infoJson.optString("sex");
			item.bannerUrl = infoJson.optString("banner");
			// A missing "talent" array throws and makes the method return null. Each listed name
			// sets its flag, so ["promise", "superer"] sets isLizhi and isJiandu and leaves
			// isTuzheng false.
			JSONArray talentJson = infoJson.getJSONArray("talent");
			for(int j = 0; j< talentJson.length(); j++){
				if(talentJson.get(j).toString().contentEquals("promise")){
					item.isLizhi = true;
				}
				if(talentJson.get(j).toString().contentEquals("picture")){
					item.isTuzheng = true;
				}
				if(talentJson.get(j).toString().contentEquals("superer")){
					item.isJiandu = true;
				}
				
			}
			} catch (JSONException e) {
			e.printStackTrace();
			return null;
			}
			
			return item;
	}

	/**
	 * Parses the user's own entry the same way as getrankUserfrJson and also reads rank.
	 */
	public RankUser getmyRankfrJson(JSONObject itemJson,String type){
		RankUser item = new RankUser();
		try {

			item.userId =itemJson.getString("sdid");
			if(type.equals("promise")){
				item.num = itemJson.getString("promise_talent");
			}else if(type.equals("picture")){
				item.num = itemJson.getString("picture_talent");
			}else if(type.equals("superer")){
				item.num = itemJson.getString("superer_talent");
			}
			
			JSONObject infoJson = itemJson.optJSONObject("info");
			if(infoJson==null){
				return null;
			}
			item.headItem = infoJson.optString("avatar_50", "");
			item.nickName = infoJson.optString("nickname","");
			item.sex =infoJson.optString("sex");
			item.bannerUrl = infoJson.optString("banner");
			item.avatarVersion = infoJson.optInt("avatar_version",0);
			// rank is read from the entry itself, not from info, and is 0 when absent.
			item.rank = itemJson.optInt("rank");
			JSONArray talentJson = infoJson.getJSONArray("talent");
			for(int j = 0; j< talentJson.length(); j++){
				if(talentJson.get(j).toString().contentEquals("promise")){
					item.isLizhi = true;
				}
				if(talentJson.get(j).toString().contentEquals("picture")){
					item.isTuzheng = true;
				}
				if(talentJson.get(j).toString().contentEquals("superer")){
					item.isJiandu = true;
				}
				
			}
			} catch (JSONException e) {
			e.printStackTrace();
			return null;
			}
			
			return item;
	}
	
	/**
	 * num keeps the count as the server's string; rank is filled only for the user's own entries.
	 */
	public class RankUser extends UserItem{
		
		public String num;
		public String isCheckFlag;
		public int rank;
		}
	

}
