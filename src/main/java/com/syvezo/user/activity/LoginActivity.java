package com.syvezo.user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.PreferencesHelper;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.R;
import com.syvezo.user.utils.UserManager;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends Activity implements TextView.OnEditorActionListener {

	private EditText mUsernameView;

	private EditText mPasswordView;

	private UserManager mUserMan;

	private ProgressDialog mProgressDialog;

	private String mUsername;

	private String mPassword;

	/**
	 * The main screen is resolved by name at runtime. If the class is absent, the start is skipped
	 * silently and this screen still finishes.
	 */
	private static final String MAIN_ACTIVITY_NAME = "com.syvezo.activity.MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// With "login" set, the form is never built and none of the code below runs.
		boolean isLogin = intent.getBooleanExtra("login", false);
		if (isLogin) {
			// 直接转到MainActivity
			try {
				startActivity(new Intent(this, Class.forName(MAIN_ACTIVITY_NAME)));
			} catch (ClassNotFoundException e) {
				;
			}
			finish();
			return;
		}

		setContentView(R.layout.activity_login);

		mUserMan = UserManager.getInstance();

		// Set up the login form.
		PreferencesHelper preferenceMan = PreferencesHelper.getInstance();

		String username = preferenceMan.getUsername();
		// Prefills the form with the last saved username and password.
		String password = preferenceMan.getPassword();

		mUsernameView = (EditText) findViewById(R.id.username);
		mUsernameView.setText(username);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView.setText(password);
		mPasswordView.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL is what the Enter key reports. Returning false leaves the event to default
		// handling.
		if (actionId == EditorInfo.IME_NULL) {
			attemptLogin(v);
		}
		return false;
	}

	public void recoverPassword(View v) {
		Intent intent = new Intent(this, RecoverPasswordActivity.class);
		startActivity(intent);
	}

	public void toRegister(View v) {
		// The flag is read reflectively and defaults to false, so without it registration opens
		// directly.
		Boolean verify = (Boolean) Utils.getStaticProperty("com.syvezo.AppConfig", "REGIST_VERIFY", false);
		if (verify) {
			Intent intent = new Intent(this, VerifyActivity.class);
			intent.putExtra("type", VerifyActivity.TYPE_VERIFY_REGIST);
			startActivity(intent);

		} else {
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (invalid username, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin(View v) {
		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mUsername = mUsernameView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 3 || mPassword.length() > 20) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid username
		if (TextUtils.isEmpty(mUsername)) {
			mUsernameView.setError(getString(R.string.error_field_required));
			focusView = mUsernameView;
			cancel = true;
		} else if (!Utils.isUsernameValid(mUsername)) {
			mUsernameView.setError(getString(R.string.error_invalid_username));
			focusView = mUsernameView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first form
			// field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			doLogin();
		}
	}

	private void doLogin() {
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_signing_in), false, false);
		// Sends the values captured by the last attemptLogin call.
		mUserMan.login(mUsername, mPassword, new AsyncCallbackHandler() {

			@Override
			public void onSuccess(int requestCode, Object data) {
				mProgressDialog.dismiss();

				try {
					startActivity(new Intent(LoginActivity.this, Class.forName(MAIN_ACTIVITY_NAME)));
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
}
