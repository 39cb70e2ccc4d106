/*
 * Hosts the eight tutorial pages in a ViewPager and runs the cover scan service behind them. When
 * permissions are granted, onCreate builds the pages, wires the tab and page listeners, creates
 * the ServiceConnection and starts the service. onResume then binds the service, onPause unbinds
 * it and onDestroy stops it. The service calls back into updateProgress, showFinishedState and
 * openMainScreen. The first two reach the end page at index 7 only while it is the current page;
 * otherwise that page pulls the values through getProgress.
 */
package de.meltevo.free.tutorial;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;

import de.meltevo.free.R;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.PermissionCheckerActivity;

import java.util.ArrayList;
import java.util.List;

public class TutorialFragmentStarter extends android.support.v4.app.FragmentActivity{

		ViewPager pager;
		TutorialPagerAdapter pagerAdapter;
		ServiceConnection connection;
		TutorialCoverBerechnungService service;
		ActionMode actionMode;
		/**
		 * The index order is fixed by createPages; index 7 is the end page that the progress calls
		 * cast to TutorialEndFragment.
		 */
		List<android.support.v4.app.Fragment> pages=null;
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.tutorial_fragment_starter);
			
			setTitle(getString(R.string.tutorial_titel));
			
			pages = createPages();
			// A recreated pager shows the end page that the FragmentManager restored under
			// FragmentPagerAdapter's tag, so updateProgress and showFinishedState must reach that one.
			android.support.v4.app.Fragment restoredEndPage = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tutorial_fragment_starter_viewpager + ":7");
			if (restoredEndPage != null) pages.set(7, restoredEndPage);
			pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), pages);
			pager = (ViewPager)findViewById(R.id.tutorial_fragment_starter_viewpager);
			pager.setAdapter(pagerAdapter);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageSelected(int position) {
					// Page 1 holds the multi-select track list, so leaving it ends any open action
					// mode.
					if(position != 1){
						finishActionMode();
					}
				}
			});
			
			ActionBar actionBar = getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			ActionBar.TabListener tabListener = new ActionBar.TabListener() {

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {	
					pager.setCurrentItem(tab.getPosition());
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			};
			// Seven tabs cover positions 0 to 6; selecting one moves the pager to the same index.
			for(int i = 0; i < 7; i++){
				actionBar.addTab(actionBar.newTab().setTabListener(tabListener));
			}
			// This only builds the connection and starts the service; binding happens in onResume,
			// which runs after onCreate.
			if (PermissionCheckerActivity.missingPermissions(this)==null) bindCoverService();
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			if (PermissionCheckerActivity.missingPermissions(this)==null){
				// If a task is already running from an earlier bind, onServiceConnected leaves it
				// alone.
				bindService(new Intent(this, TutorialCoverBerechnungService.class), connection, Context.BIND_AUTO_CREATE);
			}else{
				// Without the permissions, the tutorial gives way to the main activity.
				Intent i = new Intent(this, GlobalFragmentStarter.class);
				startActivity(i);
				finish();
			}
			
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			// connection is null when onCreate found permissions missing; then nothing is bound.
			if (connection != null) unbindService(connection);
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			Intent intent = new Intent(this, TutorialCoverBerechnungService.class);
			// onPause has already unbound by now, so stopService ends the service, and its
			// onDestroy cancels the task.
			stopService(intent);
		}
		
		private List<android.support.v4.app.Fragment> createPages(){
			List<android.support.v4.app.Fragment> pages = new ArrayList<android.support.v4.app.Fragment>();
			// The order matters: goToPage indexes and the checks for positions 1 and 7 rely on
			// these positions.
			pages.add(TutorialStartseiteFragment.newInstance());
			pages.add(TutorialPage1Fragment.create());
			pages.add(TutorialPage2Fragment.create());
			pages.add(TutorialPage3Fragment.create());
			pages.add(TutorialPage4Fragment.create());
			pages.add(TutorialSeite5Fragment.newInstance());
			pages.add(TutorialSeite6Fragment.newInstance());
			pages.add(TutorialEndFragment.create());
			return pages;
		}
		
		public void goToPage(int i){
			if(pager != null){
				pager.setCurrentItem(i);
			}
		}
		
		private void bindCoverService(){
			connection = new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					service = null;
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					service = ((TutorialCoverBerechnungService.LocalBinder)binder).getService();
					service.setContext(TutorialFragmentStarter.this);
					// The service was started and not only bound, so it survives a pause. A rebind
					// then finds it loading and does not start another task. setContext runs first
					// so that callbacks reach this activity.
					if (!service.isLoading()) service.startLoading();
				}
			};
			Intent i = new Intent(this, TutorialCoverBerechnungService.class);
			startService(i);
		}
		
		public void updateProgress(int progress, int total){
			// Nothing is sent while another page is shown; TutorialEndFragment.refreshProgress
			// catches up on its next resume.
			if (pager.getCurrentItem()==7){
				TutorialEndFragment page = (TutorialEndFragment)pages.get(7);
				page.updateProgress(progress, total);
			}
		}
		
		public void showFinishedState(){
			if (pager.getCurrentItem()==7){
				TutorialEndFragment page = (TutorialEndFragment)pages.get(7);
				page.showStartButton();
			}
		}
		
		public int[] getProgress(){
			// Returns {progress, total}, for example {3, 6}. Until the service connects, as when a
			// recreated activity resumes the end page, no step has run: 0 of the scan's 6.
			if (service == null) return new int[]{0, 6};
			return new int[]{service.progress,service.progressTotal};
		}
		
		private void finishActionMode(){
			// The field is null when no action mode is open, because Page1 clears it when its mode
			// is destroyed.
			if (actionMode!=null) {
				actionMode.finish();
			}
		}
		
		public void setActionMode(ActionMode actionMode){
			this.actionMode = actionMode;
		}
		
		public void openMainScreen(){
			// GlobalFragmentStarter is started in either case; with all permissions granted the
			// tutorial counts as shown, as the start button does. Then this activity finishes.
			if (PermissionCheckerActivity.missingPermissions(this)==null){
				getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("TutorialGezeigt", true).commit();
				startActivity(new Intent(this, GlobalFragmentStarter.class));
			}else{
				Intent i = new Intent(this, GlobalFragmentStarter.class);
				startActivity(i);
			}
			finish();
		}
}
