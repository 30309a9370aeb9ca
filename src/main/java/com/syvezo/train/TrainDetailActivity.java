/*
 * Shows one train's stops. onCreate reads the train title and a serialized list of TrainStopInfo
 * from the "train" and "stop" extras of the starting intent and copies the list into
 * mTrainStopInfos. An anonymous adapter binds that list to a ListView, reusing row views through a
 * small holder.
 */
package com.syvezo.train;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TrainDetailActivity extends Activity {

	private List<TrainStopInfo> mTrainStopInfos = new ArrayList<TrainStopInfo>();
	
	/**
	 * The adapter reads mTrainStopInfos directly and is never notified of changes, so the list is
	 * filled before setAdapter.
	 */
	private BaseAdapter mAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			return mTrainStopInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mTrainStopInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv = null;
			// Recycled rows carry their holder in the tag, so findViewById runs only once per
			// inflated row.
			if(convertView != null){
				hv = (HandleView)convertView.getTag();
			}else{
				convertView = LayoutInflater.from(TrainDetailActivity.this).inflate(R.layout.train_stop_item, null);
				hv = new HandleView();
				hv.tvStationNo = (TextView)convertView.findViewById(R.id.station_no);
				hv.tvStationName = (TextView)convertView.findViewById(R.id.station_name);
				hv.tvArriveTime = (TextView)convertView.findViewById(R.id.arrive_time);
				hv.tvStartTime = (TextView)convertView.findViewById(R.id.start_time);
				hv.tvStopoverTime = (TextView)convertView.findViewById(R.id.stopover_time);
				convertView.setTag(hv);
			}
			
			TrainStopInfo info = mTrainStopInfos.get(position);
			// All five fields are set every time because a recycled row still shows the previous
			// stop's text.
			hv.tvStationNo.setText(info.getStationNo());
			hv.tvStationName.setText(info.getStationName());
			hv.tvArriveTime.setText(info.getArriveTime());
			hv.tvStartTime.setText(info.getStartTime());
			hv.tvStopoverTime.setText(info.getStopoverTime());
			return convertView;
		}
		
		class HandleView{
			TextView tvStationNo;
			TextView tvStationName;
			TextView tvArriveTime;
			TextView tvStartTime;
			TextView tvStopoverTime;
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_detail);
		
		Intent data = this.getIntent();
		TextView tvTitle = (TextView)findViewById(R.id.train_detail_title);
		tvTitle.setText(data.getStringExtra("train"));
		
		// The extra is cast to a list and its elements are added to the adapter's backing list.
		mTrainStopInfos.addAll((List<TrainStopInfo>)data.getSerializableExtra("stop"));
		
		ListView lv = (ListView)findViewById(R.id.train_stop_list);
		lv.setAdapter(mAdapter);
	}
	
	public void back(View view){
		onBackPressed();
	}
}
