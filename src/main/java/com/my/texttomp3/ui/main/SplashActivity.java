/*
 * Shows the splash screen and asks for any missing runtime permissions. It then opens HomeActivity
 * after a 3000 ms delay, unless an interstitial ad loads first. The delay is a Handler message
 * with what 0, and the ad path and the delay path race each other. delayElapsed and
 * removeMessages(0) keep both paths from acting. When the ad shows, the activity finishes at once
 * and onAdClosed calls goHome afterwards. A denied storage or network-state permission leads to a
 * dialog instead, whose confirm button exits the process.
 */
package com.my.texttomp3.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.DialogHelper;
import com.my.texttomp3.base.ui.PermissionDialogHost;
import com.my.texttomp3.bl.remote.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {

	private boolean delayElapsed = false;
	private static final String PERMISSIONS[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.RECORD_AUDIO };


	/**
	 * Any message here ends the splash. Setting delayElapsed before goHome tells the ad callback that
	 * the delay has already run, so it must not act.
	 */
	private Handler delayHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			delayElapsed = true;
			goHome();
		}
		
	};
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		checkPermissions();
		
	}

	/**
	 * Empty body without a super call, so no instance state is restored here; onSaveInstanceState
	 * below is empty in the same way.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	private void checkPermissions() {
    	List<String> permissions = new ArrayList<String>();

    	// Each permission in this array that is not yet granted is collected. On Android M and
    	// above, with at least one missing, they are requested under request code 0, and the flow
    	// continues in onRequestPermissionsResult.
    	String[] required = new String[]{
    			android.Manifest.permission.INTERNET,
    	        android.Manifest.permission.ACCESS_NETWORK_STATE,
    	        android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
    	        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    	        android.Manifest.permission.WRITE_SETTINGS,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.RECORD_AUDIO};
    	
    	for (String permission : required) {
			if(ContextCompat.checkSelfPermission(this, permission) !=  PackageManager.PERMISSION_GRANTED){
				permissions.add(permission);
			}
		}
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !permissions.isEmpty()) {
        	String[] missing = new String[permissions.size()];
        	if(missing.length > 0){
        		ActivityCompat.requestPermissions(this, permissions.toArray(missing), 0);
        	}else{
        		loadInterstitialAd();
				delayHandler.sendEmptyMessageDelayed(0, 3000);
        	}
        }else {
			// Below M, or when nothing is missing, the delay starts and the ad loads straight
			// away.
			delayHandler.sendEmptyMessageDelayed(0, 3000);
			loadInterstitialAd();
		}
    }


	private void loadInterstitialAd() {
		// bit 8 of the remote flags enables the interstitial ad
		if((RemoteConfig.getInstance(this).getStoreVerifyAd() & 8) == 8){
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			interstitialAd.setImmersiveMode(false);
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Acts only while delayElapsed is false, that is, before the 3000 ms message has
					// been delivered. Removing message 0 stops the pending goHome from also
					// running.
					if(interstitialAd != null && interstitialAd.isLoaded() && !delayElapsed){
						interstitialAd.show();
						delayHandler.removeMessages(0);
						finish();
					}
				}
				@Override
				public void onAdClosed() {
					goHome();
				}
			});
		}
	}

	/**
	 * Removing message 0 first keeps a pending delay from calling goHome a second time, for
	 * example after onAdClosed has already run.
	 */
	private void goHome() {
		delayHandler.removeMessages(0);
		
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
		switch (requestCode) {
		case 0:{
			boolean granted = true;
			// Only ACCESS_NETWORK_STATE and WRITE_EXTERNAL_STORAGE decide the outcome. A denied
			// RECORD_AUDIO or any other entry is ignored, and an empty result array counts as
			// granted.
			for (int i = 0; i < permissions.length; i++) {
				if(permissions[i].equals(android.Manifest.permission.ACCESS_NETWORK_STATE)){
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
						granted = false;
						break;
					}
				}else if(permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
						granted = false;
						break;
					}
				}
			}
			if(granted)
			{
				delayHandler.sendEmptyMessageDelayed(0, 3000);
				loadInterstitialAd();
			}
			else{
				// On denial no delay is started and the splash stays up. Confirming the dialog
				// ends the process; cancelling it leaves the screen open.
				DialogHelper.showMessageDialog(this, new PermissionDialogHost.ConfirmCallback() {
					
					@Override
					public void onConfirm() {
						System.exit(0);
						
					}

                    @Override
                    public void onCancel() {
                    }
                } , getString(R.string.permission_denied));
			}
			return;
		}
		}
	}

	@Override
	public void onPause() {
		super.onPause();


	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending delay so goHome is not called after this activity is destroyed.
		delayHandler.removeMessages(0);
	}
}
