/*
 * Binds a list of BusLine objects to Android list rows, each row showing the line name and a
 * "start --- end" station label. getView reuses a recycled row when one is passed in and reads its
 * cached TextViews from the row's tag. Otherwise it inflates a new row and stores a fresh holder
 * in that tag. getCount, getItem and getView all read the same list reference passed to the
 * constructor.
 */
package com.syvezo.bus.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusLine;

import java.util.List;

public class BusLineAdapter extends BaseAdapter {

	private Context context;

	List<BusLine> busLines;

	/**
	 * Holds the two TextViews of one row so findViewById runs only when a row is inflated, not
	 * each time it is rebound.
	 */
	class HandleView {
		TextView tvName;
		TextView tvDetail;
	}

	public BusLineAdapter(Context context, List<BusLine> data) {
		this.context = context;
		this.busLines = data;
	}

	@Override
	public int getCount() {
		return this.busLines.size();
	}

	@Override
	public Object getItem(int position) {
		return this.busLines.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever items move in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HandleView handleView = null;
		if (convertView != null) {
			// A recycled row always carries a holder, because every row this adapter inflates gets
			// one in the else branch below.
			handleView = (HandleView) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.bus_line_list_item, null);
			handleView = new HandleView();
			handleView.tvName = (TextView) convertView
					.findViewById(R.id.bus_line_name);
			handleView.tvDetail = (TextView) convertView
					.findViewById(R.id.bus_line_detail);
			convertView.setTag(handleView);
		}

		BusLine busLine = this.busLines.get(position);
		handleView.tvName.setText(busLine.getLineName());
		// A line from station A to station B shows as "A --- B".
		handleView.tvDetail.setText(busLine.getStartStationName() + " --- "
				+ busLine.getEndStationName());

		return convertView;
	}

}
