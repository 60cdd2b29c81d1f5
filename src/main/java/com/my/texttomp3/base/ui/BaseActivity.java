package com.my.texttomp3.base.ui;

import android.support.v4.app.FragmentActivity;

/** Superclass of the app's screens; a FragmentActivity so screens can host support fragments. */
public class BaseActivity extends FragmentActivity {
}
