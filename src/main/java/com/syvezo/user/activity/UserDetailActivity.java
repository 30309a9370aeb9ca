/*
 * Edits the logged-in user's portrait, nickname, name, sex and city. The portrait chain is a
 * gallery pick (click) or a camera capture (long click). The image then goes to a crop activity,
 * and the cropped file is uploaded. The request codes drive these steps in onActivityResult, and
 * mImageUri carries the current image between them. doConfirm sends only the fields that differ
 * from the stored user. A successful upload sets RESULT_OK so UserActivity reloads the portrait.
 */
package com.syvezo.user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.Utils;
import com.syvezo.common.views.CitySelectDialog;
import com.syvezo.common.views.SegmentedRadioGroup;
import com.syvezo.user.R;
import com.syvezo.user.model.UserInfo;
import com.syvezo.user.utils.UserManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class UserDetailActivity extends Activity {
    /**
     * Gallery pick and camera capture both lead to a crop request, and only the crop result
     * triggers an upload.
     */
    private static final int CODE_IMAGE_SELECT = 0;
    private static final int CODE_IMAGE_CAPTURE = 1;
    private static final int CODE_IMAGE_CROP = 2;

    private ImageLoader mImageLoader;
    private ImageView mUserImageView;
    /**
     * Holds the image for the step in progress: the camera output row, then the picked image, then
     * the crop output row read in onActivityResult.
     */
    private Uri mImageUri;
    private EditText mNicknameView;
    private EditText mNameView;
    private SegmentedRadioGroup mSexView;
    private EditText mCityView;
    
    private UserManager mUserMan;
    private CityManager mCityMan;
    private CitySelectDialog mCitySelectDialog;
    private UserInfo mUser;
    /**
     * City area code shown in the form; it starts as the user's city, is replaced by dialog
     * selections and may be null.
     */
    private Integer mCityCode;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        
        mCityMan = CityManager.getInstance();
        mUserMan = UserManager.getInstance();
        mUser = mUserMan.getLoginUser();
        
        mImageLoader = ImageLoader.getInstance();
        mUserImageView = (ImageView) findViewById(R.id.user_img);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.userimage)
        .cacheInMemory()
        .cacheOnDisc()
        .build();
        mImageLoader.displayImage(mUserMan.getPortraitUrl(), mUserImageView, options);
        
        // Click picks an image from the gallery, long click takes a photo
        View btnUserImage = findViewById(R.id.user_image_btn);
        btnUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, CODE_IMAGE_SELECT);
            }
        });
        btnUserImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues values = new ContentValues();
                // An empty MediaStore row is inserted so the camera writes the full image there;
                // the capture result's intent data is not read.
                mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(intent, CODE_IMAGE_CAPTURE);
                return true;
            }
        });
        
        mNicknameView = (EditText) findViewById(R.id.nickname);
        mNicknameView.setText(mUser.getNickname());
        
        mNameView = (EditText) findViewById(R.id.name);
        mNameView.setText(mUser.getName());
        
        mSexView = (SegmentedRadioGroup) findViewById(R.id.sex_group);
        // Only an explicit false selects female; any other value checks the male button.
        if (mUser.isMale() == false) {
            mSexView.check(R.id.female_btn);
        } else {  // default is male
            mSexView.check(R.id.male_btn);
        }
        
        mCityView = (EditText) findViewById(R.id.user_city);
        // Focus opens the dialog on the first touch, and click covers later taps while the field
        // already has focus; showCitySelectDialog ignores a second call while showing.
        mCityView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCitySelectDialog(v);
                }
            }
        });
        mCityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCitySelectDialog(v);
            }
        });
        
        mCitySelectDialog = new CitySelectDialog(this);
        mCitySelectDialog.setOnCitySelectedListener(new CitySelectDialog.OnCitySelectedListener() {
            @Override
            public void onCitySelected(String province, String city) {
                mCityView.setText(city);
                // The code is looked up from the province and city pair, so the saved value is the
                // code, not the displayed name.
                mCityCode = mCityMan.getAreaCodeFromCity(province, city);
            }
        });
        mCityCode = mUser.getCity();
        if (mCityCode != null) {
            // Index 0 is written into the city field, and indexes 1 and 0 are passed to the dialog
            // so it opens on that city; an empty list leaves the field blank.
            List<String> result = mCityMan.getCityFromCode(mCityCode);
            if (result.size() > 0) {
                mCityView.setText(result.get(0));
                mCitySelectDialog.setCurrentCity(result.get(1), result.get(0));
            }
        }
    }
    
    /**
     * Builds a sparse UserInfo holding the id plus only the changed fields; changing just the
     * nickname sends the id and the nickname, and no change shows a toast instead of a request.
     */
    public void doConfirm(View v) {
        
        Boolean isModify = false;
        UserInfo info = new UserInfo();
        info.setId(mUser.getId());
        
        String nickname = mNicknameView.getText().toString();
        if (!nickname.equals(mUser.getNickname())) {
            info.setNickname(nickname);
            isModify = true;
        }
        
        String name = mNameView.getText().toString();
        if (!name.equals(mUser.getName())) {
            info.setName(name);
            isModify = true;
        }
        
        // Stays null when neither sex button is checked.
        Boolean isMale = null;
        if (mSexView.getCheckedRadioButtonId() == R.id.female_btn) {
            isMale = false;
        } else if (mSexView.getCheckedRadioButtonId() == R.id.male_btn) {
            isMale = true;
        }
        
        if (isMale != mUser.isMale()) {
            info.setIsMale(isMale);
            isModify = true;
        }
        
        // Null-safe comparison: null against null is no change, null against a stored city sends
        // null, and code 1 against stored 2 sends 1.
        if (mCityCode == null ? mUser.getCity() != null : !mCityCode.equals(mUser.getCity())) {
            info.setCity(mCityCode);
            isModify = true;
        }
        
        if (!isModify) {
            Utils.showShort(R.string.toast_user_info_not_change);
        } else {
            // Non-cancelable dialog blocks further taps until a callback dismisses it.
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
    
    public void back(View v) {
        onBackPressed();
    }
    
    public void showCitySelectDialog(View view) {
        // This guard keeps focus and click, which can both fire on one tap, from showing the popup
        // twice.
        if (!mCitySelectDialog.isShowing()) {
            mCitySelectDialog.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_IMAGE_SELECT:
                    // A gallery pick returns the chosen image's URI in the result data.
                    mImageUri = data.getData();
                    // fall through: a selected image is cropped as well
                case CODE_IMAGE_CAPTURE:
                    // startPhotoZoom returns a fresh output row, and storing it here is what lets
                    // the crop result find the cropped file.
                    mImageUri = startPhotoZoom(mImageUri);
                    break;
                case CODE_IMAGE_CROP:
                    // The upload needs a file path, so the crop output URI is resolved through the
                    // MediaStore DATA column of its first row.
                    String[] proj = {MediaStore.Images.Media.DATA};
                    @SuppressWarnings("deprecation")
                    Cursor cursor = managedQuery(mImageUri, proj, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String path = cursor.getString(column_index); 
                    updateUserImage(path);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Asks the crop activity for a square 1:1 crop scaled to 150 by 150. The result is written as
     * JPEG into a newly inserted MediaStore row, not returned as data. It starts the crop for
     * CODE_IMAGE_CROP and returns the new row's URI.
     */
    public Uri startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("scale", true);
        ContentValues values = new ContentValues();
        // The source URI is already set on the intent, so the parameter can be reused for the
        // output row.
        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CODE_IMAGE_CROP);
        return uri;
    }
    
    /**
     * After a successful upload, the local file is decoded at the view's measured size and shown,
     * so the portrait updates without another download.
     */
    private void updateUserImage(final String path) {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_updating_portrait), false, false);
        mUserMan.uploadPortrait(path, new AsyncCallbackHandler() {
            @Override
            public void onSuccess(int requestCode, Object object) {
                mProgressDialog.dismiss();
                Bitmap bitmap = Utils.getBitmapFromFile(new File(path), mUserImageView.getMeasuredWidth(), mUserImageView.getMeasuredHeight());
                mUserImageView.setImageBitmap(bitmap);
                Utils.showShort(R.string.toast_update_portrait_success);
                // RESULT_OK tells UserActivity to reload the portrait when this screen closes.
                setResult(RESULT_OK);
            }
            
            @Override
            public void onFailure(int code, String message) {
                Utils.showShort(message);
                mProgressDialog.dismiss();           
            }
        });
    }
}
