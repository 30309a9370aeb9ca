/*
 * Lets the user write and submit a complaint about the line currently selected in BusManager. The
 * title shows that line's name. Submitting checks that the trimmed text is not empty, shows a
 * progress dialog that cannot be cancelled, and sends the text through createBusComplaint; success
 * closes the screen, while failure shows the message and keeps the text for another try.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

/**
 * 公交投诉编辑页面
 */
public class BusComplaintEditActivity extends Activity {

	private BusManager mBusMan;
	
	private EditText mContentView;
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_complaint_edit);
		
		mBusMan = BusManager.getInstance();
		
		TextView tvTitle = (TextView) findViewById(R.id.bus_complaint_title);
		// A line must already be selected in BusManager before this screen starts.
		tvTitle.setText(mBusMan.getSelectedLine().getLineName());
		
		mContentView = (EditText) findViewById(R.id.bus_complaint_content);
	}
	
	public void doSubmit(View v) {
		// Clears any error left from an earlier empty submit.
		mContentView.setError(null);
		
		String content = mContentView.getText().toString().trim();
		
		if (TextUtils.isEmpty(content)) {
			mContentView.setError(getString(R.string.error_field_required));
			mContentView.requestFocus();
		} else {
			// The last two arguments make the dialog non-indeterminate and non-cancelable, so it
			// closes only in the callbacks below.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bus_progress_complaint_submitting), false, false);
			
			// Both coordinates are sent as 0, and the line id is read again at submit time.
			mBusMan.createBusComplaint(0d, 0d, mBusMan.getSelectedLine().getId(), content, new AsyncCallbackHandler() {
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
}
