/*
 * Shows a full-screen volume dialog as soon as it is constructed, for the background music volume
 * when type is 1 and for the text volume otherwise. The dialog listens to its own seek bar and
 * confirm button. Moving the bar updates the label in steps of 100, releasing it writes progress /
 * 100 to AppPreferences, and confirm only dismisses. The bar uses 100 positions per volume unit,
 * so the stored volume and the bar position differ by a factor of 100.
 */
package com.my.texttomp3.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.utils.DensityUtils;

public class VolumeDialog  implements View.OnClickListener ,SeekBar.OnSeekBarChangeListener
{
    private AlertDialog dialog;
    private Context context;
    private TextView titleView;
    private SeekBar   seekBar;
    private String  volumeText;
    /**
     * 1 selects the background music volume; any other value selects the text volume.
     */
    private int type;
    private Button confirmButton;

    public VolumeDialog(Context ctx,int type,boolean text){

        context = ctx;
        this.type = type;

        // The dialog is shown before its window is sized to the real screen resolution and given
        // its layout, so the views are found only after setContentView.
        dialog = new AlertDialog.Builder(ctx,R.style.DialogStyle).create();
        dialog.show();
        Window window = dialog.getWindow();
        int[]  realResolution = DensityUtils.getRealResolution(ctx);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.gravity = Gravity.CENTER;
        lp.width = realResolution[0];
        lp.height = realResolution[1];
        window.setAttributes(lp);
        window.setContentView(R.layout.dialog_volume_setup);
        seekBar = dialog.findViewById(R.id.tts_vol_seekabr);
        titleView = dialog.findViewById(R.id.dialog_progress_title);
        seekBar.setOnSeekBarChangeListener(this);
        // The stored volume is multiplied by 100 and truncated. For example, 2.5 gives 250 and
        // sets the bar to 250, while any value below 101, such as 1.0, shows 100 with the bar at
        // 0.
        if((1 == type)){
            int  val = (int)(100 * AppPreferences.getInstance(ctx).getBackgroundMusicVolume());
            if(val < 101){
                val = 100;
                seekBar.setProgress(0);
            }else{
                seekBar.setProgress(val);
            }
            volumeText = String.format(ctx.getString(R.string.music_volume_size),val);
        }else{

            int  val = (int)(100 * AppPreferences.getInstance(ctx).getTextVolume());
            if(val < 101){
                val = 100;
                seekBar.setProgress(0);
            }else{
                seekBar.setProgress(val);
            }
            // The text flag chooses only this first label. Later bar moves always use the text
            // label for any type other than 1.
            if(text){
                volumeText = String.format(ctx.getString(R.string.text_volume_size),val);
            }else{
                //把录音的音量放到文本上进行
                volumeText = String.format(ctx.getString(R.string.record_volume_size),val);
            }
        }

        titleView.setText(volumeText);
        confirmButton = dialog.findViewById(R.id.dialog_confirm);
        confirmButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
         // Confirm only closes the dialog; the volume was already saved when the bar was released.
         if(R.id.dialog_confirm == v.getId()){
             dialog.dismiss();
         }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // 以100为步长显示，最小为100
        if(progress >=100 ){
            // Rounds down to a multiple of 100 with a floor of 100, so 250 shows 200 and 40 shows
            // 100.
            progress = (progress / 100) * 100;
        }else{
            progress = 100;
        }

        if((1 == type)){
            volumeText = String.format(context.getString(R.string.music_volume_size),progress);
        }else{
            volumeText = String.format(context.getString(R.string.text_volume_size),progress);
        }
        titleView.setText(volumeText);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Only releasing the bar writes the preference, as integer progress / 100: 250 stores 2,
        // and 100 or less stores 1.
        if((1 == type)){
            if(bar.getProgress() > 100) {
                AppPreferences.getInstance(context).setBackgroundMusicVolume(bar.getProgress() / 100);
            }else{
                AppPreferences.getInstance(context).setBackgroundMusicVolume(1);
            }
        }else{
            if(bar.getProgress() > 100) {
                AppPreferences.getInstance(context).setTextVolume(bar.getProgress() / 100);
            }else{
                AppPreferences.getInstance(context).setTextVolume(1);
            }
        }
    }
}
