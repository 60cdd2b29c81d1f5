/*
 * Lets the user edit the shared text held by StringUtils, starting at the caret position passed in
 * the "position" extra, and insert pause markers at the caret. Every way out writes the text back
 * to StringUtils and returns the caret in "position": result 101 for back, OK or the keyboard
 * closing, and 102 for play.
 */
package com.my.texttomp3.ui.tts;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.utils.text.StringUtils;

public class TextInputActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "TextInputActivity";

    private EditText editText;
    private int initialPosition;
    /**
     * Records whether a layout pass has seen the keyboard open, so a closing is acted on only
     * after the keyboard was shown.
     */
    private boolean keyboardShown = false;

    private void initViews() {
        editText = findViewById( R.id.content );
        editText.setText( StringUtils.getText() );
        // The position must lie within the loaded text, or setSelection throws.
        editText.setSelection( initialPosition );
        findViewById( R.id.delay_0_5 ).setOnClickListener( this );
        findViewById( R.id.delay_1 ).setOnClickListener( this );
        findViewById( R.id.play_btn ).setOnClickListener( this );
        findViewById( R.id.input_delay ).setOnClickListener( this );
        findViewById( R.id.ok ).setOnClickListener( this );
        findViewById( R.id.back ).setOnClickListener( this );
    }

    private void setupKeyboardListener() {
        final View rootView = findViewById( R.id.root_view );

        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                View contentView = rootView.getRootView();
                int contentHeight = contentView.getHeight();
                int rootHeight = rootView.getHeight();
                // Because the window resizes for the soft keyboard, the gap between the whole
                // window's height and this layout's height is taken as the keyboard's height.
                int diff = contentHeight - rootHeight;

                // A gap over 100 pixels counts as shown. Layout passes before the keyboard has
                // ever opened do not finish the screen.
                if (diff > 100) { // 说明键盘是显示状态
                    keyboardShown = true;
                } else if (keyboardShown) { // 说明是键盘已收起状态
                    // Closing the keyboard saves the text and leaves, just as OK does.
                    keyboardShown = false;
                    Intent data = new Intent();
                    StringUtils.setText(editText.getText().toString());
                    data.putExtra("position", editText.getSelectionStart());
                    setResult(101, data);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int position = editText.getSelectionStart();
        Editable editable = editText.getText();

        switch (v.getId()) {
            case R.id.back: // 关闭Activity，也就是返回
            case R.id.ok: // 确定
                // Back and OK share this branch, so backing out also keeps the edits.
                Intent data = new Intent();
                StringUtils.setText(editText.getText().toString());
                data.putExtra("position", editText.getSelectionStart());
                setResult(101, data);
                finish();
                break;
            case R.id.delay_0_5:
                // Markers go in at the caret position read before the switch.
                editable.insert(position, "[0.5S]");
                break;
            case R.id.delay_1:
                editable.insert(position, "[1S]");
                break;
            case R.id.input_delay:
                // Checking the box shows the pause buttons; unchecking hides them without keeping
                // their space.
                if (((CheckBox) v).isChecked()) {
                    findViewById(R.id.delay_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.delay_layout).setVisibility(View.GONE);
                }
                break;
            case R.id.play_btn:
                Intent playData = new Intent();
                StringUtils.setText(editText.getText().toString());
                playData.putExtra("position", editText.getSelectionStart());
                setResult(102, playData);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_text_input );
        // With adjust-resize the layout shrinks when the keyboard opens, which the height check in
        // setupKeyboardListener depends on.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
        // The listener needs the layout set above it. initialPosition is read before initViews
        // because initViews places the caret with it.
        setupKeyboardListener();
        initialPosition = getIntent().getIntExtra("position",0);
        initViews();
    }
}
