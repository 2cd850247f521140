/*
 * Drawer menu fragment whose four entries open the history, important-folder, info and setting
 * screens. A click does not start the screen at once: it installs a fresh ActionBarDrawerToggle as
 * the drawer listener, sets startFlag and closes the drawer. The toggle's onDrawerClosed then
 * starts the activity for the clicked view. prev_cls holds the last target class, starting as the
 * host activity's class, and adds FLAG_ACTIVITY_SINGLE_TOP when the same screen is chosen again.
 */
package com.ralnerio.callrecord;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnerio.callrecord.history.Activity_History;
import com.ralnerio.callrecord.history.important.Activity_Important_Folder;
import com.ralnerio.callrecord.info.Activity_Info;
import com.ralnerio.callrecord.setting.Activity_Setting_V2;

public class Fragment_Nav_Drawer extends Fragment implements View.OnClickListener {

	/**
	 * Class of the last screen started, compared by identity with each target class.
	 */
	Object prev_cls = null;
	/**
	 * True only between a click and the next drawer close, so closing the drawer in any other way
	 * launches nothing.
	 */
	boolean startFlag = false;
	
	public static Fragment_Nav_Drawer newInstance() {
		Fragment_Nav_Drawer fragment = new Fragment_Nav_Drawer();
        return fragment;
    }
    public Fragment_Nav_Drawer() {
    	
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {        
    	
		View view = inflater.inflate(R.layout.activity_main_nav_drawer,container, false);
		
		final LinearLayout btn_history = (LinearLayout)view.findViewById(R.id.btn_history);
		btn_history.setOnClickListener(this);
		
		final LinearLayout btn_imfortant_history = (LinearLayout)view.findViewById(R.id.btn_imfortant_history);
		btn_imfortant_history.setOnClickListener(this);
		
		final LinearLayout btn_info = (LinearLayout)view.findViewById(R.id.btn_info);
		btn_info.setOnClickListener(this);

		final LinearLayout btn_setting = (LinearLayout)view.findViewById(R.id.btn_setting);		
		btn_setting.setOnClickListener(this);
		
		// Seeds prev_cls with the host, so choosing the screen already shown reuses its instance
		// on top.
		prev_cls =  getActivity().getClass();	
		
		return view;
	}
	
	@Override
	public void onClick(final View v) {
		// Cleared before the toggle is rebuilt; if the drawer or the toolbar is missing, nothing
		// is launched.
		startFlag = false;
		
		if(getActivity() != null) {
			// Draw 객체 Layout
			DrawerLayout dlDrawer = (DrawerLayout)getActivity().findViewById(R.id.dl_activity_main_drawer);
			
			if(dlDrawer != null) {
				// Drwer 풀어지면서 변경될 화면 toolbar
				Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);		
				
				if(toolbar != null) {
					ActionBarDrawerToggle dtToggle = new ActionBarDrawerToggle(getActivity(), dlDrawer, toolbar, R.string.call_type_incoming, R.string.call_type_outgoing) {
	
						// Called when a drawer has settled in a completely closed state.
						public void onDrawerClosed(View view) {
							super.onDrawerClosed(view);
							
							if(startFlag) {
								
								// 자동녹음 클릭
								if( v.getId() == R.id.btn_history){
									
									Intent intent=new Intent(getActivity(), Activity_History.class);						
									// History opens with S_IMPORTANT_YN set to N, and the
									// important folder opens with Y.
									intent.putExtra("S_IMPORTANT_YN", "N");
									if(prev_cls != null&& prev_cls == Activity_History.class) {
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									}
									startActivity(intent);
									prev_cls = Activity_History.class;
								}
								// 즐겨찾기 클릭
								else if(v.getId() == R.id.btn_imfortant_history){
									
									Intent intent= new Intent(getActivity(), Activity_Important_Folder.class);
									intent.putExtra("S_IMPORTANT_YN", "Y");
									if(prev_cls != null&& prev_cls == Activity_Important_Folder.class) {
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									}
									startActivity(intent);
									prev_cls = Activity_Important_Folder.class;
								}
								// 정보/공지
								else if(v.getId() == R.id.btn_info){
	
									Intent intent= new Intent(getActivity(), Activity_Info.class);
									if(prev_cls != null&& prev_cls == Activity_Info.class) {
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									}
									startActivity(intent);
									prev_cls = Activity_Info.class;
								}
								// 설정
								else if(v.getId() == R.id.btn_setting){
									
									Intent intent= new Intent(getActivity(), Activity_Setting_V2.class);
									if(prev_cls != null&& prev_cls == Activity_Setting_V2.class) {
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									}
									startActivity(intent);
									prev_cls = Activity_Setting_V2.class;
								}
								// One transition is applied for whichever of the four screens was
								// started.
								getActivity().overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
							}
							
							// Reset so that later closes without a click start nothing.
							startFlag = false;
						}
	
						// Called when a drawer has settled in a completely open state.
						@Override
						public void onDrawerOpened(View drawerView) {
							super.onDrawerOpened(drawerView);							
						}
						
						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {
							super.onDrawerSlide(drawerView, slideOffset);
						}
					};
					
					// Set the drawer toggle as the DrawerListener
					dlDrawer.setDrawerListener(dtToggle);
					
					// The toggle icon state is synced only when the host is the main screen.
					if(getActivity().getClass() == Activity_Main_V2.class) {
						dtToggle.syncState();
					}
				}
				
				startFlag = true;
				// The flag is set before closing so the close callback sees it.
				dlDrawer.closeDrawers();
			} // Draw 객체 Layout != NULL
		} // end if
		
	}
}
