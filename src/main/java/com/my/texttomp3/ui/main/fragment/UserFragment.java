/*
 * Shows the user-center tab: a header with the user id, coin count and avatar, separate logged-in
 * and logged-out layouts, and buttons that open account, purchase, help and settings screens.
 * refreshView is the single redraw path. It runs from onCreate, onResume, a broadcast receiver and
 * a delayed handler, and it does nothing until onCreate has finished finding the views. The
 * receiver listens for three app broadcasts that sendBroadcastAction can send. These drive a
 * redraw, or they set and clear loginPending, which controls a login progress dialog shown on
 * resume and closed once the user is logged in. The avatar is loaded on a background task and
 * handed back to the main thread through a Handler.
 */
package com.my.texttomp3.ui.main.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.RoundImageView;
import com.my.texttomp3.bl.charge.CoinManager;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.controller.ConfirmDialog;
import com.my.texttomp3.ui.main.DraftListActivity;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.usercenter.AboutActivity;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.HelpActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.OrderHistoryActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.texttomp3.ui.usercenter.SettingsActivity;
import com.my.texttomp3.ui.usercenter.TaskCenterActivity;
import com.my.texttomp3.ui.usercenter.UserInfoActivity;
import com.my.utils.BitmapLoader;
import com.my.utils.text.StringUtils;

public class UserFragment extends Fragment implements View.OnClickListener {
	View rootView;
	/**
	 * Set to true only after every view field has been assigned, so refreshView never touches a
	 * null view.
	 */
	boolean initialized = false;
	TextView coinCountView;
	RoundImageView avatarView;
	private RelativeLayout loggedOutLayout;
	private RelativeLayout loggedInLayout;
	TextView usernameView;
	TextView userIdView;
	UserInfoReceiver userInfoReceiver;
	private ProgressDialog loadingDialog;

    /**
     * Set when a third-party login broadcast arrives and cleared by onPause, by completion, or by
     * a successful redraw; onResume reads it to decide whether to show the progress dialog.
     */
    private boolean loginPending = false;
	/**
	 * Decided once in onCreate from the remote flags; onClick uses it to choose what the draft
	 * button opens.
	 */
	private boolean earnCoinsMode = false;
	/**
	 * Created on the main thread during construction, so its delayed redraws run on the UI thread.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				refreshView();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets up the image loader with default settings each time this fragment is created.
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this.getActivity());
		ImageLoader.getInstance().init(config);

		rootView = getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_user_center, ((ViewGroup) getActivity().findViewById(R.id.viewpager)), false);

		rootView.findViewById(R.id.help).setOnClickListener(this);
		rootView.findViewById(R.id.modify_user_info).setOnClickListener(this);
		rootView.findViewById(R.id.draft).setOnClickListener(this);
		rootView.findViewById(R.id.feedback).setOnClickListener(this);
		rootView.findViewById(R.id.buy_coin).setOnClickListener(this);
		rootView.findViewById(R.id.about).setOnClickListener(this);
		rootView.findViewById(R.id.settings).setOnClickListener(this);
		rootView.findViewById(R.id.my_audio).setOnClickListener(this);
        rootView.findViewById(R.id.order_history).setOnClickListener(this);

		coinCountView = (TextView) rootView.findViewById(R.id.coin_count);

		userIdView = (TextView) rootView.findViewById(R.id.user_id);
		avatarView = (RoundImageView) rootView.findViewById(R.id.usericon);
		avatarView.setOnClickListener(this);
		rootView.findViewById(R.id.login_btn).setOnClickListener(this);
		loggedOutLayout = (RelativeLayout) rootView.findViewById(R.id.unlogin_layout);
		loggedInLayout = (RelativeLayout) rootView.findViewById(R.id.logined_layout);
		
		int remoteFlags = RemoteConfig.getInstance(getActivity()).getStoreVerifyAd();

		// bit 0x10 of the remote flags turns the draft button into the earn-coins button
		TextView leftButtonView = (TextView) rootView.findViewById(R.id.draft);
		// Same bit test as on the home tab: flags 0x13 gives 16, so the button becomes earn-coins;
		// flags 0x0F gives 0, so it stays as drafts.
		if ((remoteFlags & 0x10) == 16) {
			Drawable buttonIcon = getResources().getDrawable(R.drawable.earn_coins_user_center);
			// setCompoundDrawables uses only the bounds set here, so each icon is drawn at its
			// minimum size above the text.
			buttonIcon.setBounds(0, 0, buttonIcon.getMinimumWidth(), buttonIcon.getMinimumHeight());
			leftButtonView.setCompoundDrawables(null, buttonIcon, null, null);
			leftButtonView.setText(R.string.earn_coin);
			earnCoinsMode = true;
		} else {
			Drawable buttonIcon = getResources().getDrawable(R.drawable.draft);
			buttonIcon.setBounds(0, 0, buttonIcon.getMinimumWidth(), buttonIcon.getMinimumHeight());
			leftButtonView.setCompoundDrawables(null, buttonIcon, null, null);
			leftButtonView.setText(R.string.draft);
			earnCoinsMode = false;
		}

		usernameView = (TextView) rootView.findViewById(R.id.username);
		
		// Everything refreshView needs now exists, so the first redraw follows straight away.
		initialized = true;

		refreshView();

		userInfoReceiver = new UserInfoReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("texttomp3_user_info_update");
		filter.addAction("texttomp3_third_part_login");
		filter.addAction("texttomp3_login_complete");
		// Registered on the activity and removed in onDestroy; the action strings must match those
		// passed to sendBroadcastAction.
		getActivity().registerReceiver(userInfoReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending delayed redraws so that none of them runs after the receiver is gone.
		refreshHandler.removeMessages(1);
		getActivity().unregisterReceiver(userInfoReceiver);
		if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loginPending = false;
			loadingDialog = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        // A login broadcast that arrives after this point sets the flag again, and onResume then
        // shows the dialog on return.
        loginPending = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshView();

        if (loginPending) {
            showLoginProgress();
        }
	}

	private void showLoginProgress() {
		// Prevents a second dialog from stacking on one that is already visible.
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = ProgressDialog.show(getContext(), null, getString(R.string.logging));
		}
	}

	private void updateHeaderViews() {
		// The id line is only updated when the id is non-empty, so otherwise it keeps whatever
		// text it last had; the coin count below is always written.
		if (UserInfo.getInstance(getActivity()).userId != null && UserInfo.getInstance(getActivity()).userId.length() > 0) {
			userIdView.setText(String.format(
					getActivity().getResources().getString(R.string.user_id),
					UserInfo.getInstance(getActivity()).userId));
		}

		coinCountView
				.setText(String.format(
						getActivity().getResources().getString(R.string.coin_count),
						CoinManager.getInstance(getActivity()).getLocalCoinCount()));
	}
		
	public void loadAvatar() {
		// Built on the calling thread, which is the UI thread for every caller here, so the bitmap
		// is set on that thread.
		final Handler avatarHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				avatarView.setImageBitmap((Bitmap) msg.obj);
			}
		};
		
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				// Runs off the main thread and always posts a message, even if the load returns no
				// bitmap.
				Bitmap avatar = BitmapLoader.load(UserInfo.getInstance(getActivity()).photo);

				Message msg = new Message();
				msg.what = 0;
				msg.obj = avatar;
				avatarHandler.sendMessage(msg);
				return null;
			}
		};
		
		task.execute();
	}

	private class UserInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("texttomp3_user_info_update".equals(intent.getAction())) {
				refreshView();
				// Redraws now and again after 10 s and 30 s, so changes that land on the user info
				// a little later are still picked up.
				refreshHandler.sendEmptyMessageDelayed(1, 10 * 1000);
				refreshHandler.sendEmptyMessageDelayed(1, 30 * 1000);
			} else if ("texttomp3_third_part_login".equals(intent.getAction())) {
                loginPending = true;
            } else if ("texttomp3_login_complete".equals(intent.getAction())) {
                loginPending = false;
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                    loginPending = false;
                    loadingDialog = null;
                }
                refreshView();
            }
		}

	}

	/**
	 * Sends through the application context, so an action sent from any screen reaches the
	 * receiver while this fragment is alive.
	 */
	public static void sendBroadcastAction(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		MyApplication.getInstance().sendBroadcast(intent);
	}
	
	public void refreshView() {
		if (!initialized) {
			return;
		}
		
		if (coinCountView != null) {
			updateHeaderViews();
		}
		
		if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
			loggedOutLayout.setVisibility(View.GONE);
			loggedInLayout.setVisibility(View.VISIBLE);

			// Being logged in ends any login wait, so the dialog is closed and the pending flag
			// cleared here as well.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
                loginPending = false;
				loadingDialog = null;
			}

			// The literal text "null" counts as no name, so authName is tried next; if both are
			// empty, the label keeps its previous text.
			if (StringUtils.isNotEmpty(UserInfo.getInstance(getActivity()).name) && 
					!UserInfo.getInstance(getActivity()).name.equals("null")) {
				usernameView.setText(UserInfo.getInstance(getActivity()).name);
			} else if (StringUtils.isNotEmpty(UserInfo.getInstance(getActivity()).authName)) {
				usernameView.setText(UserInfo.getInstance(getActivity()).authName);
			}
			
			updateHeaderViews();

			String avatarUrl = UserInfo.getInstance(getActivity()).photo;
			// Skips the load when the photo value is null, empty or the text "null", so the
			// current image stays.
			if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("null")) {
				loadAvatar();
			}
		} else {
			usernameView.setText(getActivity().getText(R.string.login_hint));
			loggedOutLayout.setVisibility(View.VISIBLE);
			loggedInLayout.setVisibility(View.GONE);
			updateHeaderViews();
			avatarView.setImageResource(R.drawable.avatar_default);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.order_history:
			intent = new Intent(getActivity(), OrderHistoryActivity.class);
			startActivity(intent);
			break;
		case R.id.help:
			HelpActivity.start(getActivity(),
					RemoteConfig.getInstance(getActivity()).getHelpUrl());
			break;
		case R.id.my_audio:
			intent = new Intent(getActivity(), WorkListActivity.class);
			startActivity(intent);
			break;
		case R.id.settings:
			intent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.login_btn:
			// Logged-in users go to their info screen; otherwise PreLoginActivity's install check
			// picks which login screen opens.
			if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
				intent = new Intent(getActivity(), UserInfoActivity.class);
				startActivity(intent);
			} else {
                if (PreLoginActivity.isFacebookInstalled(getActivity())) {
					PreLoginActivity.launch(getActivity());
                } else {
                    LoginActivity.launch(getActivity());
                }
			}
			break;
		case R.id.modify_user_info:
			if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
				intent = new Intent(getActivity(), UserInfoActivity.class);
				startActivity(intent);
			} else {
                if (PreLoginActivity.isFacebookInstalled(getActivity())) {
					PreLoginActivity.launch(getActivity());
                } else {
                    LoginActivity.launch(getActivity());
                }
            }
			break;
		case R.id.draft:
			intent = new Intent(getActivity(), TaskCenterActivity.class);
			// Starts with the earn-coins screen and switches to drafts when the remote flag bit
			// was not set.
			if (!earnCoinsMode) {
				intent = new Intent(getActivity(), DraftListActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.buy_coin:
			if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
				intent = new Intent(getActivity(), ChargeActivity.class);
				// Logged-in users open the charge screen with index 0; others get a confirm dialog
				// whose confirm button opens the same login route as the login button.
				intent.putExtra("index", 0);
				startActivity(intent);
			} else {
				ConfirmDialog dialog = new ConfirmDialog(getActivity(), "", getString(R.string.buy_coin_hint),
						getString(R.string.login_btn), getString(R.string.cancel));
				dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
					
					@Override
					public void onConfirm() {
                        if (PreLoginActivity.isFacebookInstalled(getActivity())) {
							PreLoginActivity.launch(getActivity());
                        } else {
                            LoginActivity.launch(getActivity());
                        }
					}
					
					@Override
					public void onCancel() {
						
					}
				});
				dialog.show();
			}
			break;
		case R.id.feedback:
			Uri uri = Uri.parse("mailto:feedback@texttomp3.example");
			intent = new Intent(Intent.ACTION_SENDTO, uri);
			// Ten blank lines come before the device details, leaving room for the user to type
			// above them.
			String text = "\n\n\n\n\n\n\n\n\n\n";
			String userId = UserInfo.getInstance(getContext()).userId;
			String deviceInfo = "User ID: " + userId + "\n" +
								"System Version: " + StringUtils.getSystemVersion() + "\n" + 
								"App Version: " + StringUtils.getAppVersion();
			text += deviceInfo;
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
			intent.putExtra(Intent.EXTRA_TEXT, text);
			// Wrapped in a chooser, so the user picks which app sends the message.
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.feedback_title)));
			break;
		case R.id.about:
			intent = new Intent(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		}
	}
}
