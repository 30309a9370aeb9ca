/*
 * Sends a password recovery request by phone or by email, chosen with a radio group. The group's
 * listener shows only the field for the chosen mode. attemptRecoverPassword validates that field
 * and passes it, with one shared callback, to UserManager. A single progress dialog built in
 * onCreate is shown before each request and dismissed in both callbacks.
 */
package com.syvezo.user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.R;
import com.syvezo.user.utils.UserManager;

public class RecoverPasswordActivity extends Activity {

	private EditText mPhoneView;

	private EditText mEmailView;

	private RadioGroup mModeGroupView;

	private UserManager mUserMan;

	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUserMan = UserManager.getInstance();

		setContentView(R.layout.activity_recover_password);

		mPhoneView = (EditText) findViewById(R.id.phone);
		mEmailView = (EditText) findViewById(R.id.email);
		mModeGroupView = (RadioGroup) findViewById(R.id.recover_password_mode);
		mModeGroupView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than by_phone shows the email field, including the -1 that
				// the group reports when its selection is cleared.
				if (checkedId == R.id.by_phone) {
					mPhoneView.setVisibility(View.VISIBLE);
					mEmailView.setVisibility(View.GONE);
				} else {
					mPhoneView.setVisibility(View.GONE);
					mEmailView.setVisibility(View.VISIBLE);
				}
			}

		});

		// Built once and reused for every attempt; it is not cancelable, so back cannot hide it
		// while a request runs.
		mProgress = new ProgressDialog(this);
		mProgress.setTitle(null);
		mProgress.setMessage(getString(R.string.progress_recovering_password));
		mProgress.setIndeterminate(false);
		mProgress.setCancelable(false);
	}

	public void attemptRecoverPassword(View v) {
		AsyncCallbackHandler callback = new AsyncCallbackHandler() {

			@Override
			public void onSuccess(int requestCode, Object data) {
				mProgress.dismiss();
				// A non-empty String result from UserManager is shown as it is; any other result,
				// including null or an empty string, falls back to the stock success text.
				if (data instanceof String && !TextUtils.isEmpty((String) data)) {
					Utils.showShort((String) data);
				} else {
					Utils.showShort(R.string.toast_recover_password_success);
				}
			}

			@Override
			public void onFailure(int code, String message) {
				Utils.showShort(message);
				mProgress.dismiss();
			}

		};

		// If neither button is checked, the id matches neither branch and the tap does nothing.
		int checkedRadioButtonId = mModeGroupView.getCheckedRadioButtonId();
		if (checkedRadioButtonId == R.id.by_phone) {
			mPhoneView.setError(null);
			String phone = mPhoneView.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				mPhoneView.setError(getString(R.string.error_field_required));
				mPhoneView.requestFocus();
			} else if (!Utils.isMobile(phone)) {
				mPhoneView.setError(getString(R.string.error_invalid_phone));
				mPhoneView.requestFocus();
			} else {
				mProgress.show();
				mUserMan.recoverPasswordByPhone(phone, callback);
			}

		} else if (checkedRadioButtonId == R.id.by_email) {
			mEmailView.setError(null);
			String email = mEmailView.getText().toString();
			if (TextUtils.isEmpty(email)) {
				mEmailView.setError(getString(R.string.error_field_required));
				mEmailView.requestFocus();
			} else if (!email.contains("@")) {
				mEmailView.setError(getString(R.string.error_invalid_email));
				mEmailView.requestFocus();
			} else {
				mProgress.show();
				mUserMan.recoverPasswordByEmail(email, callback);
			}
		}
	}

	public void back(View view) {
		onBackPressed();
	}
}
