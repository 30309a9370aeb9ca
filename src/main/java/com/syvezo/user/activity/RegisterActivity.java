/*
 * Registers a new account from a username and password plus the phone number passed in.
 * attemptRegister clears old errors and checks both fields; on any error it focuses the field and
 * stops. Otherwise it shows a blocking progress dialog and hands the data to UserManager. The
 * callback then either opens the main screen and closes this one, or shows the message and closes
 * the dialog.
 */
package com.syvezo.user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.R;
import com.syvezo.user.utils.UserManager;

/**
 * 注册新用户。从VerifyActivity进入时带已验证的手机号（extra "phone"），注册成功后进入主界面。
 */
public class RegisterActivity extends Activity {

	private EditText mUsernameView;

	private EditText mPasswordView;

	private String mPhone;

	private ProgressDialog mProgressDialog;

	private static final String MAIN_ACTIVITY_NAME = "com.syvezo.activity.MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// Null when the extra is absent; it is passed on unchanged.
		mPhone = getIntent().getStringExtra("phone");
		mUsernameView = (EditText) findViewById(R.id.username);
		mPasswordView = (EditText) findViewById(R.id.password);
	}

	public void attemptRegister(View v) {
		mUsernameView.setError(null);
		mPasswordView.setError(null);

		String username = mUsernameView.getText().toString();
		String password = mPasswordView.getText().toString();

		View focusView = null;
		if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
		} else if (password.length() < 3 || password.length() > 20) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
		}
		// The username is checked after the password, so when both fail the focus lands on the
		// username field.
		if (TextUtils.isEmpty(username)) {
			mUsernameView.setError(getString(R.string.error_field_required));
			focusView = mUsernameView;
		} else if (!Utils.isUsernameValid(username)) {
			mUsernameView.setError(getString(R.string.error_invalid_username));
			focusView = mUsernameView;
		}

		if (focusView != null) {
			focusView.requestFocus();
			return;
		}
		// The dialog cannot be cancelled, not even with the back key, so the user waits for the
		// callback.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_registering), false, false);
		UserManager.getInstance().regist(username, password, mPhone, new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object data) {
				mProgressDialog.dismiss();
				try {
					// The main screen is loaded by class name. If that class can't be found
					// nothing opens, but this screen still finishes.
					startActivity(new Intent(RegisterActivity.this, Class.forName(MAIN_ACTIVITY_NAME)));
				} catch (ClassNotFoundException e) {
					;
				}
				finish();
			}

			@Override
			public void onFailure(int code, String message) {
				Utils.showShort(message);
				mProgressDialog.dismiss();
			}
		});
	}

	public void back(View v) {
		onBackPressed();
	}
}
