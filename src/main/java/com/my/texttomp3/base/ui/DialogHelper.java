/*
 * Builds and shows the app's modal dialogs from static methods. Each reports the user's choice
 * through one of three small callback interfaces or through PermissionDialogHost. Most methods
 * follow one pattern: build an AlertDialog with DialogStyle and an empty title and message, show
 * it, size its window, then replace the window content with a layout and wire the buttons found in
 * that window. Button handlers dismiss their own dialog, but the progress dialog is returned so
 * the caller can dismiss it. The note dialog also reads every stored record, renames an mp3 in the
 * works directory and updates the record in the database.
 */
package com.my.texttomp3.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.media.LocalMusic;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.DensityUtils;
import com.my.utils.FileUtils2;
import com.my.utils.ScreenUtils;
import com.my.utils.text.StringUtils;

import java.util.ArrayList;

public class DialogHelper
{
    /**
     * Serves the yes/no dialog; showNoteDialog also uses it, and there onConfirm runs only after
     * the edited record has been saved and the dialog dismissed.
     */
    public interface ConfirmCallback {
        void onConfirm ();
        void onCancel ();
    }

    /**
     * onChoice receives 0, 1 or 2 for the first, second or third button of showThreeButtonDialog,
     * after the dialog has been dismissed.
     */
    public interface ChoiceCallback {
        void onChoice(int type);
    }

    /**
     * Receives the non-empty music name typed into the import audio dialog.
     */
    public interface InputCallback {
        void onInput(String content);
    }


    /**
     * Because every key is consumed, including back, the returned dialog cannot be closed by the
     * user, so the caller must dismiss it. A null or empty strTitle keeps the layout's own tip
     * text.
     */
    public static AlertDialog showProgressDialog(Context context,String strTitle)
    {
        // The dialog is already showing when its window is resized and its content replaced below.
        AlertDialog dialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").show();
        Window window = dialog.getWindow();
        // Index 0 of the real resolution sets the width and index 1 sets the height, so the window
        // covers the whole screen.
        int[] resolution = DensityUtils.getRealResolution(context);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.width = resolution[0];
        attributes.height = resolution[1];
        window.setAttributes(attributes);
        window.setContentView(R.layout.dialog_progressbar);
        ProgressBar progress = dialog.findViewById(R.id.dialog_progress_round);
        TextView title = dialog.findViewById(R.id.dialog_progress_tips);
        if (!TextUtils.isEmpty(strTitle))
            title.setText(strTitle);
        // 屏蔽所有按键，包括返回键
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        return dialog;
    }

    /**
     * Both buttons call the callback, so callback must not be null. Closing with back or an
     * outside touch calls neither method.
     */
    public static void showConfirmDialog(Context context, String title, String content, final ConfirmCallback callback)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(content);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirm();
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * Each button dismisses the dialog first and then reports its index, 0 to 2. Closing with back
     * or an outside touch reports nothing.
     */
    public static void showThreeButtonDialog(Context context,String title,String btnFirst,String btnSecond,String btnThird,final ChoiceCallback callback){
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").create();
        dialog.setView(LayoutInflater.from(context).inflate(R.layout.dialog_three_btn_dialog,null));
        dialog.show();
        Window window = dialog.getWindow();
        // The width is 90% of the screen, truncated; a 1080-pixel screen gives 972.
        int width = (int)(ScreenUtils.getScreenWidth(context) * 0.9);
        window.setLayout(width,WindowManager.LayoutParams.MATCH_PARENT);
        // The layout is set on the window again after show(), and the views below are looked up in
        // the window, not in the view passed to setView.
        dialog.getWindow().setContentView(R.layout.dialog_three_btn_dialog);
        //标题
        TextView titleView = dialog.getWindow().findViewById(R.id.dialog_three_title);
        titleView.setText(title);
        Button btnFirstView = dialog.getWindow().findViewById(R.id.dialog_three_firstBtn);
        btnFirstView.setText(btnFirst);
        btnFirstView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onChoice(0);
            }
        });

        Button btnSecondView = dialog.getWindow().findViewById(R.id.dialog_three_secondBtn);
        btnSecondView.setText(btnSecond);
        btnSecondView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onChoice(1);
            }
        });

        Button btnThirdView = dialog.getWindow().findViewById(R.id.dialog_three_thirdBtn);
        btnThirdView.setText(btnThird);
        btnThirdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onChoice(2);
            }
        });

    }
    /**
     * 信息对话框
     * @param context
     * @param info
     */
    public static void showInfoDialog(Context context,String info){

        // Both callback methods are empty, so the caller learns nothing about how the dialog was
        // closed.
        final PermissionDialogHost dlg = new PermissionDialogHost(new PermissionDialogHost.ConfirmCallback() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {

            }
        });

        // Only one button is shown, labelled with the dialog_common_i_know string.
        dlg.setSingleButton(true);
        dlg.show(info, context.getString(R.string.dialog_common_i_know));
    }
    /**
     * 备注对话框
     * @param context
     * @param item
     * @param callback
     */
    public static void showNoteDialog(final Context context,final TtsData item,final DialogHelper.ConfirmCallback callback){
        // Note dialog for a record. It proposes a title that no other stored record uses yet. On OK it
        // renames the record's mp3 to the edited title and saves the record.
        final AlertDialog  dialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").create();

        dialog.setView(LayoutInflater.from(context).inflate(R.layout.dialog_note,null));

        dialog.show();

        Window window = dialog.getWindow();
        int width = (int)(ScreenUtils.getScreenWidth(context) * 0.9);
        window.setLayout(width,WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setContentView(R.layout.dialog_note);

        final ClearEditText titleView = dialog.getWindow().findViewById(R.id.titleId);

        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, such as the UI thread.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    //设置获取焦点
                    titleView.setFocusable(true);
                    titleView.setFocusableInTouchMode(true);
                    titleView.requestFocus();
                    //将光标移至文字末尾
                    titleView.setSelection(titleView.getText().length());
                    //显示软键盘
                    InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(titleView, 0);
                }
            }
        };
        //标题
        TextView textTitle = dialog.getWindow().findViewById(R.id.title);
        textTitle.setText(R.string.text_input_title);
        // Edittext获取焦点，并弹出输入法
        handler.sendEmptyMessageDelayed(1,100);
        String title = item.text;
        // Text longer than 100 characters is cut to its first 98 before sanitising; a
        // 150-character text keeps 98.
        if(title != null && title.length() > 100 ){
            title = title.substring(0,100-2);
        }
        title = StringUtils.sanitize(title);

        // With no stored title, the text-based proposal is cut again, to 28 characters when it has
        // 30 or more, so those 98 become 28. A stored title replaces it, sanitised but not
        // shortened.
        if(item.title == null || item.title.isEmpty()){
            if(title.length() >= 30){
                title = title.substring(0,30-2);
            }

        }else{
            title = StringUtils.sanitize(item.title);
        }
        // Removes the pause markers "[0.5S]" and "[1S]" that the app inserts from the proposed title.
        title = title.replaceAll("\\[0\\.5S\\]","");
        title = title.replaceAll("\\[1S\\]","");
        int index = 0;
        //数据库中不能出现同名的语录
        ArrayList<TtsData> records = TtsDatabaseHelper.getInstance(context).queryRecords();
        String  uniqueTitle = title;
        // Each clash with another record appends _1, _2, … to the base title and restarts the scan,
        // so the result matches no other stored title. With "a" and "a_1" stored, "a" becomes "a_2".
        // The record itself (same time) is no clash. Every restart is another full pass over all
        // records.
        for (int i = 0;i < records.size();i ++ ){
            if (i < 0){
                i = 0;
            }
            TtsData ttsData = records.get(i);
            if(ttsData.title != null && ttsData.title.equals(uniqueTitle) && !TextUtils.equals(ttsData.time, item.time)){
                index = index + 1;
                // The suffix always goes on the base title, not on the last candidate, so "a"
                // tries "a_1" and then "a_2", never "a_1_1".
                uniqueTitle = String.format("%s_%s",title,index);
                // 名称变化后从头重新检查
                i = - 1;
            }
        }
        titleView.setText(uniqueTitle);
        // The in-memory item takes the proposed title at once; the database receives it only when
        // OK saves the record.
        item.title = uniqueTitle;
        final ClearEditText descView = dialog.getWindow().findViewById(R.id.descId);
        descView.setText(item.desc);
        final LinearLayout cancelBtn = dialog.getWindow().findViewById(R.id.cancelBtn);
        // With cancel hidden, the layout offers only OK, which always saves. Closing with back or
        // an outside touch neither saves nor calls the callback.
        cancelBtn.setVisibility(View.GONE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onCancel();
            }
        });
        LinearLayout okBtn = dialog.getWindow().findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //将语音文件名称进行改变
                String content = titleView.getText().toString();
                content = StringUtils.sanitize(content);
                //should rename file name!
                if(item.mp3worksName != null) {
                    // The file is renamed only when the record has a path. The title, note and
                    // mp3worksName are updated and saved either way.
                    FileUtils2.renameFile(item.getMp3WorksPath(), AppDirs.getWorksDir() + content + ".mp3");
                }
                // The rename above runs before mp3worksName is replaced below, so
                // getMp3WorksPath() is read while the record still has its old name.
                item.title = content;
                item.desc = descView.getText().toString();
                // mp3worksName always follows the title; for example, "abc" gives "abc.mp3".
                item.mp3worksName = String.format("%s.mp3",item.title);
                // Title, note and file name are saved in one update, and onConfirm runs only after
                // this save and the dismiss.
                TtsDatabaseHelper.getInstance(context).updateRecord(item);
                dialog.dismiss();
                callback.onConfirm();
            }
        });
    }
    /**
     * 导入生成音乐时的弹框
     * @param context 上下文
     * @param  audio 音乐实例
     * @param callback 回调
     */
    public static void showImportAudioDialog(final Context context, final LocalMusic audio, final DialogHelper.InputCallback callback){
        final AlertDialog  dialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").create();
        View  view = LayoutInflater.from(context).inflate(R.layout.dialog_import_load_auido,null);
        dialog.setView(view);
        dialog.show();
        Window window = dialog.getWindow();
        int width = (int)(ScreenUtils.getScreenWidth(context) * 0.9);
        window.setLayout(width,WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setContentView(R.layout.dialog_import_load_auido);

        final EditText  text = dialog.getWindow().findViewById(R.id.titleId);
        // The field starts with the music's current name, which the user may edit.
        text.append(audio.name);
        LinearLayout cancel = dialog.getWindow().findViewById(R.id.cancelBtn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Cancel only closes the dialog; the callback is not told.
               dialog.dismiss();
            }
        });
        LinearLayout okBtn = dialog.getWindow().findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = text.getText().toString();
                // An empty name shows a toast and keeps the dialog open. A non-empty name closes
                // the dialog only after the callback has received it.
                if(StringUtils.isNotEmpty(title)){
                    if(callback != null) {
                        callback.onInput(title);
                        dialog.dismiss();
                    }
                }else{
                    Toast.makeText(context,"请输入音乐名称",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Same as showMessageDialog, but with a title set on the host. The given callback receives the
     * outcome from PermissionDialogHost.
     */
    public static void showMessageWithTitleDialog(Context context,final PermissionDialogHost.ConfirmCallback callback, String title,String content){
        final PermissionDialogHost  dlg = new PermissionDialogHost(callback);
        dlg.setSingleButton(true);
        dlg.setTitle(title);
        dlg.show(content,context.getString(R.string.dialog_common_i_know));
    }

    public static void showMessageDialog( Context context,final PermissionDialogHost.ConfirmCallback callback,String content){
        final PermissionDialogHost  dlg = new PermissionDialogHost(callback);
        dlg.setSingleButton(true);
        dlg.show(content,context.getString(R.string.dialog_common_i_know));
    }

    //检查下一个对话框
    public static void showCheckNextDialog( final Context context){
        //是否显示
            if(((Activity)context).isFinishing() == false && AppPreferences.getInstance(context).isShowNextTip()){
                // Shown only while the activity is not finishing and the show-next-tip preference
                // is on. The context must be an Activity, or the cast in the condition throws.
                AlertDialog  dialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").show();
                    //获取窗口管理者靠边设置属性
                Window window = dialog.getWindow();
                int width = (int)(ScreenUtils.getScreenWidth(context) * 0.9);
                window.setLayout(width,WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setContentView(R.layout.dialog_check_next);
                CheckBox  cbox = dialog.getWindow().findViewById(R.id.checkBoxId);
                cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking the box turns the tip off for later calls and unchecking turns
                        // it back on. The preference is written on every toggle, before the dialog
                        // closes.
                        if(isChecked)
                            AppPreferences.getInstance(context).setShowNextTip(false);
                        else
                            AppPreferences.getInstance(context).setShowNextTip(true);
                    }
                });
                LinearLayout   linear = dialog.getWindow().findViewById(R.id.checknextbtn);
                linear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            dialog.dismiss();
                    }
                });
            }
    }
}
