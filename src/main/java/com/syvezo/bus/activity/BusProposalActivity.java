/*
 * Lists bus proposals in a pull-to-refresh list and opens one in the detail screen. onCreate wires
 * an adapter over mBusProposals and makes the first load by calling onRefresh directly; each
 * refresh replaces the whole list with the query result. A proposal whose state is "2" has its
 * replies loaded first and passed along with it. A new proposal returned by the edit screen is put
 * at the top without a reload.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusProposal;
import com.syvezo.bus.model.BusProposalReply;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.utils.UserManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BusProposalActivity extends Activity implements PullToRefreshBase.OnRefreshListener<ListView>,
		AdapterView.OnItemClickListener {

	private PullToRefreshListView mProposalListView;
	private ListView mActualListView;	
	/**
	 * Backing list of the adapter: it is replaced on refresh and prepended on create, with
	 * notifyDataSetChanged after each change.
	 */
	private List<BusProposal> mBusProposals = new ArrayList<BusProposal>();
	private BaseAdapter mAdapter;
	private UserManager mUserMan;
	private ProgressDialog mProgressDialog;
	private BusManager mBusMan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_proposal);
		
		mUserMan = UserManager.getInstance();
		mBusMan = BusManager.getInstance();
		mProposalListView = (PullToRefreshListView) findViewById(R.id.bus_proposal_list);
		mActualListView = mProposalListView.getRefreshableView();
		mAdapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: a row is inflated only when convertView is null, and its
				// HandleView tag caches the two text views so later binds skip findViewById.
				HandleView hv;
				if (convertView != null) {
					hv = (HandleView) convertView.getTag();
				} else {
					convertView = LayoutInflater.from(BusProposalActivity.this).inflate(R.layout.bus_proposal_list_item, null);
					hv = new HandleView();
					hv.tvTitle = (TextView) convertView.findViewById(R.id.bus_proposal_title);
					hv.tvTime = (TextView) convertView.findViewById(R.id.bus_proposal_time);
					
					convertView.setTag(hv);
				}
				
				BusProposal proposal = mBusProposals.get(position);
				
				hv.tvTitle.setText(proposal.getTitle());
				// Update time is shown with medium date and time styles in the China locale.
				hv.tvTime.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.CHINA).format(proposal.getUpdateTime()));
				

				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				// Returns the position as an Integer; the click handler reads mBusProposals
				// directly instead.
				return position;
			}
			
			@Override
			public int getCount() {
				return mBusProposals.size();
			}
			
			class HandleView {
				TextView tvTitle;
				TextView tvTime;
			}
		};
		
		mProposalListView.setAdapter(mAdapter);

		mProposalListView.setOnRefreshListener(this);
		
		mProposalListView.setOnItemClickListener(this);
		
		// The initial load runs through the same path as a pull gesture.
		onRefresh(mProposalListView);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mBusMan.queryBusProposal(new AsyncCallbackHandler() {
            
			@SuppressWarnings("unchecked")
			@Override
            public void onSuccess(int requestCode, Object data) {
            	
            	// The refresh indicator is ended in both callbacks, here before the list is
            	// swapped.
            	mProposalListView.onRefreshComplete();
            	
            	List<BusProposal> result = (List<BusProposal>)data; 
				mBusProposals.clear();
				mBusProposals.addAll(result);
				mAdapter.notifyDataSetChanged();
				// An empty result leaves an empty list and shows a notice.
				if (mBusProposals.size() <= 0) {
					Utils.showLong("暂时无建议信息");
				}
            }
            
            @Override
            public void onFailure(int code, String message) {
            	Utils.showShort(message);
            	mProposalListView.onRefreshComplete();
            }
        });
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // Subtract the offset of the list header
        int offset = mActualListView.getHeaderViewsCount();
        
        // Clicks are counted with the list's header views included, so with one header a click at
        // index 1 maps to proposal 0.
        BusProposal proposal = mBusProposals.get(index - offset);
        final Intent intent = new Intent(this, BusProposalDetailActivity.class);
        intent.putExtra("proposal", proposal);
		// Only state "2", compared case-insensitively, triggers the reply query, and the blocking
		// dialog stays until it returns. If the query fails, the detail screen still opens, just
		// without the "reply" extra.
		if ("2".equalsIgnoreCase(proposal.getState())) {
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bus_progress_loading), false, false);
			mBusMan.queryBusProposalReply(proposal.getId(), new AsyncCallbackHandler() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(int requestCode, Object data) {
					mProgressDialog.dismiss();
					
					// The reply list goes in as a Serializable extra, and the detail screen reads
					// it back under the same key.
					intent.putExtra("reply", (ArrayList<BusProposalReply>)data);
					startActivity(intent);
				}
				
				@Override
				public void onFailure(int code, String message) {
					Utils.showShort(message);
					mProgressDialog.dismiss();
					
					startActivity(intent);
				}
			});
		} else {
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode isn't checked, and the only launch for a result here is the edit screen.
		// RESULT_OK carries the created proposal under "proposal".
		if (resultCode == Activity.RESULT_OK) {
			BusProposal bp = (BusProposal) data.getSerializableExtra("proposal");
			mBusProposals.add(0, bp);
			mAdapter.notifyDataSetChanged();
			Utils.showShort(R.string.toast_bus_proposal_create);
		}
	}
	
    public void toEditBusProposal(View v) {
		startActivityForResult(new Intent(this, BusProposalEditActivity.class), 0);
	}
    
    public void back(View v) {
    	onBackPressed();
    }
}
