/*
 * Shows a full-width panel pinned to the bottom of the screen, where the user picks a voice speed
 * on a ScaleView; pressing OK stores the speed in preferences and returns result code 1003.
 */
package com.my.texttomp3.ui.tts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.base.ui.ScaleView;
import com.my.texttomp3.bl.settings.AppPreferences;

public class SpeedActivity extends BaseActivity implements View.OnClickListener, ScaleView.ProgressListener {

    private ScaleView speedView;
    private float speed = 0.5f;

    private void initViews() {
        setContentView( R.layout.activity_speed );
        Display display = getWindowManager().getDefaultDisplay();    // Get default display
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        // Display wrap_content
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Match the display width
        params.width = display.getWidth();
        // The window is resized after setContentView so that it spans the display width and is
        // only as tall as its content.
        getWindow().setAttributes((WindowManager.LayoutParams) params);
        // Set the location at the bottom
        getWindow().setGravity( Gravity.BOTTOM );
        speedView = findViewById( R.id.speed );
        speedView.setProgressListener( this );
        findViewById( R.id.ok ).setOnClickListener( this );
        // The stored speed is a string that is parsed as a float and then truncated for the scale,
        // so "1.9" shows as 1.
        speed = Float.parseFloat( AppPreferences.getInstance(this).getVoiceSpeed());
        speedView.setProgress((int)speed);
    }

    public static void start(Activity activity) {
        try {
            Intent intent = new Intent( activity, SpeedActivity.class );
            // Request code 1003 matches the result code set on OK; a failure to start is only
            // printed.
            activity.startActivityForResult( intent, 1003 );
            activity.overridePendingTransition(R.anim.exportopen, 0);
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSpeedChanged(float speed) {
        this.speed = speed;
    }

    @Override
    public void onClick(View v) {
        if( R.id.ok == v.getId() ) {
            setResult( 1003 );
            // Saves the speed from the most recent ScaleView callback, truncated to an int.
            AppPreferences.getInstance(this).setVoiceSpeed( (int)speed );
            finish();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        initViews();
    }
}
