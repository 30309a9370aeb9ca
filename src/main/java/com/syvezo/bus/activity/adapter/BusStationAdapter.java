/*
 * Binds each station to a recycled row that shows its name and the names of the lines passing
 * through it; the arrow appears only when a listener is set, and it reports the row's position.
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
import com.syvezo.bus.model.BusStation;

import java.util.List;

/**
 * 公交站点列表：站名和经过的线路；设置了箭头监听时每行显示一个箭头。
 */
public class BusStationAdapter extends BaseAdapter {

	public interface OnArrowClickListener {
		void onArrowClick(int position);
	}

	private Context context;
	private List<BusStation> busStations;
	private OnArrowClickListener onArrowClickListener;

	/**
	 * The adapter reads the caller's list, so the caller's changes show after notifyDataSetChanged.
	 */
	public BusStationAdapter(Context context, List<BusStation> data) {
		this.context = context;
		this.busStations = data;
	}

	public void setOnArrowClickListener(OnArrowClickListener listener) {
		onArrowClickListener = listener;
	}

	@Override
	public int getCount() {
		return busStations.size();
	}

	@Override
	public Object getItem(int position) {
		return busStations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the item id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are reused, so every view in the row is set on each call, not only when the row
			// is inflated.
			convertView = LayoutInflater.from(context).inflate(R.layout.bus_station_list_item, null);
		}
		BusStation station = busStations.get(position);
		((TextView) convertView.findViewById(R.id.bus_station_name)).setText(station.getStationName());
		StringBuilder lines = new StringBuilder();
		for (BusLine line : station.getBusLineList()) {
			// Names are joined by two spaces with none before the first; lines "1" and "12" give
			// "1  12".
			lines.append(lines.length() > 0 ? "  " : "").append(line.getLineName());
		}
		((TextView) convertView.findViewById(R.id.bus_station_info)).setText(lines);

		View arrow = convertView.findViewById(R.id.arrow);
		arrow.setVisibility(onArrowClickListener == null ? View.GONE : View.VISIBLE);
		// A new listener is set on each bind, so a recycled row reports its current position
		// rather than the one it was first built for.
		arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onArrowClickListener.onArrowClick(position);
			}
		});
		return convertView;
	}
}
