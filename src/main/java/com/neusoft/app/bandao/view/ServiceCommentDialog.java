/*
 * Shows a bottom-anchored comment box with the keyboard up, prefilled with the previous comment.
 * Commit and cancel both close it through dismiss, which hands the handler a flag telling whether
 * commit was pressed plus the current text. The commit button is only clickable while the trimmed
 * text is non-empty. setCommentHandler must be called before the dialog can close, since dismiss
 * calls the handler directly.
 */
package com.neusoft.app.bandao.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.activity.NewsCommentActivity;

public class ServiceCommentDialog extends AlertDialog {
	private Button mBtnCommit = null;
	private Button mBtnCancel = null;
	private Context mContext = null;
	private EditText mCommentText = null;
	private String mLastComment;
	private NewsCommentActivity.CommentDialogHandler mCommentHandler;
	/**
	 * Starts false and is only set by the two buttons, so a back-key close reports its last value.
	 */
	private boolean mBolComment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_comment_dialog);
		Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Clearing this flag lets the EditText inside an AlertDialog take input-method focus, and
        // with ALWAYS_VISIBLE the keyboard opens with the dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        initView();
	}

	public ServiceCommentDialog(Context context,String last) {
		super(context);
		mContext = context;
		mLastComment = last;
	}
	
	private void initView()
	{
		mBtnCommit = (Button)findViewById(R.id.comment_commit);
		mBtnCancel = (Button)findViewById(R.id.comment_cancel);
		
		mCommentText = (EditText)findViewById(R.id.comment_editText);
		mCommentText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Trimming makes whitespace-only text count as empty; the selected state is
				// toggled together with clickability.
				String textValueString = mCommentText.getText().toString().trim();
				if(textValueString == null || textValueString.equals("")){
					mBtnCommit.setClickable(false);
					mBtnCommit.setSelected(false);
				}else{
					mBtnCommit.setClickable(true);
					mBtnCommit.setSelected(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mBtnCommit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mBolComment = true;
				
				ServiceCommentDialog.this.dismiss();
				
			}
		});
		
		
		if(mCommentText.getText().toString() == null
				||mCommentText.getText().toString().equals("") )
		{
			mBtnCommit.setClickable(false);
		}
			
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mBolComment = false;
				ServiceCommentDialog.this.dismiss();
			}
		});
		
		if(mLastComment != null)
		{
			// Runs after the watcher is attached, so a non-empty previous comment makes commit
			// clickable at once.
			mCommentText.setText(mLastComment);
		}
	}

	
	/**
	 * dialog 消失时，回调评论内容
	 */
	@Override
	public void dismiss() {
		String comment = mCommentText.getText().toString();
		mCommentHandler.onDialogDismissListener(mBolComment, comment);
		super.dismiss();
	}

	public void setCommentHandler(NewsCommentActivity.CommentDialogHandler handler){
		mCommentHandler = handler;
	}
	
	/*
	 * 按下返回键关闭dialog
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
        	// There is no action check, so this runs for both the press and the release of the
        	// back key, and the event still continues to the default dialog handling.
        	ServiceCommentDialog.this.dismiss();
        default:
            break;
        }
        return super.dispatchKeyEvent(event);
    }

	
}
