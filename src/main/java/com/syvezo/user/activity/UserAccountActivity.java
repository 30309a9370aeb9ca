/*
 * Shows the logged-in user's name, email and phone, and lets the user submit a changed email or
 * phone. doConfirm checks both fields and skips the request when neither differs from the stored
 * user. Otherwise it sends a UserInfo holding only the id, email and phone to modifyUserInfo and
 * closes the screen on success. For any selected city code other than the one tested in onCreate,
 * the phone field cannot be typed into. Tapping it opens VerifyActivity, and a verified "phone"
 * returned with RESULT_OK goes through authTaxiUser before it appears in the field.
 */
package com.syvezo.user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.R;
import com.syvezo.user.model.UserInfo;
import com.syvezo.user.utils.UserManager;

public class UserAccountActivity extends Activity {
    private UserManager mUserMan;
    /**
     * Logged-in user read once in onCreate; doConfirm compares the field text against it to detect
     * changes, and onCreate assumes getLoginUser returns a user.
     */
    private UserInfo mUser;
    
    // UI references.
    private EditText mEmailView;
    private EditText mPhoneView;
    
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        
        mUserMan = UserManager.getInstance();
        mUser = mUserMan.getLoginUser();
        
        TextView tvUsername = (TextView) findViewById(R.id.username);
        tvUsername.setText(mUser.getUserName());
        
        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setText(mUser.getEmail());
        
        mPhoneView = (EditText) findViewById(R.id.phone);
        mPhoneView.setText(mUser.getCellphone());
        
        // Outside this city the phone number can only be changed after verification
        if (CityManager.getInstance().getSelectedCityCode() != 460200) {
            // With no input type and no focus the keyboard never opens, so the click listener
            // below is the only way to change the number.
            mPhoneView.setInputType(InputType.TYPE_NULL);
            mPhoneView.setFocusable(false);
            mPhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onActivityResult looks only at the result code, so the request code 0 is not
                    // checked.
                    startActivityForResult(new Intent(UserAccountActivity.this, VerifyActivity.class), 0);
                }
            });
        }
    }
    
    public void doConfirm(View v) {
        // Reset errors.
        mEmailView.setError(null);
        mPhoneView.setError(null);

        // Store values at the time of the confirm attempt.
        String email = mEmailView.getText().toString();
        String phone = mPhoneView.getText().toString();
        
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (!TextUtils.isEmpty(email) && !email.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }
        
        // Check for a valid phone number.
        if (!TextUtils.isEmpty(phone) && !Utils.isMobile(phone)) {
            mPhoneView.setError(getString(R.string.error_invalid_phone));
            // Phone is checked after email, so when both fail the phone field ends up with focus.
            focusView = mPhoneView;
            cancel = true;
        }
        
        if (cancel) {
            // There was an error; don't store the user info and focus the
            // last form field with an error.
            focusView.requestFocus();
        } else if (email.equals(mUser.getEmail()) && phone.equals(mUser.getCellphone())){
            Utils.showShort(R.string.toast_user_info_not_change);
        } else {
            // Show a progress spinner, and kick off a background task to
            // store the user info.
            UserInfo info = new UserInfo();
            info.setId(mUser.getId());
            info.setEmail(email);
            info.setCellphone(phone);
            
            // Non-cancelable dialog blocks further taps until one of the callbacks dismisses it.
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_storing_user_info), false, false);
            mUserMan.modifyUserInfo(info, new AsyncCallbackHandler() {
                @Override
                public void onSuccess(int requestCode, Object data) {
                    mProgressDialog.dismiss();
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
    
    /**
     * The phone field is updated only when the server accepts the number, so a failed
     * authorization leaves the old number on screen.
     */
    private void authTaxiUser(final String phone) {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_authing_taxi_user), false, false);
        mUserMan.authTaxiUser(phone, new AsyncCallbackHandler() {
            @Override
            public void onSuccess(int requestCode, Object data) {
                mProgressDialog.dismiss();
                mPhoneView.setText(phone);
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any other result, such as backing out of VerifyActivity, leaves the phone unchanged;
        // with RESULT_OK the intent is expected to carry the "phone" extra that VerifyActivity
        // sets.
        if (resultCode == RESULT_OK) {
            authTaxiUser(data.getStringExtra("phone"));
        }
    }
}
