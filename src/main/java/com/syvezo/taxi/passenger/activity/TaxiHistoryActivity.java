/*
 * Shows the passenger's taxi order history in a list and lets the user select rows and delete
 * them. On each resume, records are reloaded from the Passenger singleton into mHistoryRecords,
 * which the inner adapter reads directly for row count and content. The edit button flips
 * mEditable, which controls whether row checkboxes appear, and shows or hides a bottom popup bar
 * whose delete button opens a confirm dialog. Confirming leaves edit mode, maps the selected
 * positions to order ids, deletes them through Passenger and reloads the list. Tapping a row whose
 * state is 1 opens TaxiTrackActivity for that order.
 */
package com.syvezo.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvezo.taxi.R;
import com.syvezo.taxi.passenger.domain.TaxiHistoryRecord;
import com.syvezo.taxi.passenger.utils.Passenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaxiHistoryActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Replaced as a whole by refreshTaxiHistory rather than filled in place; the adapter, the
	 * delete path and the row click handler all read this field, so they see the new list after
	 * notifyDataSetChanged.
	 */
	private List<TaxiHistoryRecord> mHistoryRecords = new ArrayList<TaxiHistoryRecord>();
	private TaxiHistoryAdapter mHistoryAdapter;
	private Button mEditBtn;
	private PopupWindow mPopupBar;
	/**
	 * While true, each row shows its checkbox, and checking or unchecking it adds or removes that
	 * row's position in the adapter selection.
	 */
	private Boolean mEditable = false;
	private Passenger mPassenger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_taxi_history);

		mPassenger = Passenger.getInstance();

		mHistoryAdapter = new TaxiHistoryAdapter();
		ListView lvHistory = (ListView) findViewById(R.id.taxi_history_list);
		lvHistory.setAdapter(mHistoryAdapter);
		lvHistory.setOnItemClickListener(this);

		mEditBtn = (Button) findViewById(R.id.taxi_history_edit_btn);
		mEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEditMode();
			}
		});

		// Inflated with no parent because the view becomes a PopupWindow's content; the bar is
		// built once here and is only shown or dismissed afterwards.
		View bar = LayoutInflater.from(this).inflate(
				R.layout.taxi_history_delete_button_bar, null);
		Button btnDelete = (Button) bar.findViewById(R.id.taxi_history_delete_btn);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistoryDeleteMenu();
			}
		});
		mPopupBar = new PopupWindow(bar);
		mPopupBar.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupBar.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Leaving edit mode does not clear the adapter selection, so the delete handler can still read
	 * it after calling this; entering edit mode clears it, which drops positions left over from an
	 * earlier list.
	 */
	private void toggleEditMode() {
		if (mEditable) {
			mEditBtn.setText(R.string.edit);
			mHistoryAdapter.notifyDataSetChanged();
			mPopupBar.dismiss();
			mEditable = false;
		} else {
			mEditBtn.setText(R.string.cancel);
			mHistoryAdapter.clearSelection();
			mHistoryAdapter.notifyDataSetChanged();
			showPopupBarView(mEditBtn);
			mEditable = true;
		}
	}

	private void showHistoryDeleteMenu() {
		String[] items = new String[] { getString(R.string.taxi_history_delete),
				getString(R.string.cancel) };
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.taxi_history)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the delete entry; index 1 is cancel, which does nothing and
						// leaves edit mode on.
						if (which <= 0) {
							// back edit mode
							toggleEditMode();

							// delete item
							List<Long> items = mHistoryAdapter.getSelectedItems();
							// Positions are turned into order ids before refreshTaxiHistory
							// replaces mHistoryRecords, because they index the old list.
							mPassenger.deleteTaxiHistoryRecords(items);
							
							// update history view
							refreshTaxiHistory();
						}
					}
				}).create();
		dialog.show();
	}

	private void showPopupBarView(View v) {
		// Shown only when not already visible, at the bottom centre of the window that holds the
		// given view.
		if (!mPopupBar.isShowing())
			mPopupBar.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Selection is kept as row positions into mHistoryRecords, not as records or order ids.
	 */
	class TaxiHistoryAdapter extends BaseAdapter {
		/**
		 * Holds each checked position at most once; an unchecked position is removed by value.
		 */
		private List<Integer> mSelected = new ArrayList<Integer>();

		@Override
		public int getCount() {
			return mHistoryRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Sorts the stored positions in place, so ids come back in ascending row order; for
		 * example, positions [3, 0] yield the order ids of rows 0 and then 3.
		 */
		public List<Long> getSelectedItems() {
			List<Long> result = new ArrayList<Long>();
			Collections.sort(mSelected);
			for (Integer i : mSelected)
				result.add(mHistoryRecords.get(i).getOrderId());
			return result;
		}

		public void clearSelection() {
			mSelected.clear();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			HandleView hv;
			if (convertView != null)
				hv = (HandleView) convertView.getTag();
			else {
				convertView = LayoutInflater.from(TaxiHistoryActivity.this)
						.inflate(R.layout.record_item_passenger, null);
				hv = new HandleView();
				hv.tvTime = (TextView) convertView.findViewById(R.id.time);
				hv.tvFromTo = (TextView) convertView.findViewById(R.id.fromTo);
				hv.tvState = (TextView) convertView.findViewById(R.id.state);
				hv.cbSelected = (CheckBox) convertView
						.findViewById(R.id.selected);
				convertView.setTag(hv);
			}
			TaxiHistoryRecord info = mHistoryRecords.get(position);
			hv.tvTime.setText(DateFormat.format("MM-dd kk:mm", info.getCreateTime()));
			// A row with no drop-off address shows only the pick-up address in a single-place
			// phrase; otherwise both addresses are shown as a from-to phrase.
			if (TextUtils.isEmpty(info.getOffaddr()))
				hv.tvFromTo.setText("在" + info.getOnaddr() + "上车");
			else
				hv.tvFromTo.setText("从" + info.getOnaddr() + "到" + info.getOffaddr());
			// Known state codes map to fixed labels; any other code clears the label text.
			switch (info.getState()) {
			case 1:
				hv.tvState.setText("进行中");
				hv.tvState.setTextColor(getResources().getColor(R.color.red));
				break;
			case 2:
				hv.tvState.setText("已取消");
				hv.tvState.setTextColor(getResources().getColor(R.color.red));
				break;
			case 3:
				hv.tvState.setText("司机取消");
				hv.tvState.setTextColor(getResources().getColor(R.color.red));
				break;
			case 4:
				hv.tvState.setText("已完成");
				hv.tvState.setTextColor(getResources().getColor(R.color.red));
				break;
			case 5:
				hv.tvState.setText("坐席取消");
				hv.tvState.setTextColor(getResources().getColor(R.color.red));
				break;
			case 6:
				hv.tvState.setText("电召失败");
				hv.tvState.setTextColor(getResources().getColor(R.color.red));
				break;
			case 11:
				hv.tvState.setText("订单超时");
				hv.tvState.setTextColor(getResources().getColor(R.color.red));
				break;
			default:
				hv.tvState.setText(null);
				hv.tvState.setTextColor(getResources().getColor(R.color.red));
				break;
			}
			// 设置是否选中
			hv.cbSelected.setOnCheckedChangeListener(null);
			// Checked state comes from mSelected, not from the view, because a recycled row view
			// still carries the checkbox state of the row it showed before; the listener was
			// detached first so these setChecked calls do not change mSelected.
			if (mEditable) {
				if (mSelected.contains(position))
					hv.cbSelected.setChecked(true);
				else
					hv.cbSelected.setChecked(false);
				hv.cbSelected.setVisibility(View.VISIBLE);
			} else {
				hv.cbSelected.setChecked(false);
				hv.cbSelected.setVisibility(View.GONE);
			}
			hv.cbSelected
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The listener captures this row's position; the removal uses
							// Integer.valueOf so List.remove(Object) is chosen instead of removal
							// by index.
							if (isChecked)
								mSelected.add(position);
							else
								mSelected.remove(Integer.valueOf(position));
						}
					});

			return convertView;
		}
	}

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	class HandleView {
		TextView tvTime;
		TextView tvFromTo;
		TextView tvState;
		CheckBox cbSelected;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TaxiHistoryRecord info = mHistoryRecords.get(position);
		// Only state 1 rows open tracking; coordinates are sent as integer microdegrees, so a
		// latitude of 39.915 becomes 39915000, with any remaining fraction dropped by the cast.
		if (info.getState() == 1) {
			Intent intent = new Intent(this, TaxiTrackActivity.class);
			intent.putExtra("orderId", info.getOrderId());
			intent.putExtra("src_name", info.getOnaddr());
			intent.putExtra("src_latE6", (int) (info.getOnlat() * 1E6));
			intent.putExtra("src_lngE6", (int) (info.getOnlng() * 1E6));
			intent.putExtra("taxi_info", info.getTaxi());
			startActivity(intent);
		}
	}

	private void refreshTaxiHistory() {
		mHistoryRecords = mPassenger.queryTaxiHistoryRecords();
		mHistoryAdapter.notifyDataSetChanged();
	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made while this activity was not in front.
		refreshTaxiHistory();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the activity goes away so the popup, which is attached to this
		// activity's window, is not left showing.
		mPopupBar.dismiss();
		super.onDestroy();
	}
}
