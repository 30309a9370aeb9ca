/*
 * Lists viewed lines from BusManager's history, with a last row that clears it; the search box and
 * the list rows open the search and detail screens, and any return from them reloads the history.
 * mBusLineRecords is shared with the adapter and refilled in place, so the adapter always reads
 * the current records.
 */
package com.syvezo.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvezo.bus.R;
import com.syvezo.bus.activity.adapter.BusLineAdapter;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.utils.BusManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 公交主页的线路标签：一个搜索框，点击进入线路搜索（BusLineSearchActivity）；其下是查看过的线路，最近的在前。
 */
public class BusLineFragment extends Fragment implements AdapterView.OnItemClickListener {

	private List<BusLine> mBusLineRecords = new ArrayList<BusLine>();

	private BusLineAdapter mAdapter;
	private ListView mBusLineHistoryView;
	private View mHistoryClearView;

	private BusManager mBusMan;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.bus_line_fragment, container, false);
		content.findViewById(R.id.search_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), BusLineSearchActivity.class), 1);
			}
		});
		mBusMan = BusManager.getInstance();
		mHistoryClearView = inflater.inflate(R.layout.search_record_clear, null);
		mBusLineHistoryView = (ListView) content.findViewById(R.id.bus_line_history_list);
		// The footer is added before setAdapter, which older list views require;
		// updateBusLineHistory then removes it when the history is empty.
		mBusLineHistoryView.addFooterView(mHistoryClearView);
		mAdapter = new BusLineAdapter(getActivity(), mBusLineRecords);
		mBusLineHistoryView.setAdapter(mAdapter);
		mBusLineHistoryView.setOnItemClickListener(this);
		updateBusLineHistory();
		return content;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clear footer sits right after the records, so any position at or past their count is
		// the footer; with 3 records, the footer is position 3.
		if (position >= mBusLineRecords.size()) {
			mBusMan.clearBusLineHistory();
			updateBusLineHistory();
			return;
		}
		mBusMan.setSelectedLine(mBusLineRecords.get(position));
		// Stations of interest picked on an earlier line do not apply to the newly selected one.
		mBusMan.clearSoiList();
		startActivityForResult(new Intent(getActivity(), BusLineDetailActivity.class), 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		updateBusLineHistory();
	}

	/**
	 * 更新公交线路历史纪录，有纪录时显示清除行
	 */
	private void updateBusLineHistory() {
		mBusLineRecords.clear();
		mBusLineRecords.addAll(mBusMan.getBusLineHistory());
		mAdapter.notifyDataSetChanged();
		// The footer-count checks stop the footer from being added twice or removed when it is
		// absent.
		if (mBusLineRecords.size() > 0 && mBusLineHistoryView.getFooterViewsCount() <= 0) {
			mBusLineHistoryView.addFooterView(mHistoryClearView);
		} else if (mBusLineRecords.size() <= 0 && mBusLineHistoryView.getFooterViewsCount() > 0) {
			mBusLineHistoryView.removeFooterView(mHistoryClearView);
		}
	}
}
