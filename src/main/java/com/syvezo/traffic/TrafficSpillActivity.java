/*
 * Lists road-condition spill reports in a pull-to-refresh list, 20 to a page. A pull-down, and the
 * first load in onCreate, both query from offset 0 and replace the list; tapping the footer's
 * "more" text queries from the current count and appends. After each successful load, the footer
 * stays while fewer reports are held than the server's total and is removed once all are loaded.
 * Tapping a report that has pictures opens TrafficSpillPictureActivity with all of its picture
 * URLs, and toTrafficSpillEdit opens the editor screen.
 */
package com.syvezo.traffic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvezo.common.net.http.model.PagedResponse;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.xiangtan.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TrafficSpillActivity extends Activity implements PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {
	private static final int TRAFFIC_SPILL_PAGE_SIZE = 20;
	private PullToRefreshListView mSpillListView;
	private ListView mActualListView;
	private List<RoadConditionSpill> mTrafficSpills = new ArrayList<RoadConditionSpill>();
	/**
	 * Time shown on each row: month-day then hour:minute, with no year.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Footer holding the "more" text and a progress bar; it is added and removed as the total is
	 * approached.
	 */
	private View mPageLoadView;
	private TextView mMoreTextView;
	private LinearLayout mLoadProgressBar;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_spill);
		mSpillListView = (PullToRefreshListView) findViewById(R.id.traffic_spill_list);
		mSpillListView.setOnRefreshListener(this);
		mSpillListView.setOnItemClickListener(this);
		
		mActualListView = mSpillListView.getRefreshableView();
		mActualListView.setAdapter(mAdapter);
		mPageLoadView = LayoutInflater.from(this).inflate(R.layout.list_page_load, null);
		mMoreTextView = (TextView) mPageLoadView.findViewById(R.id.more_id);
		mLoadProgressBar = (LinearLayout) mPageLoadView.findViewById(R.id.load_id);
		mMoreTextView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		
		// Loads the first page at once, taking the same path as a pull-down refresh.
		onRefresh(mSpillListView);
		
		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}
	
	public void toTrafficSpillEdit(View view) {
		Intent intent = new Intent(this, TrafficSpillEditActivity.class);
		startActivity(intent);
	}
	public void back(View v) {
		onBackPressed();
	}
	
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mTrafficSpills.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; getView reads mTrafficSpills directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv = null;
			// A recycled row carries its HandleView in its tag, so views are looked up by id only
			// when a row is first inflated.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(TrafficSpillActivity.this).inflate(R.layout.traffic_spill_item, null);
				hv = new HandleView();
				hv.tvTitle = (TextView) convertView.findViewById(R.id.title);
				hv.tvContent = (TextView) convertView.findViewById(R.id.content);
				hv.tvPublisher = (TextView) convertView.findViewById(R.id.publisher);
				hv.tvUpdateTime = (TextView) convertView.findViewById(R.id.updatetime);
				hv.ivPicture = (ImageView) convertView.findViewById(R.id.picture);
				convertView.setTag(hv);
			}
			RoadConditionSpill spill = mTrafficSpills.get(position);
			hv.tvTitle.setText(spill.getTitle());
			hv.tvContent.setText(spill.getContent());
			hv.tvPublisher.setText(spill.getPublisher());
			hv.tvUpdateTime.setText(mFormat.format(spill.getUpdateTime()));
			// Only the first picture appears in the row; a report with none hides the image, so a
			// recycled row shows no picture from an earlier report.
			if(spill.getPics().size() > 0) { 
				String url = TrafficManager.getTrafficSpillPictureUrl(spill.getPics().get(0).getId());
				mImageLoader.displayImage(url, hv.ivPicture, mOptions);
				hv.ivPicture.setVisibility(View.VISIBLE);
			} else {
				hv.ivPicture.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		class HandleView {
			TextView tvTitle;
			TextView tvContent;
			TextView tvPublisher;
			TextView tvUpdateTime;
			ImageView ivPicture;
		}
	};

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A refresh starts again from offset 0, so the footer is removed until the new total is
		// known.
		hidePageLoadView();
		queryTrafficSpill(0);
	}

	private void loadMore() {
		mMoreTextView.setVisibility(View.GONE);
		mLoadProgressBar.setVisibility(View.VISIBLE);
		// The next page starts after the reports already held; for example, holding 20 asks for
		// offset 20.
		queryTrafficSpill(mTrafficSpills.size());
	}

	private void queryTrafficSpill(final int offset) {
		TrafficManager.queryTrafficSpill(offset, TRAFFIC_SPILL_PAGE_SIZE, new AsyncCallbackHandler(){
			@Override
			public void onSuccess(int requestCode, Object data) {
				mSpillListView.onRefreshComplete();
				// Returns the footer to its "more" state after loading; this is checked before the
				// new page is added, so it applies only when earlier reports are already held.
				if (mTrafficSpills.size() > 0) {
					mMoreTextView.setVisibility(View.VISIBLE);
					mLoadProgressBar.setVisibility(View.GONE);
				}
				// Offset 0 means a refresh: the old reports are dropped only now, once the reply
				// has arrived, so the list stays filled while the request is in flight.
				if (offset <= 0) {
					mTrafficSpills.clear();
				}
				@SuppressWarnings("unchecked")
				PagedResponse<RoadConditionSpill> response = (PagedResponse<RoadConditionSpill>)data;
				if (response.getResult() != null) {
					mTrafficSpills.addAll(response.getResult());
				}
				mAdapter.notifyDataSetChanged();
				// Example: with a total of 45, two pages hold 40, so the footer stays; the third
				// page brings the count to 45 and removes it.
				long total = response.getPageParam().getTotalNum();
				if (mTrafficSpills.size() < total) {
					showPageLoadView();
				} else {
					hidePageLoadView();
				}
			}
			
			@Override
			public void onFailure(int code, String message) {
				Utils.showShort(message);
				mSpillListView.onRefreshComplete();
				if (mTrafficSpills.size() > 0) {
					mMoreTextView.setVisibility(View.VISIBLE);
					mLoadProgressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions count header views first, so those are subtracted to get the report
		// index; a tap on the footer gives an index equal to the size and fails the check below.
		int offset = mActualListView.getHeaderViewsCount();
		if (position - offset < mTrafficSpills.size()) {
			RoadConditionSpill spill = mTrafficSpills.get(position-offset);
			if (spill.getPics().size() > 0) {
				String[] picUrls = new String[spill.getPics().size()];
				for (int i=0; i<spill.getPics().size(); i++) {
					Integer picId = spill.getPics().get(i).getId();
					picUrls[i] = TrafficManager.getTrafficSpillPictureUrl(picId);
				}
				Intent intent = new Intent(this, TrafficSpillPictureActivity.class);
				// Picture URLs go under the "pics" extra, in the report's own order.
				intent.putExtra("pics", picUrls);
				startActivity(intent);
			}
		}
	}
	
	private void showPageLoadView() {
		// These checks treat one footer as already present, so the page-load view counts as the
		// second one and is added at most once.
		if (mActualListView.getFooterViewsCount() <= 1) {
			mActualListView.addFooterView(mPageLoadView);
		}
	}
	
	private void hidePageLoadView() {
		if (mActualListView.getFooterViewsCount() > 1) {
			mActualListView.removeFooterView(mPageLoadView);
		}
	}
}
