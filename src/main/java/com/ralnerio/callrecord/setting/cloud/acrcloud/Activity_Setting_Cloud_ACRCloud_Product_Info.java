/*
 * Shows a one-time, four-page intro pager, then a product information screen with a looping banner
 * pager, and checks the user's subscription purchases through the in-app billing service. onCreate
 * binds the billing service, builds both pagers and uses the isViewIntro preference to choose
 * which layout to show. The page-change callbacks then crossfade four colored background views,
 * move the dot markers and switch between the intro and product layouts. Reaching the last intro
 * page or pressing skip hides the intro and stores isViewIntro, so later launches open straight on
 * product info; pressing back hides it without storing. The connection callback records in two
 * boolean fields whether a subscription exists and whether one auto-renews.
 */
package com.ralnerio.callrecord.setting.cloud.acrcloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;
import com.ralnerio.callrecord.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Setting_Cloud_ACRCloud_Product_Info extends ActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{
	
	Context ctx = this;
	SharedPreferences sharedPref;

	// In-app
	IInAppBillingService mService;
	/**
	 * Both flags start false and are only ever set to true, inside onServiceConnected.
	 */
	boolean isSubscriptionPurchase = false;
	boolean isSubscriptionRenewing = false;
	
	/**
	 * bindService in onCreate fills this in asynchronously. mService is non-null only between a
	 * connection and a disconnect, and onDestroy uses that to decide whether to unbind.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			// 서비스 연결 시 구독 구매내역 가져오기
			try {
				// Queries owned purchases with billing API version 3, item type "subs" and a null
				// continuation token, so only the first batch of results is read.
				Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				// A RESPONSE_CODE of 0 means the query succeeded; any other code leaves both flags
				// as they are.
				if (response == 0) {
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

					if(ownedSkus != null && purchaseDataList != null){
						System.out.println("ownedSkus.toString()=" + ownedSkus.toString());
						// Each purchase record is a JSON string. isSubscriptionPurchase is set
						// only after autoRenewing is read, so a record without that key throws
						// JSONException and is logged and skipped without counting. The loop stops
						// at the first record whose autoRenewing is "true" and keeps going past
						// "false". For example, records false, true, false set both flags and stop
						// at index 1.
						for (int i = 0 ; i < purchaseDataList.size(); ++i) {
							try {
								JSONObject item = new JSONObject(purchaseDataList.get(i));
								String auto_renewing = item.getString("autoRenewing");
								isSubscriptionPurchase = true;
								if(StringUtils.defaultString(auto_renewing).equals("true"))	isSubscriptionRenewing = true;
								else	continue;
								break;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	

	//--------------------------------------------------------------------//
	// 화면 구성 Component
	//--------------------------------------------------------------------//
	// 화면 오른쪽 위 버튼
	Button btn_cloudconsol;
	Button btn_freetrial_top;
	Button btn_freetrial_bottom;
	// 화면 상단
	ImageView img_banner_arrow_left;
	ImageView img_banner_arrow_right;
	// sub view page
	ViewPager mViewPager;
	PagerAdapter mPagerAdapter;
	// sub view page - background
	View view_background_0;
	View view_background_1;
	View view_background_2;
	View view_background_3;
	// sub view page - marker
	LinearLayout layout_marker;
	List<String> list_color_table;
	
	// 화면 하단 버튼
	Button btn_intro;
	Button btn_next;	// 다음단계 버튼
	Button btn_pass;	// 건너뛰기 버튼
	
	
	// 공급기능영역
	LinearLayout layout_product_info;	// 공급기능 영역 - 전체
	// 도입과정
	FrameLayout layout_intro;	// 도입과정 - 전체
	// 상단
	ViewPager mViewPager_banner;
	PagerAdapter_banner mPagerAdapter_banner;
	
	
	// -------------------------------------
	// App Activity Callback
	// -------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate");
		// 세로 화면 고정
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Container layout init
		setContentView(R.layout.activity_setting_cloud_acrcloud_product_info);
		
		// shared preference
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// in-app billing init
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous: the purchase query runs later in onServiceConnected, not here.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
        // ViewPager init
        intialiseViewPager();
        // Both pagers must be built after setContentView, because they look up their views, the
        // markers and the next and skip buttons in the inflated layout.
        intialiseViewPager_banner();

        // 화면 오른쪽 위 버튼
        btn_cloudconsol = (Button)findViewById(R.id.btn_cloudconsol);
        btn_cloudconsol.setOnClickListener(this);
        btn_freetrial_top = (Button)findViewById(R.id.btn_freetrial_top);
        btn_freetrial_top.setOnClickListener(this);
        btn_freetrial_bottom = (Button)findViewById(R.id.btn_freetrial_bottom);
        btn_freetrial_bottom.setOnClickListener(this);
        
        // 화면 상단
        img_banner_arrow_left = (ImageView)findViewById(R.id.img_banner_arrow_left);
        img_banner_arrow_left.setOnClickListener(this);
        img_banner_arrow_right = (ImageView)findViewById(R.id.img_banner_arrow_right);
        img_banner_arrow_right.setOnClickListener(this);
        
        layout_product_info = (LinearLayout)findViewById(R.id.layout_product_info);
        layout_intro = (FrameLayout)findViewById(R.id.layout_intro);

        // isViewIntro stays false until the intro is completed or skipped, so a first launch shows
        // the intro over an invisible product layout.
        if(!sharedPref.getBoolean("isViewIntro", false)){
        	layout_intro.setVisibility(View.VISIBLE);
        	layout_product_info.setVisibility(View.INVISIBLE);
        }else{
        	layout_intro.setVisibility(View.INVISIBLE);
        	layout_product_info.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	// 액티비티 소멸시 인앱 결제 서비스 바인딩 해제 //
	@Override
	protected void onDestroy() {
			super.onDestroy();
			// mService is null if the connection never arrived or was dropped, and in that case no
			// unbind is attempted.
			if (mService != null) {
				unbindService(mServiceConn);
			}
	}
	// -------------------------------------
	// ActionBar Click Event Callback
	// -------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		switch (item.getItemId()) {
			// The action bar home item closes this screen; other items go to the default handling
			// and return its result.
			case android.R.id.home:
				finish();
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}
	
	// -------------------------------------
	// item event callback
	// -------------------------------------
	@Override
	public void onClick(View v) {
        // Advances the intro one page until the last index. With four pages, current 2 moves to 3,
        // which ends the intro through onPageSelected; at 3 the press does nothing.
        if( v.getId() == R.id.btn_next){	// 도입과정 다음단계 버튼
        	if( mViewPager.getCurrentItem() < mPagerAdapter.getCount() - 1 ){
        		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        	}
        }else if( v.getId() == R.id.btn_pass){	// 도입과정 건너뛰기 버튼
        	// Skipping hides the intro at once and saves isViewIntro so the intro is not shown
        	// again.
        	layout_intro.setVisibility(View.INVISIBLE);
        	layout_product_info.setVisibility(View.VISIBLE);
        	
        	// shared preference 업데이트
        	SharedPreferences.Editor edit = sharedPref.edit();
        	edit.putBoolean("isViewIntro", true);
        	edit.commit();
        	
        }else if( v.getId() == R.id.btn_cloudconsol){	// 클라우드 콘솔 버튼
			Intent intent = new Intent(ctx, Activity_Setting_Cloud_ACRCloud_Consol.class);
			startActivity(intent);
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
        }else if( v.getId() == R.id.btn_freetrial_top || v.getId() == R.id.btn_freetrial_bottom){
        	Intent intent=new Intent(ctx, Activity_Setting_Cloud_ACRCloud_Join.class);
        	startActivity(intent);
        }else if( v.getId() == R.id.img_banner_arrow_left ){
        	// The banner arrows wrap around: with four banners, left from page 0 goes to page 3,
        	// and right from page 3 goes back to 0.
        	if( mViewPager_banner.getCurrentItem() == 0)	mViewPager_banner.setCurrentItem(mPagerAdapter_banner.getCount()-1, true);
        	else	mViewPager_banner.setCurrentItem(mViewPager_banner.getCurrentItem()-1, true);
        }else if( v.getId() == R.id.img_banner_arrow_right ){
        	if( mViewPager_banner.getCurrentItem() == mPagerAdapter_banner.getCount()-1)	mViewPager_banner.setCurrentItem(0, true);
        	else	mViewPager_banner.setCurrentItem(mViewPager_banner.getCurrentItem()+1, true);
        }
	}

	/**
	 * Initialise ViewPager
	 */
	private void intialiseViewPager() {
		// fragment list init
		List<Fragment> fragments = new Vector<Fragment>();
		
		// background view init
		view_background_0 = findViewById(R.id.view_background_0);
        view_background_1 = findViewById(R.id.view_background_1);
        view_background_2 = findViewById(R.id.view_background_2);
        view_background_3 = findViewById(R.id.view_background_3);
		// On API 11 and above, onPageScrolled changes each view's own alpha, so a plain background
		// color is enough. Below that it changes the alpha of the background drawable itself, so
		// each view gets its own ColorDrawable here.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){	// API 11 미만에서는 배경 drawable로 색상 지정
			view_background_0.setBackgroundColor(Color.parseColor("#2080D0"));
			view_background_1.setBackgroundColor(Color.parseColor("#FF8000"));
			view_background_2.setBackgroundColor(Color.parseColor("#8852A4"));
			view_background_3.setBackgroundColor(Color.parseColor("#00000000"));
		}else{
			view_background_0.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2080D0")));
			view_background_1.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF8000")));
			view_background_2.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#8852A4")));
			view_background_3.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		}
		
		// descript view 1
		Bundle mBundle0 = new Bundle();
		mBundle0.putString("IMAGE_URL", "https://images.example/acrcloud_intro/1.png");
		fragments.add(Fragment.instantiate(this, Activity_Setting_Cloud_ACRCloud_Product_Info_Cell.class.getName(), mBundle0));
		// descript view 2
		Bundle mBundle1 = new Bundle();
		mBundle1.putString("IMAGE_URL", "https://images.example/acrcloud_intro/2.png");
		fragments.add(Fragment.instantiate(this, Activity_Setting_Cloud_ACRCloud_Product_Info_Cell.class.getName(), mBundle1));
		// descript view 3
		Bundle mBundle2 = new Bundle();
		mBundle2.putString("IMAGE_URL", "https://images.example/acrcloud_intro/3.png");
		fragments.add(Fragment.instantiate(this, Activity_Setting_Cloud_ACRCloud_Product_Info_Cell.class.getName(), mBundle2));
		// descript view 4
		Bundle mBundle3 = new Bundle();
		// The fourth page gets an empty bundle with no IMAGE_URL; it is the page whose selection
		// finishes the intro.
		fragments.add(Fragment.instantiate(this, Activity_Setting_Cloud_ACRCloud_Product_Info_Cell.class.getName(), mBundle3));
		
		
		// view pager init
		this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
		this.mViewPager = (ViewPager) super.findViewById(R.id.pager);
		this.mViewPager.setOffscreenPageLimit(1);	// 좌우 한 페이지씩만 미리 랜더링 한다.
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mViewPager.setOnPageChangeListener(this);
		
		// marker init
		layout_marker = (LinearLayout)findViewById(R.id.layout_marker);

		// Only count-1 dots are drawn, three for four pages, so the final page has no marker. Dot
		// 0 starts selected to match the initial page.
		for(int i = 0; i < mPagerAdapter.getCount()-1; i++){
			ImageView iv = new ImageView(ctx);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if(i == 0)	iv.setBackgroundResource(R.drawable.viewpager_dot_select);
			else		iv.setBackgroundResource(R.drawable.viewpager_dot_normal);
			layout_marker.addView(iv);
		}
		
		
		// next button
		btn_next = (Button)findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        
        // pass button
        btn_pass = (Button)findViewById(R.id.btn_pass);
        btn_pass.setOnClickListener(this);
	}
	
	// -------------------------------------
	// Pager Adapter class
	// -------------------------------------
	private class PagerAdapter extends FragmentPagerAdapter {
		/**
		 * Fragments are created up front and held by reference; getItem returns the stored
		 * instance for a position, and the page count is the list size.
		 */
		private List<Fragment> fragments;

		public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}
	}

	// -------------------------------------
	// ViewPager Page Change Listener 
	// -------------------------------------
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page on the left of the current scroll, and positionOffset runs from 0
		// to 1 toward the next page. Only positions below count-1 are handled, which is 0 to 2
		// with four pages.
		if(position < mPagerAdapter.getCount()-1){

			// background alpha 변경
			if( position == 0){
				// Only the two backgrounds that meet in this transition are visible; the outgoing
				// one fades out as the incoming one appears.
				view_background_0.setVisibility(View.VISIBLE);
	        	view_background_1.setVisibility(View.VISIBLE);
	        	view_background_2.setVisibility(View.INVISIBLE);
	        	view_background_3.setVisibility(View.INVISIBLE);
	        	
	        	// alpha 조절
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){	// API 11 미만에서는 배경 drawable의 alpha로 조절
					// For example, at offset 0.25, background 0 gets alpha 0.75 and background 1
					// gets 0.25. The older path gives 255 - 63 = 192 and 63 out of 255, because
					// the cast truncates 63.75.
					view_background_0.setAlpha(1 - positionOffset);
					view_background_1.setAlpha(positionOffset);
					// Restores full intro opacity, in case it was faded while moving between pages
					// 2 and 3.
					layout_intro.setAlpha(1.0F);
				}else{
					view_background_0.getBackground().setAlpha(255 - (int)(positionOffset * 255));
					view_background_1.getBackground().setAlpha((int)(positionOffset * 255));
				}
			}else if( position == 1 ){
				view_background_0.setVisibility(View.INVISIBLE);
	        	view_background_1.setVisibility(View.VISIBLE);
	        	view_background_2.setVisibility(View.VISIBLE);
	        	view_background_3.setVisibility(View.INVISIBLE);
	        	
	        	// alpha 조절
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					view_background_1.setAlpha(1 - positionOffset);
					view_background_2.setAlpha(positionOffset);
				}else{
					view_background_1.getBackground().setAlpha(255 - (int)(positionOffset * 255));
					view_background_2.getBackground().setAlpha((int)(positionOffset * 255));
				}
			}else if( position == 2){
				view_background_0.setVisibility(View.INVISIBLE);
	        	view_background_1.setVisibility(View.INVISIBLE);
	        	view_background_2.setVisibility(View.VISIBLE);
	        	view_background_3.setVisibility(View.VISIBLE);
	        	
		        // alpha 조절
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					view_background_2.setAlpha(1 - positionOffset);
					view_background_3.setAlpha(positionOffset);
					// Fades the whole intro out while moving toward the last page.
					// onPageSelected(2) has already made the product layout visible underneath, so
					// it shows through. Below API 11 the intro is not faded.
					layout_intro.setAlpha(1.0F - positionOffset);
				}else{
					view_background_2.getBackground().setAlpha(255 - (int)(positionOffset * 255));
					view_background_3.getBackground().setAlpha((int)(positionOffset * 255));
				}
			}else if( position == 3){
				// alpha 조절
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					layout_intro.setAlpha(0.0F + positionOffset);
				}
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// marker 변경
		layout_marker.removeAllViews();
		for(int i = 0; i < mPagerAdapter.getCount()-1; i++){
			ImageView iv = new ImageView(ctx);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if(i == position)	iv.setBackgroundResource(R.drawable.viewpager_dot_select);
			else		iv.setBackgroundResource(R.drawable.viewpager_dot_normal);
			layout_marker.addView(iv);
		}
		
		// next, pass button
		if( position < mPagerAdapter.getCount()-1-1 ){	// first page, center page
			btn_next.setText("다음단계 >");
			btn_next.setBackgroundColor(Color.parseColor("#00000000"));
			btn_pass.setVisibility(View.VISIBLE);
			layout_product_info.setVisibility(View.INVISIBLE);
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				layout_intro.setAlpha(1.0F);
			}
		}else if( position == mPagerAdapter.getCount()-1-1 ){	// last page
			btn_next.setText("완료");
			btn_next.setBackgroundColor(Color.parseColor("#00000000"));
			btn_pass.setVisibility(View.INVISIBLE);
			
			// Both layouts are visible here, so the product layout is already in place when the
			// intro fades during the scroll to the next page.
			layout_intro.setVisibility(View.VISIBLE);
			layout_product_info.setVisibility(View.VISIBLE);
		}else if(position == mPagerAdapter.getCount()-1 ){	// last page of last page
			// Selecting the final page, by swiping or by pressing next on page 2, ends the intro.
			// It also stores isViewIntro so onCreate shows product info directly next time.
			layout_intro.setVisibility(View.INVISIBLE);
			layout_product_info.setVisibility(View.VISIBLE);
			
			// shared preference 업데이트
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putBoolean("isViewIntro", true);
			edit.commit();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}
	
	// -------------------------------------
	// Pager Adapter class
	// -------------------------------------
	private class PagerAdapter_banner extends FragmentPagerAdapter {
		/**
		 * Same pattern as PagerAdapter, for the banner pager; getItem also prints the requested
		 * position to standard output.
		 */
		private List<Fragment> fragments;

		public PagerAdapter_banner(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			System.out.println(position);
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}
	}
	
	/**
	 * Initialise ViewPager
	 */
	private void intialiseViewPager_banner() {
		// fragment list init
		List<Fragment> fragments = new Vector<Fragment>();
		
		// descript view 1
		Bundle mBundle0 = new Bundle();
		// Each banner fragment receives a drawable id, a title and a message through its arguments
		// bundle.
		mBundle0.putInt("BANNER_IMG_ID", R.drawable.acrcloud_info_banner_server);
		mBundle0.putString("BANNER_TITLE", "평생 보관 서비스");
		mBundle0.putString("BANNER_MSG", "약속, 추억, 비즈니스... 평생의 통화내용을 보관하고, 필요할때 활용 할 수 있습니다.");
		fragments.add(Fragment.instantiate(this, Activity_Setting_Cloud_ACRCloud_Product_Info_TopBanner_Cell.class.getName(), mBundle0));
		// descript view 2
		Bundle mBundle1 = new Bundle();
		mBundle1.putInt("BANNER_IMG_ID", R.drawable.acrcloud_info_banner_disk);
		mBundle1.putString("BANNER_TITLE", "용량걱정 없는 저장공간");
		mBundle1.putString("BANNER_MSG", "ACR Cloud를 사용하면 용량 걱정은 안해도 됩니다.(무제한 용량 서비스)");
		fragments.add(Fragment.instantiate(this, Activity_Setting_Cloud_ACRCloud_Product_Info_TopBanner_Cell.class.getName(), mBundle1));
		// descript view 3
		Bundle mBundle2 = new Bundle();
		mBundle2.putInt("BANNER_IMG_ID", R.drawable.acrcloud_info_banner_phone_change);
		mBundle2.putString("BANNER_TITLE", "휴대폰 변경시에도 손쉽게");
		mBundle2.putString("BANNER_MSG", "기존에는 휴대폰변경시 통화내역을 유지하기위해 백업/복원등의 까다로운 절차를 거쳐야했지만, ACR Cloud를 사용하면 문제없습니다. 로그인 한번이면 됩니다!");
		fragments.add(Fragment.instantiate(this, Activity_Setting_Cloud_ACRCloud_Product_Info_TopBanner_Cell.class.getName(), mBundle2));
		// descript view 4
		Bundle mBundle3 = new Bundle();
		mBundle3.putInt("BANNER_IMG_ID", R.drawable.acrcloud_info_banner_earth);
		mBundle3.putString("BANNER_TITLE", "글로벌 서비스");
		mBundle3.putString("BANNER_MSG", "ACR Cloud는 세계 곳곳에 위치한(미국, 유럽, 아시아) 데이터센터를 활용하여, 기다림이 적은 쾌적한 사용이 가능합니다.");
		fragments.add(Fragment.instantiate(this, Activity_Setting_Cloud_ACRCloud_Product_Info_TopBanner_Cell.class.getName(), mBundle3));
		
		// view pager init
		this.mPagerAdapter_banner = new PagerAdapter_banner(super.getSupportFragmentManager(), fragments);
		this.mViewPager_banner = (ViewPager) super.findViewById(R.id.pager_top_banner);
		this.mViewPager_banner.setOffscreenPageLimit(1);	// 좌우 한 페이지씩만 미리 랜더링 한다.
		// The banner pager has no page-change listener; only swiping or the wrapping arrow
		// handlers in onClick move it.
		this.mViewPager_banner.setAdapter(this.mPagerAdapter_banner);
	}

    /**
     * Holds the last result of onKeyDown and is overwritten on every call.
     */
    boolean res = false;
    @Override
    public boolean onKeyDown(int Keycode, KeyEvent event) {
        switch (Keycode) {
            case KeyEvent.KEYCODE_BACK:
				// Back while the intro is visible reveals the product layout and consumes the
				// event. Unlike the skip button it does not store isViewIntro, so the intro
				// returns on the next launch.
				if(layout_intro.getVisibility() == View.VISIBLE){
					layout_intro.setVisibility(View.INVISIBLE);
					layout_product_info.setVisibility(View.VISIBLE);
					res = true;
				}else{
					// Otherwise the activity goes back through onBackPressed with the slide-out
					// transition, and false is returned.
					res = false;
                    onBackPressed();
                    overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				}
                break;
            default:
                // Other keys return false without calling super.onKeyDown.
                res = false;
                break;
        }
        return res;
    }
	
}
