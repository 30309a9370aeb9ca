/*
 * Collects a title, a body and a list of uploaded pictures, then submits them as a traffic report.
 * Pictures come either from the gallery picker or from the camera. onActivityResult turns the
 * chosen image into a file path through the media store and uploads it on its own. Only when that
 * upload's callback succeeds with a Picture is a preview row added and its id stored in mPicIds,
 * and removing a row drops that id again. doSubmit checks both text fields and hands whatever ids
 * are collected at that moment to TrafficManager, while mImageUri links the camera launch to its
 * result and is kept in the saved state.
 */
package com.syvezo.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.xiangtan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrafficSpillEditActivity extends Activity {

    /**
     * Request codes that tell onActivityResult which launcher returned; only the gallery result
     * replaces mImageUri there.
     */
    private static final int CODE_IMAGE_SELECT = 0;
    private static final int CODE_IMAGE_CAPTURE = 1;
    private EditText mTitleView;
    private EditText mContentView;
    private LinearLayout mPicListLayout;

    /**
     * Image that onActivityResult resolves to a file: for the camera it is set before launch, for
     * the gallery it is replaced by the returned URI.
     */
    Uri mImageUri;

    /**
     * Ids of uploaded pictures in upload order, kept in step with the rows in mPicListLayout; each
     * row's ImageView is tagged with the same id so a row can remove its own entry.
     */
    private List<Integer> mPicIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_spill_edit);
        if (savedInstanceState != null) {
            // The camera may outlive this screen; the row it writes into is kept across the restart.
            mImageUri = savedInstanceState.getParcelable("image_uri");
        }

        mTitleView = (EditText) findViewById(R.id.traffic_spill_title);
        mContentView = (EditText) findViewById(R.id.traffic_spill_content);
        mPicListLayout = (LinearLayout) findViewById(R.id.traffic_spill_picture_list);
        Button picBtn = (Button) findViewById(R.id.traffic_spill_picture_button);
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(TrafficSpillEditActivity.this).setItems(
                        new String[]{"从图库中选择", "拍摄照片"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped item in the array above: 0
                                // opens the gallery picker, 1 the camera.
                                switch (which) {
                                    case 0: {
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, CODE_IMAGE_SELECT);
                                        break;
                                    }
                                    case 1: {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        ContentValues values = new ContentValues();
                                        // An empty row is inserted into external image storage so
                                        // the camera has a content URI to write the photo into;
                                        // onActivityResult later reads the file path back through
                                        // this same URI.
                                        mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                        startActivityForResult(intent, CODE_IMAGE_CAPTURE);
                                        break;
                                    }
                                }
                            }
                        }).create().show();
            }
        });
    }

    public void doSubmit(View v) {
        // Reset errors.
        mTitleView.setError(null);
        mContentView.setError(null);
        // Trimming makes input of only spaces count as empty.
        String title = mTitleView.getText().toString().trim();
        String content = mContentView.getText().toString().trim();
        boolean cancel = false;
        View focusView = null;
        // Both checks always run so both fields can show an error at once; focusView ends on the
        // last failing field, so with both empty the content field gets focus.
        if (TextUtils.isEmpty(title)) {
            mTitleView.setError(getString(com.syvezo.poi.R.string.error_field_required));
            focusView = mTitleView;
            cancel = true;
        }
        if (TextUtils.isEmpty(content)) {
            mContentView.setError(getString(com.syvezo.poi.R.string.error_field_required));
            focusView = mContentView;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            createTrafficSpill(title, content, mPicIds);
        }
    }

    private void createTrafficSpill(String title, String content, List<Integer> picIds) {
        // The last argument makes the dialog not cancelable, so the user cannot dismiss it while
        // the request runs.
        final ProgressDialog progressDialog = ProgressDialog.show(TrafficSpillEditActivity.this, null, getString(R.string.progress_traffic_spill_submitting),
                false, false);

        TrafficManager.uploadTrafficSpill(title, content, picIds, new AsyncCallbackHandler() {
            @Override
            public void onSuccess(int requestCode, Object result) {
                progressDialog.dismiss();
                // On success the screen closes; on failure it stays open with the input intact so
                // the user can submit again.
                TrafficSpillEditActivity.this.finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Utils.showShort(message);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CODE_IMAGE_SELECT:
                    // The gallery returns the picked image's URI; the camera case keeps the URI
                    // created before launch, which is why there is no branch for it.
                    mImageUri = data.getData();
                    break;
                default:
                    break;
            }
            // Both sources meet here: the DATA column gives a file-system path, which the upload
            // and the preview decoding in addPictureRow both need.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(mImageUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            uploadPicture(path);
        }
    }

    /**
     * 上传图片
     */
    private void uploadPicture(final String path) {
        // Same non-cancelable dialog pattern as the report submission, shown for each picture
        // upload.
        final ProgressDialog progressDialog = ProgressDialog.show(TrafficSpillEditActivity.this, null, getString(R.string.progress_traffic_spill_picture_uploading),
                false, false);

        TrafficManager.uploadTrafficSpillPicture(path, new AsyncCallbackHandler() {
            @Override
            public void onSuccess(int requestCode, Object result) {
                progressDialog.dismiss();
                // The result is expected to be a Picture; its id is what the report later refers
                // to.
                Picture picture = (Picture) result;
                addPictureRow(path, picture.getId());
                Utils.showShort(R.string.toast_update_picture_success);
                // Tells the caller a picture was uploaded, even if the report itself is never
                // submitted.
                setResult(Activity.RESULT_OK);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // On failure no row is added and no id recorded, so the report cannot reference
                // this picture.
                Utils.showShort(message);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Records picId and appends a row holding a preview and a remove button to mPicListLayout.
     */
    void addPictureRow(String path, Integer picId) {
        mPicIds.add(picId);
        final int width = Utils.dip2px(TrafficSpillEditActivity.this, 120);
        final int height = Utils.dip2px(TrafficSpillEditActivity.this, 120);
        // The bitmap is decoded against the same 120 dp bounds as the preview view, not at full
        // size.
        Bitmap bitmap = Utils.getBitmapFromFile(new File(path), width, height);

        final LinearLayout picRow = new LinearLayout(TrafficSpillEditActivity.this);
        final ImageView imageView = new ImageView(TrafficSpillEditActivity.this);
        final ImageButton button = new ImageButton(TrafficSpillEditActivity.this);

        picRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, Utils.dip2px(TrafficSpillEditActivity.this, 4));
        picRow.setLayoutParams(lp);

        final int length = Utils.dip2px(TrafficSpillEditActivity.this, 120);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(length, length));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        // The tag is how the remove button finds which id to drop.
        imageView.setTag(picId);
        button.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_branch_right);
        button.setBackgroundDrawable(null);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout picRow = (LinearLayout) v.getParent();
                // getTag returns Object, so this calls remove(Object) and deletes the id by value;
                // turning it into an int would call remove(int) and delete by position instead.
                mPicIds.remove(imageView.getTag());
                mPicListLayout.removeView(picRow);
                // The bitmap is recycled only after its row is detached, since a recycled bitmap
                // must not be drawn again.
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        });

        picRow.addView(imageView);
        picRow.addView(button);
        mPicListLayout.addView(picRow);
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera's target URI so its result can still be read after the activity is
        // recreated.
        outState.putParcelable("image_uri", mImageUri);
    }

}
