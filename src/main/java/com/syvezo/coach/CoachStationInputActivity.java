/*
 * A station search screen that looks up stations by the text typed, waiting for a pause in typing
 * first. Each text change resets a delayed handler message. When that message fires, an empty box
 * clears the list, and any other text starts an async CoachManager query that refills the list.
 * Tapping a result returns that station under "station" with RESULT_OK and closes the screen.
 */
package com.syvezo.coach;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CoachStationInputActivity extends Activity implements OnItemClickListener {

	private static final int MSG_SEARCH_STATION = 1;
	private EditText mSearchEdit;
	private ProgressBar mProgress;
	private List<CoachStation> mStationList = new ArrayList<CoachStation>();

	/**
	 * Runs on the main thread, so the search reads the EditText and updates the list here safely.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SEARCH_STATION: {
				String searchKey = mSearchEdit.getText().toString();
				// Text cleared back to empty just empties the results and sends no query.
				if (TextUtils.isEmpty(searchKey)) {
					mStationList.clear();
					mAdapter.notifyDataSetChanged();
				} else {
					searchCoachStationInfo(searchKey);
				}
			}
				break;
			default:
				break;
			}
		}
	};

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
			// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
			// row is first inflated.
			HandleView hv;
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(CoachStationInputActivity.this).inflate(R.layout.search_result_item,
						null);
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_input_layout);

		mProgress = (ProgressBar) findViewById(R.id.progress);

		View searchMapBtn = findViewById(R.id.search_map_btn);
		searchMapBtn.setVisibility(View.GONE);
		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		String tag = getIntent().getStringExtra("tag");
		// The caller's "tag" extra only chooses the hint; any other value leaves the layout's
		// default hint.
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
				mHandler.removeMessages(MSG_SEARCH_STATION);
				// Debounce: each edit cancels the pending search and schedules another 600 ms
				// later. If the user types three letters 200 ms apart, only one search runs, 600
				// ms after the last letter.
				mHandler.sendEmptyMessageDelayed(MSG_SEARCH_STATION, 600);
			}
		});
		ListView lvStation = (ListView) findViewById(R.id.result_list);
		lvStation.setAdapter(mAdapter);
		lvStation.setOnItemClickListener(this);
	}

	private void searchCoachStationInfo(String stationName) {
		// The progress bar stays visible until either callback hides it.
		mProgress.setVisibility(View.VISIBLE);
		CoachManager.queryCoachStationInfo(stationName, new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object content) {
				mProgress.setVisibility(View.GONE);
				mStationList.clear();
				// The success content is cast to a list of CoachStation; the old results are
				// cleared first so they are replaced, not appended.
				mStationList.addAll((List<CoachStation>) content);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				mProgress.setVisibility(View.GONE);
				// The results of the last term no longer match the input.
				mStationList.clear();
				mAdapter.notifyDataSetChanged();
				Utils.showShort(errorMessage);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mStationList, which is the adapter's data, so it matches the row
		// that was tapped.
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
