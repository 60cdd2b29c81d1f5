/*
 * Shows an about screen with a title, the app's version, and two contact lines from the remote
 * configuration. The back button closes the screen. onCreate runs the base setup and then
 * initViews, which inflates the layout and fills the text views. The barcode view is wired to a
 * click handler whose body is empty.
 */
package com.my.texttomp3.ui.usercenter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.remote.RemoteConfig;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    void initViews() {
        setContentView(R.layout.activity_about);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.barcode).setOnClickListener(this);
        // The shared title bar's next button has no use on this screen, so it is hidden.
        findViewById(R.id.next).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(R.string.about);
        ((TextView) findViewById(R.id.textView2)).setText(getVersionText());

        ((TextView) findViewById(R.id.textView3)).setText(RemoteConfig.getInstance(this).getAboutContact1());
        ((TextView) findViewById(R.id.textView4)).setText(RemoteConfig.getInstance(this).getAboutContact2());
    }
    /**
     * Builds the label as the localized prefix, a space and the package's versionName, e.g. prefix
     * plus " 1.2". Any exception from the package lookup yields the localized failure string
     * instead. A null versionName would end the text in "null", following Java string
     * concatenation.
     */
    public String getVersionText(){
        String versionText = null;
        try {
            PackageManager pm = this.getPackageManager();
            // 获取包的信息
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            String version = pi.versionName;
            versionText = getString(R.string.about_ver_prefix)+" " +version;
        } catch (Exception e) {
            e.printStackTrace();
            versionText = getString(R.string.about_ver_get_fail);
        }
        return versionText;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.barcode:
                onBarcodeClick();
                break;
            default:
                break;
        }
    }

    private void onBarcodeClick(){
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
