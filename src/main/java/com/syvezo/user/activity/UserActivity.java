/*
 * Menu screen for the logged-in user that shows the portrait and opens the detail, account and
 * password screens. It logs out after a confirmation dialog. Only the detail screen is started for
 * a result. When it returns RESULT_OK, which UserDetailActivity sets after a portrait upload, the
 * portrait is reloaded. Logging out sets RESULT_OK on this activity before finishing, so its
 * caller can react.
 */
package com.syvezo.user.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.syvezo.user.R;
import com.syvezo.user.utils.UserManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserActivity extends Activity {
	private UserManager mUserMan;
	
	private ImageLoader mImageLoader;
    private ImageView mUserImageView;
    private DisplayImageOptions mDispOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        mUserMan = UserManager.getInstance();
        
        mImageLoader = ImageLoader.getInstance();
        mUserImageView = (ImageView) findViewById(R.id.user_img);
        // The stub drawable shows while the portrait loads; memory and disc caching keep later
        // loads local.
        mDispOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.userimage)
        .cacheInMemory()
        .cacheOnDisc()
        .build();
        
        refreshUserImage();
    }
    
    private void refreshUserImage() {
    	// The URL is fetched from UserManager on every call, so a refresh after an upload asks for
    	// the current portrait.
    	mImageLoader.displayImage(mUserMan.getPortraitUrl(), mUserImageView, mDispOptions);
    }
    
    public void back(View v) {
        onBackPressed();
    }
    
    public void toUserDetail(View v) {
        startActivityForResult(new Intent(this, UserDetailActivity.class), 0);
    }
    
    public void toUserAccount(View v) {
        startActivity(new Intent(this, UserAccountActivity.class));
    }
    
    public void toPasswordChange(View v) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }
    
    public void logout(View v) {
        new AlertDialog.Builder(this)
        .setTitle(R.string.alert)
        .setMessage(R.string.alert_logout)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doLogout();
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .create()
        .show();
    }
    
    private void doLogout() {
    	mUserMan.logout();
    	// RESULT_OK tells whoever started this screen for a result that the user logged out.
    	setResult(RESULT_OK);
    	finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK) {
        	refreshUserImage();
        }
    }

}
