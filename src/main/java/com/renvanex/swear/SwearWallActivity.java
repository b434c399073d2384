/*
 * Shows one of three child activities (topic, newest, hot) inside this screen through the
 * ActivityGroup's local activity manager, and swaps the chosen child's decor view into mainLayout.
 * initView starts with the topic page and places the indicator image at lineLeft. Each tab click
 * then moves the indicator from the offset saved in startX to an offset derived from the hot tab's
 * width, and replaces the page shown. The lifecycle methods report sessions and errors to the
 * Umeng analytics agent.
 */
package com.renvanex.swear;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvanex.swear.comm.DisplayUtil;
import com.renvanex.swear.comm.Utils;
import com.umeng.analytics.MobclickAgent;

public class SwearWallActivity extends ActivityGroup {
	private static final String TAG = "SwearWallActivity";
	

	private static final String HOT_ACTIVITY = "hot_activity";
	private static final String NEWEST_ACTIVITY = "newest_activity";
	private static final String TOPIC_ACTIVITY = "topic_activity";
	
	private RelativeLayout mHotLayout;
	private RelativeLayout mNewsestLayout;
	private RelativeLayout mTopicLayout;
	
	private ImageView bottomLine;
	/**
	 * Left margin of the indicator, fixed once in initView; click offsets are added on top of it.
	 * For example, with Winwidth 480, dip2px(80) 120 and dip2px(40) 60, it is 360/6 - 30 = 30.
	 */
	private int lineLeft;
	/**
	 * Offset given to the last moveFrontBg call, so the next move starts where the line was left;
	 * 0 means the topic tab.
	 */
	private int startX;
	private int targetX;
	
	private Intent mIntent;
	private LinearLayout mainLayout;
	public View pageView;
	private Gallery.LayoutParams mLayoutParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.swearwall_layout);
		initView();
	}
	
	private void initView(){
		mHotLayout = (RelativeLayout)findViewById(R.id.hot_layout);
		mHotLayout.setOnClickListener(mClickListener);
		mNewsestLayout=(RelativeLayout)findViewById(R.id.newsest_layout);
		mNewsestLayout.setOnClickListener(mClickListener);
		mTopicLayout=(RelativeLayout)findViewById(R.id.topic_layout);
		mTopicLayout.setOnClickListener(mClickListener);
		mainLayout = (LinearLayout) findViewById(R.id.wall_main_layout);
		bottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bottomLine.getLayoutParams();
		// centre the indicator line under the first of the three tabs
		lineLeft = (DisplayUtil.Winwidth - DisplayUtil.dip2px(80))/6 - DisplayUtil.dip2px(40)/2;
		startX = 0;
		lp.leftMargin =lineLeft;
		bottomLine.setLayoutParams(lp);
		mIntent = new Intent(this,TopicSwearActivity.class);
		// The id given to startActivity lets the manager hand back the same child when its tab is
		// picked again with an equal intent, instead of starting a new one.
		pageView = getLocalActivityManager().startActivity(TOPIC_ACTIVITY, mIntent).getDecorView();
		mLayoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT);
		mainLayout.addView(pageView, mLayoutParams);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean b = super.dispatchTouchEvent(ev);
		return b;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every tab is taken to be as wide as the hot tab. The width is read at click time
			// because it is only known after layout. The line's offset is 0 for topic, one width
			// for newest and two widths for hot, each measured from the lineLeft margin.
			targetX = findViewById(R.id.hot_layout).getWidth();
			int btnId = v.getId();
			switch (btnId) {
			case R.id.topic_layout:
				Utils.moveFrontBg(bottomLine, startX, 0, 0, 0);
				startX = 0	;
				mIntent = new Intent(SwearWallActivity.this,TopicSwearActivity.class);
				pageView = getLocalActivityManager().startActivity(TOPIC_ACTIVITY, mIntent).getDecorView();
				break;
			case R.id.newsest_layout:
				Utils.moveFrontBg(bottomLine, startX, targetX , 0, 0);
				startX = targetX;
				mIntent = new Intent(SwearWallActivity.this,NewestSwearActivity.class);
				pageView = getLocalActivityManager().startActivity(NEWEST_ACTIVITY, mIntent).getDecorView();
				break;
			case R.id.hot_layout:
				Utils.moveFrontBg(bottomLine, startX,targetX *2 , 0, 0);
				startX = targetX*2;
				
				mIntent = new Intent(SwearWallActivity.this,HotSwearActivity.class);
				pageView = getLocalActivityManager().startActivity(HOT_ACTIVITY, mIntent).getDecorView();
				
				break;
			default:
				break;
			}
			
			
			// Clearing first keeps a single page in mainLayout. It also detaches a reused
			// pageView, because adding a view that still has a parent throws.
			mainLayout.removeAllViews();
			mainLayout.addView(pageView, mLayoutParams);
			if(btnId == R.id.topic_layout){
				pageView.requestFocusFromTouch();
				pageView.requestFocus();
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can count each visit.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
