/*
 * Lets the user replace the password after checking the form on the device. onCreate copies the
 * saved password from PreferencesHelper into mPasswd. doConfirm checks the three fields against
 * each other and against that copy, and only when every check passes does it hand the new password
 * to UserManager through doChangePassword. The screen closes on success and stays open with a
 * toast on failure.
 */
package com.syvezo.user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.PreferencesHelper;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.R;
import com.syvezo.user.utils.UserManager;

public class ChangePasswordActivity extends Activity {

	/**
	 * Read once in onCreate; the old-password field must equal it exactly.
	 */
	private String mPasswd;

	private EditText mOldPasswordView;

	private EditText mNewPasswordView;

	private EditText mVerifyPasswordView;

	private UserManager mUserMan;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_password);

		mUserMan = UserManager.getInstance();

		PreferencesHelper preferenceMan = PreferencesHelper.getInstance();
		mPasswd = preferenceMan.getPassword();

		mOldPasswordView = (EditText) findViewById(R.id.old_password);
		mNewPasswordView = (EditText) findViewById(R.id.new_password);
		mVerifyPasswordView = (EditText) findViewById(R.id.verify_password);
	}

	public void doConfirm(View v) {
		// Reset errors.
		mOldPasswordView.setError(null);
		mNewPasswordView.setError(null);
		mVerifyPasswordView.setError(null);

		// Store values at the time of the change attempt.
		String oldPwd = mOldPasswordView.getText().toString();
		String newPwd = mNewPasswordView.getText().toString();
		String verifyPwd = mVerifyPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid new password.
		if (TextUtils.isEmpty(newPwd)) {
			mNewPasswordView.setError(getString(R.string.error_field_required));
			focusView = mNewPasswordView;
			cancel = true;
		} else if (newPwd.length() < 3 || newPwd.length() > 20) {
			mNewPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mNewPasswordView;
			cancel = true;
		} else if (TextUtils.isEmpty(verifyPwd)) {
			mVerifyPasswordView.setError(getString(R.string.error_field_required));
			focusView = mVerifyPasswordView;
			cancel = true;
		} else if (!newPwd.equals(verifyPwd)) {
			mVerifyPasswordView.setError(getString(R.string.error_match_verify_password));
			focusView = mVerifyPasswordView;
			cancel = true;
		}

		// Check for a valid old password
		if (TextUtils.isEmpty(oldPwd)) {
			mOldPasswordView.setError(getString(R.string.error_field_required));
			focusView = mOldPasswordView;
			cancel = true;
		} else if (!oldPwd.equals(mPasswd)) {
			mOldPasswordView.setError(getString(R.string.error_incorrect_password));
			focusView = mOldPasswordView;
			cancel = true;
		}

		// Every branch that sets cancel also sets focusView, so focusView is never null here.
		if (cancel) {
			// There was an error; don't change the password and focus the
			// last checked form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress dialog and submit the new password.
			doChangePassword(newPwd);
		}
	}

	public void back(View v) {
		onBackPressed();
	}

	private void doChangePassword(String newPassword) {
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_storing_user_info), false, false);
		mUserMan.changePassword(newPassword, new AsyncCallbackHandler() {

			@Override
			public void onSuccess(int requestCode, Object data) {
				mProgressDialog.dismiss();

				Utils.showShort(R.string.toast_change_password_success);
				// finish runs only on success, so after a failure the typed values stay in place
				// for another try.
				finish();
			}

			@Override
			public void onFailure(int code, String message) {
				Utils.showShort(message);
				mProgressDialog.dismiss();
			}

		});
	}
}
