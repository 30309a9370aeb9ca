/*
 * Shows one proposal and its replies from intent extras alone, with no network call. The
 * "proposal" extra fills the header views, and the optional "reply" list is inflated row by row
 * into the page layout.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusProposal;
import com.syvezo.bus.model.BusProposalReply;
import com.syvezo.user.utils.UserManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BusProposalDetailActivity extends Activity {

	private UserManager mUserMan;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_proposal_detail);
        mUserMan = UserManager.getInstance();
        
        initProposalView();
        
        setupProposalReplyView();
    }
    
    private void initProposalView() {
    	BusProposal bp = (BusProposal) getIntent().getSerializableExtra("proposal");
    	TextView tvProponent = (TextView) findViewById(R.id.bus_proposal_person);
    	// The proponent shown is the logged-in user's name rather than a field of the proposal, so
    	// getLoginUser must return a user here.
    	tvProponent.setText(mUserMan.getLoginUser().getUserName());
    	TextView tvTitle = (TextView) findViewById(R.id.bus_proposal_title);
    	tvTitle.setText(bp.getTitle());
    	// The title is made bold through the paint's fake-bold flag, not through a typeface.
    	tvTitle.getPaint().setFakeBoldText(true);
    	TextView tvContent = (TextView) findViewById(R.id.bus_proposal_content);
    	tvContent.setText(bp.getContent());
    	TextView tvTime = (TextView) findViewById(R.id.bus_proposal_time);
    	tvTime.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.CHINA).format(bp.getUpdateTime()));
    	
    }
    
    @SuppressWarnings("unchecked")
    private void setupProposalReplyView() {
    	// The "reply" extra is present only when the list screen loaded replies; without it, no
    	// reply rows are added.
    	List<BusProposalReply> list = (ArrayList<BusProposalReply>) getIntent().getSerializableExtra("reply");
    	if (list != null) {
    		LinearLayout vg = (LinearLayout) findViewById(R.id.bus_proposal_layout);
    		for (BusProposalReply reply : list) {
    			// Each reply gets its own inflated row, appended in list order after the layout's
    			// existing children.
    			View view = LayoutInflater.from(this).inflate(R.layout.bus_proposal_reply, null);
    			
    			TextView tvReplier = (TextView) view.findViewById(R.id.bus_proposal_replier);
    			tvReplier.setText(reply.getReplyPersonName());
    			TextView tvContent = (TextView) view.findViewById(R.id.bus_proposal_reply_content);
    			tvContent.setText(reply.getContent());
    			TextView tvTime = (TextView) view.findViewById(R.id.bus_proposal_reply_time);
    			tvTime.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.CHINA).format(reply.getUpdateTime()));
    			
    			vg.addView(view);
    		}
    	}
    }
    
    public void back(View v) {
    	onBackPressed();
    }
}
