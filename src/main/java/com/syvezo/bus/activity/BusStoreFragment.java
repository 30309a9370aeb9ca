/*
 * Shows the signed-in user's saved bus favorites in a list and lets the user open one or delete
 * several at once. Favorites are loaded from the BusManager database when the view is built and
 * reloaded whenever BusManager reports a change. The edit button toggles a mode in which each row
 * shows a checkbox and a delete bar pops up at the bottom of the screen. The adapter records the
 * checked row positions, and confirming the delete menu turns them into favorite ids for
 * BusManager. Tapping a row loads its line and stations into BusManager and then opens
 * BusLineDetailActivity.
 */
package com.syvezo.bus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusFavorite;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.utils.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BusStoreFragment extends Fragment implements
		AdapterView.OnItemClickListener, BusManager.BusFavoriteUpdateListener {
	private BusManager mBusMan;
	private UserManager mUserMan;
	private Button mEditBtn;
	private ProgressDialog mProgressDialog;
	private BusStoreAdapter mAdapter;
	private PopupWindow mPopupBar;
	/**
	 * True while rows show checkboxes and the delete bar is visible; getView reads it on every
	 * redraw.
	 */
	private Boolean mEditable = false;
	/**
	 * Backs the adapter; list positions, adapter selections and activity request codes are all
	 * indexes into this list.
	 */
	private List<BusFavorite> mBusFavorites = new ArrayList<BusFavorite>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mUserMan = UserManager.getInstance();
		mBusMan = BusManager.getInstance();
		// onCreateView can run again on the same fragment after its view is destroyed, so the old
		// entries are cleared first to avoid duplicates.
		mBusFavorites.clear();
		// A user who is not logged in gets no listener and an empty list, so the edit button only
		// shows its toast.
		if (mUserMan.isLogin()) {
			mBusMan.setBusFavoriteUpdateListener(this);
			mBusFavorites.addAll(mBusMan.getAllBusFavoriteInDB());
		}

		View content = inflater.inflate(R.layout.bus_store_fragment, container,
				false);
		mEditBtn = (Button) content.findViewById(R.id.bus_store_edit_btn);
		mEditBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBusFavorites.size() <= 0) {
					Utils.showShort("无收藏信息无法编辑");
				} else {
					toggleEditMode();
				}
			}
		});
		mAdapter = new BusStoreAdapter();
		ListView lv = (ListView) content.findViewById(R.id.bus_favorite_list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);

		// Inflated with no parent because the bar lives in a PopupWindow rather than in this
		// fragment's layout.
		View bar = LayoutInflater.from(getActivity()).inflate(
				R.layout.bus_favorite_delete_button_bar, null);
		Button btnDelete = (Button) bar
				.findViewById(R.id.bus_favorite_delete_btn);
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFavoriteDeleteMenu();
			}
		});
		// showPopupBarView is the only place that shows this bar; dismissal happens in
		// toggleEditMode.
		mPopupBar = new PopupWindow(bar);
		mPopupBar.setWidth(LayoutParams.MATCH_PARENT);
		mPopupBar.setHeight(LayoutParams.WRAP_CONTENT);

		return content;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		 mBusMan.setBusFavoriteUpdateListener(null);
		 // Leaves edit mode, so the delete bar does not stay shown without its view.
		 if (mEditable) {
			 toggleEditMode();
		 }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * 切换编辑模式
	 */
	private void toggleEditMode() {
		// Leaving edit mode keeps the adapter's selection; only entering it clears the selection,
		// so a caller can still read what was checked.
		if (mEditable) {
			mEditBtn.setText(R.string.edit);
			mAdapter.notifyDataSetChanged();
			mPopupBar.dismiss();
			mEditable = false;
		} else {
			mEditBtn.setText(R.string.cancel);
			mAdapter.clearSelection();
			mAdapter.notifyDataSetChanged();
			showPopupBarView(mEditBtn);
			mEditable = true;
		}
	}

	private void showFavoriteDeleteMenu() {
		String[] items = { getString(R.string.bus_favorite_delete),
				getString(R.string.cancel) };
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.bus_favorite)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the delete item and 1 is cancel, which only closes the
						// dialog.
						if (which <= 0) {
							// Edit mode is left before the selection is read; this works because
							// leaving edit mode does not clear the selected positions.
							toggleEditMode();
							List<String> items = mAdapter.getSelectedItems();
							deleteSelectedFavorites(items);
						}
					}
				}).create().show();
	}

	private void deleteSelectedFavorites(List<String> favoriteIds) {
		// The dialog cannot be cancelled and is dismissed in both callbacks, so the screen stays
		// blocked until BusManager answers.
		mProgressDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.bus_progress_favorite_deleting), false, false);
		mBusMan.deleteMultiBusFavorite(favoriteIds, new AsyncCallbackHandler() {
			@Override
			public void onSuccess(int requestCode, Object data) {
				mProgressDialog.dismiss();
				Utils.showShort(R.string.toast_bus_favorite_delete);
			}

			@Override
			public void onFailure(int code, String message) {
				Utils.showShort(message);
				mProgressDialog.dismiss();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list position doubles as the request code, so onActivityResult can find the same
		// favorite again.
		BusFavorite favorite = mBusFavorites.get(position);
		mBusMan.setSelectedLine(favorite.getBusLine());
		// The station list is rebuilt with index 0 as the get-on station and index 1 as the
		// get-off station, which is the order the tracking screens read it in.
		mBusMan.clearSoiList();
		mBusMan.getSoiList().add(favorite.getGetOnStationNum());
		mBusMan.getSoiList().add(favorite.getGetOffStationNum());
		Intent intent = new Intent(getActivity(), BusLineDetailActivity.class);
		intent.putExtra("favorite", true);
		startActivityForResult(intent, position);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 从BusLineDetailActivity回调的点击收藏
		mBusMan.activateBusFavorite(mBusFavorites.get(requestCode));
	}

	@Override
	public void onBusFavoriteUpdated() {
		// Reloads the whole list from the database instead of patching it, so adapter positions
		// always match the stored data.
		mBusFavorites.clear();
		mBusFavorites.addAll(mBusMan.getAllBusFavoriteInDB());
		mAdapter.notifyDataSetChanged();
	}

	private void showPopupBarView(View v) {
		// The guard stops the bar from being shown twice when it is already on screen.
		if (!mPopupBar.isShowing()) {
			mPopupBar.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	class BusStoreAdapter extends BaseAdapter {
		/**
		 * Stores row positions, not ids; getSelectedItems maps them to ids only when a delete is
		 * confirmed.
		 */
		private List<Integer> mSelected = new ArrayList<Integer>();

		@Override
		public int getCount() {
			return mBusFavorites.size();
		}

		@Override
		public Object getItem(int position) {
			return mBusFavorites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public List<String> getSelectedItems() {
			List<String> result = new ArrayList<String>();
			// Sorting returns the ids in list order; for example, checking row 3 and then row 0
			// gives the ids of rows 0 and 3.
			Collections.sort(mSelected);
			for (Integer i : mSelected)
				result.add(mBusFavorites.get(i).getId());
			return result;
		}

		public void clearSelection() {
			mSelected.clear();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			HandleView hv;
			// A recycled row reuses the holder saved in its tag, so the findViewById lookups
			// happen only once per inflated row.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.bus_favorite_list_item, null);
				hv = new HandleView();
				hv.tvFavorName = (TextView) convertView
						.findViewById(R.id.bus_favorite_name);
				hv.tvBusLine = (TextView) convertView
						.findViewById(R.id.bus_line_info);
				hv.tvGetOnStation = (TextView) convertView
						.findViewById(R.id.get_on_station);
				hv.tvGetOffStation = (TextView) convertView
						.findViewById(R.id.get_off_station);
				hv.cbSelected = (CheckBox) convertView
						.findViewById(R.id.selected);
				hv.tvBusLine.getPaint().setFakeBoldText(true);
				convertView.setTag(hv);
			}
			BusFavorite favorite = mBusFavorites.get(position);
			hv.tvFavorName.setText(favorite.getFavoriteTag());
			BusLine line = favorite.getBusLine();
			hv.tvBusLine.setText(line.getLineName() + " "
					+ line.getStartStationName() + "-"
					+ line.getEndStationName());
			List<BusStation> stations = line.getStations();
			// A negative station number means no station was chosen; the text is cleared so a
			// recycled row does not keep the previous favorite's station.
			if (favorite.getGetOnStationNum() < 0) {
				hv.tvGetOnStation.setText(null);
			} else {
				hv.tvGetOnStation.setText(String.format(
						getString(R.string.bus_get_on_station),
						stations.get(favorite.getGetOnStationNum())
								.getStationName()));
			}
			if (favorite.getGetOffStationNum() < 0) {
				hv.tvGetOffStation.setText(null);
			} else {
				hv.tvGetOffStation.setText(String.format(
						getString(R.string.bus_get_off_station),
						stations.get(favorite.getGetOffStationNum())
								.getStationName()));
			}
			// The old listener, which is bound to the recycled row's previous position, is
			// detached before setChecked so the state change does not edit mSelected.
			hv.cbSelected.setOnCheckedChangeListener(null);
			if (mEditable) {
				if (mSelected.contains(position))
					hv.cbSelected.setChecked(true);
				else
					hv.cbSelected.setChecked(false);
				hv.cbSelected.setVisibility(View.VISIBLE);
			} else {
				// Outside edit mode the box is unchecked and hidden, whatever mSelected still
				// holds.
				hv.cbSelected.setChecked(false);
				hv.cbSelected.setVisibility(View.GONE);
			}
			hv.cbSelected
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								mSelected.add(position);
							else
								mSelected.remove(Integer.valueOf(position));
						}
					});
			return convertView;
		}

		class HandleView {
			public TextView tvFavorName;
			public TextView tvBusLine;
			public TextView tvGetOnStation;
			public TextView tvGetOffStation;
			public CheckBox cbSelected;
		}
	}
}
