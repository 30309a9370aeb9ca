/*
 * Shows a paged, pull-to-refresh list of bus bulletins fetched through BusManager. A refresh asks
 * for offset 0 and replaces the list; tapping the "more" footer asks for the next page at the
 * current list size and appends it. After each successful response the footer is attached while
 * fewer items are loaded than the server total, and removed otherwise. Tapping a row opens
 * BusBulletinDetailActivity with the title, content and publisher as string extras.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusBulletin;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.net.http.model.PagedResponse;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 公交公告信息列表
 */
public class BusBulletinActivity extends Activity implements
		PullToRefreshBase.OnRefreshListener<ListView>,
		AdapterView.OnItemClickListener {
	private static final int BUS_BULLETIN_PAGE_SIZE = 20;

	private BusManager mBusMan;
	private PullToRefreshListView mBulletinListView;

	// 加载更多数据
	private TextView mMoreTextView;
	private LinearLayout mLoadProgressBar;
	private View mPageLoadView;

	private ListView mActualListView;
	/**
	 * Backing list for the adapter; getView indexes it directly, and each query callback changes
	 * it.
	 */
	private List<BusBulletin> mBusBulletins = new ArrayList<BusBulletin>();
	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mBusBulletins.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the bulletin; onItemClick reads mBusBulletins directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView holder = null;
			// Rows are recycled: the holder stored in the tag saves repeated findViewById lookups.
			if (convertView != null) {
				holder = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(BusBulletinActivity.this)
						.inflate(R.layout.bus_bulletin_list_item, null);
				holder = new HandleView();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.bus_bulletin_title);
				holder.tvPublish = (TextView) convertView
						.findViewById(R.id.bus_bulletin_publish_info);

				convertView.setTag(holder);
			}

			BusBulletin bulletin = mBusBulletins.get(position);
			holder.tvTitle.setText(bulletin.getTitle());
			holder.tvPublish.setText(bulletin.getPublisher());
			return convertView;
		}

		class HandleView {
			TextView tvTitle;
			TextView tvPublish;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_bulletin);

		mBusMan = BusManager.getInstance();

		mBulletinListView = (PullToRefreshListView) findViewById(R.id.bus_bulletin_list);
		mBulletinListView.setOnRefreshListener(this);
		mBulletinListView.setOnItemClickListener(this);
		mActualListView = mBulletinListView.getRefreshableView();
		mActualListView.setAdapter(mAdapter);

		mPageLoadView = LayoutInflater.from(this).inflate(
				R.layout.list_page_load, null);
		mMoreTextView = (TextView) mPageLoadView.findViewById(R.id.more_id);
		mLoadProgressBar = (LinearLayout) mPageLoadView
				.findViewById(R.id.load_id);
		mMoreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreBulletin();
			}
		});

		// 加载公交公告信息
		onRefresh(mBulletinListView);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The footer is removed during a refresh so "more" cannot be tapped while the list is
		// being replaced.
		hidePageLoadView();
		queryBusBulletin(0);
	}

	private void loadMoreBulletin() {
		mMoreTextView.setVisibility(View.GONE);
		mLoadProgressBar.setVisibility(View.VISIBLE);
		// The offset is the count already loaded, e.g. with 20 items the next request starts at
		// 20.
		queryBusBulletin(mBusBulletins.size());
	}

	private void queryBusBulletin(final int offset) {
		mBusMan.queryBusBulletin(offset, BUS_BULLETIN_PAGE_SIZE,
				new AsyncCallbackHandler() {
					@Override
					public void onSuccess(int requestCode, Object data) {
						mBulletinListView.onRefreshComplete();
						// Puts the footer back into its text state before the new data arrives; an
						// empty list has no footer to reset.
						if (mBusBulletins.size() > 0) {
							mMoreTextView.setVisibility(View.VISIBLE);
							mLoadProgressBar.setVisibility(View.GONE);
						}
						
						// Offset 0 marks a refresh, so the old items are cleared only here, on
						// success; a failed refresh keeps them visible.
						if (offset <= 0) {
							mBusBulletins.clear();
						}
						PagedResponse<BusBulletin> response = (PagedResponse<BusBulletin>) data;
						mBusBulletins.addAll(response.getResult());
						mAdapter.notifyDataSetChanged();

						// 分页
						long total = response.getPageParam().getTotalNum();
						// E.g. with total 45, pages of 20 give 20 and then 40, both below 45, so
						// the footer stays; after 45 it is removed.
						if (mBusBulletins.size() < total) {
							showPageLoadView();
						} else {
							hidePageLoadView();
						}

						if (mBusBulletins.size() <= 0) {
							Utils.showLong("暂时无公告信息");
						}
					}

					@Override
					public void onFailure(int code, String message) {
						// On failure the loaded items and the footer are kept, so the user can tap
						// "more" again.
						Utils.showShort(message);
						mBulletinListView.onRefreshComplete();
						if (mBusBulletins.size() > 0) {
							mMoreTextView.setVisibility(View.VISIBLE);
							mLoadProgressBar.setVisibility(View.GONE);
						}
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Click positions include the header views added by the pull-to-refresh list, so they are
		// subtracted; the bound check skips the footer row.
		int offset = mActualListView.getHeaderViewsCount();
		if ((position - offset) < mBusBulletins.size()) {
			BusBulletin bulletin = mBusBulletins.get(position - offset);
			
			Intent intent = new Intent(this, BusBulletinDetailActivity.class);
			intent.putExtra("title", bulletin.getTitle());
			intent.putExtra("content", bulletin.getContent());
			intent.putExtra("publish", bulletin.getPublisher());

			startActivity(intent);
		}
	}

	public void back(View v) {
		onBackPressed();
	}

	private void showPageLoadView() {
		// A footer count above one is treated as meaning mPageLoadView is already attached, so one
		// existing footer counts as the baseline.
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
