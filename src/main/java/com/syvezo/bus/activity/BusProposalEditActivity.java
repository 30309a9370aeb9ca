/*
 * Form for creating a bus proposal. It checks the title and content, submits them through
 * BusManager behind a blocking dialog, and on success returns the created proposal to the caller
 * as RESULT_OK before finishing.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusProposal;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

public class BusProposalEditActivity extends Activity {
	
	private BusManager mBusMan;
	private ProgressDialog mProgressDialog;
	private EditText mTitleView;
	private EditText mContentView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_proposal_edit);
        
        mBusMan = BusManager.getInstance();
        mTitleView = (EditText) findViewById(R.id.bus_proposal_title);
        mContentView = (EditText) findViewById(R.id.bus_proposal_content);
    }
    
    public void doSubmit(View v) {
    	
    	// Earlier errors are cleared first, so only the current problems show.
    	mTitleView.setError(null);
    	mContentView.setError(null);
    	
    	// Input is trimmed, so whitespace-only text counts as empty.
    	String title = mTitleView.getText().toString().trim();
    	String content = mContentView.getText().toString().trim();
    	
    	boolean cancel = false;
		View focusView = null;
		
		if (TextUtils.isEmpty(title)) {
			mTitleView.setError(getString(R.string.error_field_required));
			focusView = mTitleView;
			cancel = true;
		}

		// Both fields are checked before deciding, so both errors can show at once. Focus ends on
		// the last failing field, which is content when both are empty.
		if (TextUtils.isEmpty(content)) {
			mContentView.setError(getString(R.string.error_field_required));
			focusView = mContentView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			createBusProposal(title, content);
		}
    }

    private void createBusProposal(String title, String content) {
    	// The dialog can't be cancelled, so the user waits for the callback.
    	mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bus_progress_proposal_submitting), false, false);
    	mBusMan.createBusProposal(title, content, new AsyncCallbackHandler() {
            
            @Override
            public void onSuccess(int requestCode, Object data) {
            	mProgressDialog.dismiss();
            	
            	Intent intent = new Intent();
    			// The caller reads this extra in onActivityResult and puts it at the top of its
    			// list.
    			intent.putExtra("proposal", (BusProposal)data);
    			setResult(Activity.RESULT_OK, intent);
    			finish();
            }
            
            @Override
            public void onFailure(int code, String message) {
            	// On failure the screen stays open with the typed text, so the user can submit
            	// again.
            	Utils.showShort(message);
            	mProgressDialog.dismiss();
            }
        });
	}
    
    public void back(View v) {
    	onBackPressed();
    }
}
