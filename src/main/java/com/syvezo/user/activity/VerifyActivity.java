/*
 * Verifies a phone number through an SMS code. sendVerifyCode asks the server to send a code and
 * starts a 60-second resend countdown. An SMS content observer fills the code field from incoming
 * messages that contain a keyword. attemptVerifyCode checks the fields and doVerifyCode asks the
 * server to confirm the code. The "type" extra decides the outcome: registration opens
 * RegisterActivity with the phone, and otherwise the phone is returned to the caller with
 * RESULT_OK.
 */
package com.syvezo.user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvezo.common.model.SmsInfo;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.SmsObserver;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.R;
import com.syvezo.user.utils.UserManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerifyActivity extends Activity {
    /**
     * Values of the "type" extra; a missing extra means TYPE_VERIFY_PHONE.
     */
    public final static int TYPE_VERIFY_PHONE = 0;
    public final static int TYPE_VERIFY_REGIST = 1;
    
    private UserManager mUserMan;
    
    private EditText mPhoneView;
    private EditText mVerifyView;
    
    // data
    private int mFlag;
    /**
     * Overwritten on each send and each verify attempt, so the number checked is the one in the
     * field at verification time.
     */
    private String mPhone;
    private String mVerifyCode;
    
    private SmsObserver mObserver;
    
    private ProgressDialog mProgressDialog;
    
    // Disables the resend button and shows the remaining seconds until it is enabled again
    class ResendTimer extends CountDownTimer {
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mResendBtn.setEnabled(false);
        }

        @Override
        public void onFinish() {
            mResendBtn.setEnabled(true);
            mResendBtn.setText(R.string.send_verify_code);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,400 ms remaining shows 59 seconds.
            mResendBtn.setText(getString(R.string.resend_verify_code_sec, millisUntilFinished/1000));
        }
    };
    private ResendTimer mResendTimer;
    private Button mResendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        
        mUserMan = UserManager.getInstance();
        
        mFlag = getIntent().getIntExtra("type", TYPE_VERIFY_PHONE);

        mPhoneView = (EditText) findViewById(R.id.regist_phone);        

        mVerifyView = (EditText) findViewById(R.id.regist_verify);
        
        mResendBtn = (Button) findViewById(R.id.send_verify_code);
        
        // 注册短信变化监听，当收到短信时自动设置验证码到相关控件
        final ContentResolver resolver = this.getContentResolver();
        mObserver = new SmsObserver(resolver, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SmsInfo smsInfo = (SmsInfo) msg.obj;
                // Only messages containing the keyword are used; the first run of digits becomes
                // the code, so a body like "code 482913" fills in "482913".
                if (smsInfo.smsBody.contains("waybook")) {
                    Pattern pattern = Pattern.compile("\\d+");
                    Matcher matcher = pattern.matcher(smsInfo.smsBody);
                    if (matcher.find()) {
                        String code = matcher.group();
                        mVerifyView.setText(code);
                    }
                }
            }
        });
        // With notifyForDescendants true, changes anywhere under the SMS provider reach the
        // observer.
        resolver.registerContentObserver(Uri.parse("content://sms"), true, mObserver);
    }
    
    public void sendVerifyCode(View v) {
        mPhone = mPhoneView.getText().toString();
        if (!Utils.isMobile(mPhone)) {
            Utils.showShort(R.string.toast_invalid_phone);
        } else {
            mUserMan.generateVerifyCode(mPhone, new AsyncCallbackHandler() {
                @Override
                public void onSuccess(int requestCode, Object data) {
                    Utils.showShort(R.string.toast_sent_verify_code);
                    // The countdown starts only after the server succeeds, so a failed request
                    // leaves the button enabled for a retry.
                    startTimer();
                }
                
                @Override
                public void onFailure(int code, String message) {
                    Utils.showShort(message);
                }
            });
        }
    }
    
    public void attemptVerifyCode(View v) {
        // Reset errors.
        mPhoneView.setError(null);
        mVerifyView.setError(null);

        // Store values at the time of the verify attempt.
        mPhone = mPhoneView.getText().toString();
        mVerifyCode = mVerifyView.getText().toString();

        boolean cancel = false;
        View focusView = null;
        
        // Check for a valid verify code.
        if (TextUtils.isEmpty(mVerifyCode)) {
            mVerifyView.setError(getString(R.string.error_field_required));
            focusView = mVerifyView;
            cancel = true;
        }
        
        // Check for a valid phone number.
        if (TextUtils.isEmpty(mPhone)) {
            mPhoneView.setError(getString(R.string.error_field_required));
            focusView = mPhoneView;
            cancel = true;
        } else if (!Utils.isMobile(mPhone)) {
            mPhoneView.setError(getString(R.string.error_invalid_phone));
            focusView = mPhoneView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt verification and focus the
            // last form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // check the verify code.
            doVerifyCode();
        }
    }
    
    private void doVerifyCode() {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_verifying_code), false, false);
        mUserMan.checkVerifyCode(mPhone, mVerifyCode, new AsyncCallbackHandler() {
            @Override
            public void onSuccess(int requestCode, Object data) {
                mProgressDialog.dismiss();
                // The registration path does not finish, so this screen stays on the back stack
                // under RegisterActivity.
                if (mFlag == TYPE_VERIFY_REGIST) {
                    Intent intent = new Intent(VerifyActivity.this, RegisterActivity.class);
                    intent.putExtra("phone", mPhone);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("phone", mPhone);
                    // UserAccountActivity reads the "phone" extra from this result.
                    setResult(RESULT_OK, intent);
                    finish();
                }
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
    protected void onDestroy() {
        // Unregistering stops SMS changes from reaching a handler that still refers to this
        // destroyed activity.
        getContentResolver().unregisterContentObserver(mObserver);
        cancelTimer();
        super.onDestroy();
    }
    
    /**
     * Safe to call repeatedly; the null check makes a second call do nothing.
     */
    private void cancelTimer() {
        if (mResendTimer != null) {
            mResendTimer.cancel();
            mResendTimer = null;
        }
    }
    
    private void startTimer() {
        // Cancelling first keeps two countdowns from updating the same button after a resend.
        cancelTimer();
        mResendTimer = new ResendTimer(60000L, 1000L);
        mResendTimer.start();
    }
}
