/*
 * Lets the user type a station name and shows matching stations in a list. Each edit reschedules
 * one delayed Handler message, so a search runs only once typing pauses. The search result
 * replaces the shared mStationList, which the adapter reads directly. Tapping a row returns that
 * station as the "station" extra with RESULT_OK and finishes, and the hint text depends on the
 * "tag" extra.
 */
package com.syvezo.ruralbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvezo.common.utils.AsyncCallbackHandler;

import java.util.ArrayList;
import java.util.List;

public class CoachStationInputActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * What-code of the delayed message that triggers a search.
	 */
	private static final int MSG_SEARCH_STATION = 1;

	private EditText mSearchEdit;
	private ProgressBar mProgress;
	private List<CoachStation> mStationList = new ArrayList<CoachStation>();

	/**
	 * Created with the no-argument constructor on the main thread, so handleMessage runs on that
	 * thread and may touch the views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SEARCH_STATION:
				// The text is read when the message fires, not when it was posted, so the search
				// uses the latest input.
				String key = mSearchEdit.getText().toString();
				// Empty input clears the list without querying.
				if (TextUtils.isEmpty(key)) {
					mStationList.clear();
					mAdapter.notifyDataSetChanged();
				} else {
					searchCoachStationInfo(key);
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_input_layout);

		mProgress = (ProgressBar) findViewById(R.id.progress);
		findViewById(R.id.search_map_btn).setVisibility(View.GONE);

		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		String tag = getIntent().getStringExtra("tag");
		if ("start".equalsIgnoreCase(tag)) {
			mSearchEdit.setHint(R.string.prompt_coach_start);
		} else if ("end".equalsIgnoreCase(tag)) {
			mSearchEdit.setHint(R.string.prompt_coach_end);
		}

		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Dropping the pending message first means a search fires only 600 ms after the
				// last edit; three keystrokes 200 ms apart cause one search, 600 ms after the
				// third.
				mHandler.removeMessages(MSG_SEARCH_STATION);
				mHandler.sendEmptyMessageDelayed(MSG_SEARCH_STATION, 600);
			}
		});

		ListView lvStation = (ListView) findViewById(R.id.result_list);
		lvStation.setAdapter(mAdapter);
		lvStation.setOnItemClickListener(this);
	}

	/**
	 * Reads mStationList directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mStationList.size();
		}

		@Override
		public Object getItem(int position) {
			return mStationList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			// A recycled row already carries its holder in the tag, so findViewById runs only for
			// newly inflated rows.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(CoachStationInputActivity.this).inflate(R.layout.search_result_item, null);
				hv = new HandleView();
				hv.tvName = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(hv);
			}

			CoachStation station = mStationList.get(position);
			hv.tvName.setText(station.getStationName());

			return convertView;
		}

		class HandleView {
			TextView tvName;
		}
	};

	private void searchCoachStationInfo(String name) {
		// Stays visible until either callback hides it.
		mProgress.setVisibility(View.VISIBLE);
		CoachManager.queryCoachStationInfo(name, new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object data) {
				mProgress.setVisibility(View.GONE);

				// Results replace the previous list wholesale instead of adding to it.
				mStationList.clear();
				mStationList.addAll((List<CoachStation>) data);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int code, String message) {
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mStationList because the adapter is backed by it.
		CoachStation station = mStationList.get(position);
		Intent intent = new Intent();
		intent.putExtra("station", station);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void back(View view) {
		onBackPressed();
	}
}
