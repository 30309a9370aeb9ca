/*
 * Lets the user pick a train station by typing, then returns the chosen TrainStation to the
 * caller. onCreate loads the full station string through TrainManager behind a progress dialog.
 * Each edit schedules a delayed handler message, and the handler runs a regex search over that
 * string into mStationList, which the adapter shows. Tapping a row puts that station in the result
 * intent and closes the screen.
 */
package com.syvezo.train;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.TextView;

import com.syvezo.common.utils.AsyncCallbackHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrainStationInputActivity extends Activity implements AdapterView.OnItemClickListener {
	private final static int MSG_SEARCH_TRAIN_STATION = 1;

	private EditText mSearchEdit;
	/**
	 * Holds the raw station string from TrainManager. It stays null until loading succeeds, and
	 * searches find no stations while it is null.
	 */
	private String mAllStationInfo;
	/**
	 * Holds the current matches. The handler fills it, the adapter shows it and onItemClick reads
	 * it, all on the main thread.
	 */
	private List<TrainStation> mStationList = new ArrayList<TrainStation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_input_layout);

		findViewById(R.id.search_map_btn).setVisibility(View.GONE);
		
		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		String tag = getIntent().getStringExtra("tag");
		// A tag other than start or end, or no tag at all, leaves the layout's own hint.
		if ("start".equalsIgnoreCase(tag)) {
			mSearchEdit.setHint(R.string.prompt_train_start);
		} else if ("end".equalsIgnoreCase(tag)) {
			mSearchEdit.setHint(R.string.prompt_train_end);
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
				// Removing the pending message before posting again debounces typing, so the
				// search runs once, 600 ms after the last edit.
				mHandler.removeMessages(MSG_SEARCH_TRAIN_STATION);
				mHandler.sendEmptyMessageDelayed(MSG_SEARCH_TRAIN_STATION, 600);
			}

		});

		ListView lvStation = (ListView) findViewById(R.id.result_list);
		lvStation.setAdapter(mAdapter);
		lvStation.setOnItemClickListener(this);
		
		// The dialog is not cancelable, so the user waits until either callback closes it. On
		// failure mAllStationInfo stays null.
		final ProgressDialog progress = ProgressDialog.show(this, null, 
				getString(R.string.train_progress_station_info_getting), false, false);
		TrainManager.getTrainStationInfo(new AsyncCallbackHandler() {
			
			@Override
			public void onSuccess(int requestCode, Object data) {
				progress.cancel();
				mAllStationInfo = (String)data;
			}
			
			@Override
			public void onFailure(int code, String message) {
				progress.cancel();
			}
		});
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_SEARCH_TRAIN_STATION:
				// The key is lowercased, and the pattern is compiled without case folding, so
				// typed letters match only lowercase letters in the record.
				String key = mSearchEdit.getText().toString().toLowerCase();
				if (TextUtils.isEmpty(key)) {
					mStationList.clear();
					mAdapter.notifyDataSetChanged();
				} else {
					queryTrainStation(key);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void queryTrainStation(String name) {
		mStationList.clear();
		if (mAllStationInfo != null) {
			// Matches either the pinyin initials (each typed char followed by more word chars) or a name prefix
			String regex = "(@\\w+\\|([\\u4e00-\\u9fa5]+)\\|\\w+\\|(";
			// Each typed character is quoted so that symbols match literally, and \w* lets further
			// letters fall between them within the fourth field. For example, bj gives b\w*j\w*,
			// which matches beijing as b, ei, j, ing.
			for (int i = 0; i < name.length(); i++) {
				regex = regex + Pattern.quote(String.valueOf(name.charAt(i))) + "\\w*";
			}
			regex += ")\\|\\w+\\|\\d+)";
			Pattern pattern = Pattern.compile(regex + "|(@\\w+\\|(" + Pattern.quote(name) + "[\\u4e00-\\u9fa5]*)\\|\\w+\\|\\w+\\|\\w+\\|\\d+)");
			Matcher matcher = pattern.matcher(mAllStationInfo);
			// Each record is consumed by whichever alternative matches first at its @, so a
			// station that fits both alternatives is added once.
			while (matcher.find()) {
				String s = matcher.group();
				// For example, @aa|X|CCC|beijing|bj|7 splits into six parts: aa, X, CCC, beijing,
				// bj and 7. Index 1 is used as the name, 2 as the code, 3 as the pinyin and 4 as
				// the short name.
				String[] arrStr = s.replace("@", "").split("\\|");
				if (arrStr == null || arrStr.length < 6) {
					continue;
				}
				TrainStation station = new TrainStation();
				station.setStationName(arrStr[1]);
				station.setStationCode(arrStr[2]);
				station.setPinyin(arrStr[3]);
				station.setShortName(arrStr[4]);
				mStationList.add(station);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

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
			HandleView hv = null;
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(TrainStationInputActivity.this).inflate(R.layout.search_result_item,
						null);
				hv = new HandleView();
				hv.tvName = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(hv);
			}

			TrainStation station = mStationList.get(position);
			hv.tvName.setText(station.getStationName());

			return convertView;
		}

		class HandleView {
			TextView tvName;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TrainStation station = mStationList.get(position);
		Intent intent = new Intent();
		// putExtra with an object compiles only for Serializable or Parcelable values, so
		// TrainStation is one of them.
		intent.putExtra("station", station);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void back(View view) {
		onBackPressed();
	}
}
