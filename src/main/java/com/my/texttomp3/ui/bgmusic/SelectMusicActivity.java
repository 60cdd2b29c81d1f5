/*
 * Hosts the background music picker: a ViewPager pages between the online and local music
 * fragments, and a SegmentTabLayout chooses the page. The fragments look up this activity's
 * viewpager when inflating their views, and it exists once setContentView in initView has run. A
 * disclaimer dialog appears on the first visit, tracked by a stored flag, and again from the
 * statement button.
 */
package com.my.texttomp3.ui.bgmusic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class SelectMusicActivity extends FragmentActivity implements View.OnClickListener,
        OnTabSelectListener {
    ViewPager viewPager;
    List<Fragment> fragments;
    private SegmentTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A restored instance is not rebuilt: the activity finishes and asks the application to
        // exit instead.
        finish();
        MyApplication.getInstance().exitApp();
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    void initView() {
        setContentView(R.layout.activity_selectbgmusic);
        findViewById(R.id.back).setOnClickListener(this);

        findViewById(R.id.music_statement).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        fragments = new ArrayList<>();
        fragments.add(new OnlineMusicFragment());
        // List order is page order, online at 0 and local at 1, and it has to match the order of
        // the R.array.music_title tabs for onTabSelect to reach the right page.
        fragments.add(new LocalMusicFragment());

        MyViewPagerAdapter adapter = new MyViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = (SegmentTabLayout) findViewById(R.id.music_title);
        tabLayout.setTabData(getResources().getStringArray(R.array.music_title));
        tabLayout.setOnTabSelectListener(this);

        // On the first open the flag reads false, so the dialog shows and the flag is stored as
        // true; later opens skip it.
        Boolean statementShown = (Boolean) PrefsUtils.get(this, "statement_flag", false);
        if (!statementShown) {
            showStatementDialog();
            PrefsUtils.put(this, "statement_flag", true);
        }
    }

    @Override
    public void onTabSelect(int position) {
        // Tab position is used as the page index; true animates the change.
        viewPager.setCurrentItem(position, true);
    }

    @Override
    public void onTabReselect(int position) {

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back:
                SelectMusicActivity.this.finish();
                break;
            case R.id.music_statement:
                showStatementDialog();
                break;
        }
    }

    //免责声明对话框
    private void showStatementDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        final  Dialog dialog = builder.create();
        // Shown before its content is set; the layout then replaces the dialog's content, and the
        // yes button is looked up inside it.
        dialog.show();
        dialog.setContentView(R.layout.dialog_music_statement);

        dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The pager serves the fragment instances built in initView.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
