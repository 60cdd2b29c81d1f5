/*
 * Hosts the three main tabs (home, anchor and user) in a paged view and runs start-up work.
 * onCreate builds the fragment list once and wires the tab clicks to the pager. It then refreshes
 * charge and session state, asks PayInfoManager for pay orders whose result is shown as a tip
 * dialog, and creates the app's storage directories. The fragments list is shared by the pager
 * adapter, the page listener and updateTabs, whose casts depend on index 0 being HomeFragment and
 * index 1 being AnchorFragment. A restored instance is not rebuilt: it finishes and resets the
 * application.
 */
package com.my.texttomp3.ui.main;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.CustomViewPager;
import com.my.texttomp3.bl.apply.ApplyManager;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.charge.SessionChecker;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.bl.tts.SynthesizerManage;
import com.my.texttomp3.controller.TipDialog;
import com.my.texttomp3.ui.main.fragment.AnchorFragment;
import com.my.texttomp3.ui.main.fragment.HomeFragment;
import com.my.texttomp3.ui.main.fragment.UserFragment;
import com.my.utils.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    TextView homeTab;

    TextView anchorTab;

    TextView userTab;

    CustomViewPager viewPager;

    int currentTab = -1;

    /**
     * The list order fixes each tab's page index: 0 is home, 1 is anchor and 2 is user. onClick
     * and updateTabs use these same indices.
     */
    List<Fragment> fragments;

	boolean firstResume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
        homeTab = (TextView) findViewById(R.id.tab_home);
        anchorTab = (TextView) findViewById(R.id.tab_anchor);
        userTab = (TextView) findViewById(R.id.tab_user);
        homeTab.setOnClickListener(this);
        anchorTab.setOnClickListener(this);
        userTab.setOnClickListener(this);
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(this);

        fragments = new ArrayList<Fragment>();
        fragments.add(new HomeFragment());
        fragments.add(new AnchorFragment());
        fragments.add(new UserFragment());

        // The adapter serves the prebuilt instances from fragments, so getItem returns the same
        // object for a given position every time it is called.
        viewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        viewPager.setScanScroll(false);

        UserInfo.getInstance(HomeActivity.this);

        if(!MyApplication.initialized) {
            MyApplication.initialized = true;
        }
        ChargeRepository.getInstance(this).onRefresh("");
        SessionChecker.getInstance(this).restoreCache();
        // Results are posted to messageHandler, which shows the VIP expiry tips
        PayInfoManager.getInstance(this).queryPayOrders("", new PayInfoManager.PayResultListener() {
            @Override
            public void onResult(int result, String msg) {
                // The result code becomes message.what, which lets messageHandler choose the
                // dialog text. The msg string travels as message.obj and is used as the format
                // argument.
                Message message = new Message();
                message.what = result;
                message.obj = msg;
                messageHandler.sendMessage(message);
            }
        });

        // This runs on each onCreate. Directories that already exist are skipped, so repeated
        // calls only create what is missing.
        prepareDirectories();
        // The synthesizer is created at start-up only when the remote config's required version
        // equals 1.
        if (RemoteConfig.getInstance(this).getRequiredVersion() == 1){
            SynthesizerManage.instance(this);
        }
	}
	/**
	 * Creates the root directory first, then each subdirectory from AppDirs with mkdirs, which
	 * also creates any missing parents. The bundled diamond.wav raw resource is copied into the
	 * music directory right after that directory is made, so the copy has somewhere to go.
	 */
	public void prepareDirectories(){
        AppDirs.createRootDir();
        File dir = new File(AppDirs.getVoiceDataDir());
        if(!dir.exists()){
            dir.mkdirs();
        }

        dir = new File(AppDirs.getMusicDir());
        if(!dir.exists()){
            dir.mkdirs();
        }
        FileUtils2.copyRawFile(this, R.raw.diamond, "diamond.wav", AppDirs.getMusicDir());

        dir = new File(AppDirs.getConfDir());
        if(!dir.exists()){
            dir.mkdirs();
        }

        dir = new File(AppDirs.getLogDir());
        if(!dir.exists()){
            dir.mkdirs();
        }

        dir = new File(AppDirs.getTmpDir());
        if(!dir.exists()){
            dir.mkdirs();
        }

        dir = new File(AppDirs.getWorksDir());
        if(!dir.exists()){
            dir.mkdirs();
        }

        dir = new File(AppDirs.getImageDir());
        if(!dir.exists()){
            dir.mkdirs();
        }
    }
    /**
     * Built as a field initializer, so it binds to the looper of the thread that constructs the
     * activity, which is the main thread. The pay query callback posts through it, so the tip
     * dialog is built and shown on that thread. Code 1 uses the vip_expire strings and code 2 the
     * vip_has_expired strings, each formatted with the callback's message text.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            String data = (String)message.obj;
            TipDialog tipDialog = new TipDialog(HomeActivity.this);
            switch(message.what){
                case 1:
                    tipDialog.setTitleAndMessage(getString(R.string.vip_expire), String.format(getString(R.string.vip_expire_tip), data));
                    break;
                case 2:
                    tipDialog.setTitleAndMessage(getString(R.string.vip_has_expired), String.format(getString(R.string.vip_expired_tip), data));
                    break;
            }
            tipDialog.show();
            // Returning false lets the Handler's own handleMessage run as well, and that does
            // nothing for a plain Handler.
            return false;
        }
    });
	@Override
	protected void onResume() {
        super.onResume();
        if(!firstResume){
            firstResume = true;
        }
        // The visible fragment's onResume is called directly here, and again in onPageSelected
        // whenever a page is chosen. The size check guards the get call.
        int currentItem = viewPager.getCurrentItem();
        if(currentItem < fragments.size()){
            fragments.get(currentItem).onResume();
        }
        ApplyManager.checkAndApply(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_home:
			// Each tab moves the pager with smooth scrolling, then restyles the tabs. If the page
			// actually changes, setCurrentItem also triggers onPageSelected, which resumes the
			// target fragment.
			viewPager.setCurrentItem(0,true);
			updateTabs(0);
			break;
		case R.id.tab_anchor:
			viewPager.setCurrentItem(1,true);
			updateTabs(1);
			break;
		case R.id.tab_user:
			viewPager.setCurrentItem(2,true);
			updateTabs(2);
			break;
		default:
			break;
		}
	}


	@Override
	public void onPageScrollStateChanged(int state) {

	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// This fires only when the page changes, so tapping the current tab does not call it
		// again. Positions come from the adapter, whose count is the list size, so the get call
		// stays in range.
		fragments.get(position).onResume();
	}
	/**
	 * Serves the fixed fragments list. The page count is the list size, which is three here.
	 */
	public class MyViewPagerAdapter extends FragmentPagerAdapter {
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}
	/**
	 * A recreated activity is not restored. It finishes and asks the application to reset instead.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		finish();
		MyApplication.getInstance().reset();
	}
	/**
	 * Colors the chosen tab with the selected color and icon and the other tabs with the normal
	 * ones. It also stops audio: choosing home stops the anchor preview, choosing anchor stops
	 * home sample playback, and choosing user stops both. Each drawable gets setBounds first
	 * because setCompoundDrawables uses the bounds already set. Any index outside 0 to 2 gets the
	 * home styling and stops nothing.
	 */
	private void updateTabs(int index) {
        Drawable homeIcon = null;
        Drawable anchorIcon = null;
        Drawable userIcon = null;
        int selectedColor = getResources().getColor(R.color.tab_selected_color);
        int normalColor = getResources().getColor(R.color.tab_normal_color);
		switch (index) {
            case 0:
                homeTab.setTextColor(selectedColor);
                homeIcon =  getResources().getDrawable(R.drawable.home_click);
                homeIcon.setBounds( 0, 0, homeIcon.getMinimumWidth(), homeIcon.getMinimumHeight());

                anchorTab.setTextColor(normalColor);
                anchorIcon =  getResources().getDrawable(R.drawable.anchor);
                anchorIcon.setBounds( 0, 0, anchorIcon.getMinimumWidth(), anchorIcon.getMinimumHeight());

                userTab.setTextColor(normalColor);
                userIcon =  getResources().getDrawable(R.drawable.user);
                ((AnchorFragment)fragments.get(1)).stopPreview();
                userIcon.setBounds( 0, 0, userIcon.getMinimumWidth(), userIcon.getMinimumHeight());
                break;
            case 1:
                homeTab.setTextColor(normalColor);
                homeIcon =  getResources().getDrawable(R.drawable.home);
                homeIcon.setBounds( 0, 0, homeIcon.getMinimumWidth(), homeIcon.getMinimumHeight());

                anchorTab.setTextColor(selectedColor);
                anchorIcon =  getResources().getDrawable(R.drawable.anchor_click);
                anchorIcon.setBounds( 0, 0, anchorIcon.getMinimumWidth(), anchorIcon.getMinimumHeight());

                userTab.setTextColor(normalColor);
                ((HomeFragment)fragments.get(0)).stopSamplePlayback();
                userIcon =  getResources().getDrawable(R.drawable.user);
                userIcon.setBounds(0, 0, userIcon.getMinimumWidth(), userIcon.getMinimumHeight());
                break;
            case 2:
                homeTab.setTextColor(normalColor);
                homeIcon =  getResources().getDrawable(R.drawable.home);
                homeIcon.setBounds( 0, 0, homeIcon.getMinimumWidth(), homeIcon.getMinimumHeight());

                anchorTab.setTextColor(normalColor);
                ((HomeFragment)fragments.get(0)).stopSamplePlayback();
                ((AnchorFragment)fragments.get(1)).stopPreview();
                anchorIcon =  getResources().getDrawable(R.drawable.anchor);
                anchorIcon.setBounds( 0, 0, anchorIcon.getMinimumWidth(), anchorIcon.getMinimumHeight());


                userTab.setTextColor(selectedColor);
                userIcon =  getResources().getDrawable(R.drawable.user_click);
                userIcon.setBounds( 0, 0, userIcon.getMinimumWidth(), userIcon.getMinimumHeight());
                break;
            default:
                homeTab.setTextColor(selectedColor);
                homeIcon =  getResources().getDrawable(R.drawable.home_click);
                homeIcon.setBounds( 0, 0, homeIcon.getMinimumWidth(), homeIcon.getMinimumHeight());

                anchorTab.setTextColor(normalColor);
                anchorIcon =  getResources().getDrawable(R.drawable.anchor);
                anchorIcon.setBounds( 0, 0, anchorIcon.getMinimumWidth(), anchorIcon.getMinimumHeight());

                userTab.setTextColor(normalColor);
                userIcon =  getResources().getDrawable(R.drawable.user);
                userIcon.setBounds( 0, 0, userIcon.getMinimumWidth(), userIcon.getMinimumHeight());
                break;
		}
        // The icons go in the top slot, above each tab's text.
        homeTab.setCompoundDrawables(null, homeIcon, null, null);
        anchorTab.setCompoundDrawables(null, anchorIcon, null, null);
        userTab.setCompoundDrawables(null, userIcon, null, null);
	}
}
