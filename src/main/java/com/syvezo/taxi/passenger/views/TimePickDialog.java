/*
 * Pop-up picker for a future ride time, built from three wheels: a day offset (today, tomorrow,
 * the day after), an hour from 0 to 23, and a minute in 5-minute steps. Wheel indexes map straight
 * to time: the day index is added to today's date, the hour index is the hour, and the minute
 * index times 5 is the minute. Each wheel reports to this object. A change that lands on a time
 * not before now goes to the time-changed listener, and when scrolling stops, a choice earlier
 * than one hour from now is pushed forward to that limit. Each of the three buttons calls its
 * listener and then closes the popup.
 */
package com.syvezo.taxi.passenger.views;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvezo.common.utils.Utils;
import com.syvezo.taxi.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimePickDialog extends PopupWindow implements OnWheelChangedListener,
		OnWheelScrollListener, View.OnClickListener {

	/**
	 * Minute wheel: index i stands for minute i * 5, so its 12 items run from 0 to 55.
	 */
	private WheelView mMinView;
	private WheelView mDayView;
	private WheelView mHourView;

	private TextView mTitleView;

	/**
	 * Each listener is optional; while one is null, its event is simply not reported.
	 */
	private OnConfirmListener mOnConfirmListener;
	private OnCancelListener mOnCancelListener;
	private OnTimeChangedListener mOnTimeChangedListener;
	private OnNowClickListener mOnNowClickListener;

	public TimePickDialog(Context context) {
		this(context, null);
	}

	public TimePickDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		View contentView = LayoutInflater.from(context).inflate(R.layout.time_pick_view,
				null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.animation_push_bottom);
		setFocusable(true);
		setOutsideTouchable(true);

		// Read once here, so the day labels are counted from this moment, while getTimePickerItem
		// reads the clock again on every call.
		Calendar calendar = Calendar.getInstance();

		mDayView = (WheelView) contentView.findViewById(R.id.day);
		mDayView.setViewAdapter(new DayArrayAdapter(context, calendar));
		mDayView.setCyclic(false);

		mHourView = (WheelView) contentView.findViewById(R.id.hour);
		// The hour wheel is cyclic, so scrolling past 23 wraps round to 00.
		mHourView.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d 点"));
		mHourView.setCyclic(true);

		String arrMins[] = { "0 分", "5 分", "10 分", "15 分", "20 分", "25 分", "30 分",
				"35 分", "40 分", "45 分", "50 分", "55 分" };
		mMinView = (WheelView) contentView.findViewById(R.id.mins);
		mMinView.setViewAdapter(new ArrayWheelAdapter<String>(context, arrMins));
		mMinView.setCyclic(true);

		// Every wheel sends both kinds of event here: changes feed onChanged, and the end of a
		// scroll lets onScrollingFinished pull the choice back to the earliest allowed time.
		mDayView.addChangingListener(this);
		mDayView.addScrollingListener(this);
		mHourView.addChangingListener(this);
		mHourView.addScrollingListener(this);
		mMinView.addChangingListener(this);
		mMinView.addScrollingListener(this);

		mTitleView = (TextView) contentView.findViewById(R.id.title);
		Button confirmBtn = (Button) contentView.findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(this);
		Button cancelBtn = (Button) contentView.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(this);
		Button nowBtn = (Button) contentView.findViewById(R.id.now_btn);
		nowBtn.setOnClickListener(this);
	}

	/**
	 * Moves the wheels to the calendar's day (today or tomorrow), hour and minute. The minute rounds
	 * up to the next 5-minute slot, so 07 selects index 2 (10 分) and 10 stays at index 2.
	 */
	public void setTimePickerItem(Calendar calendar) {
		// Rounds the caller's calendar in place, so 12:58 becomes 13:00; the hour is read only
		// after this step so that it takes the carry.
		calendar.add(Calendar.MINUTE, (5 - calendar.get(Calendar.MINUTE) % 5) % 5); // 55分以后进到下一小时的0分
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		// After 23:00, one hour from now is tomorrow: the day wheel goes there, not back to today.
		mDayView.setCurrentItem(Utils.isTomorrow(calendar) ? 1 : 0, true);
		mHourView.setCurrentItem(hour, true);
		// The minute is a multiple of 5 at this point, so the index is min / 5; for example, 45
		// gives index 9.
		int i = min / 5;
		if (min % 5 > 0) {
			i++;
		}
		mMinView.setCurrentItem(i, true);
	}

	public Calendar getTimePickerItem() {
		// Starts from the current time, so seconds and milliseconds stay those of now and only
		// date, hour and minute follow the wheels; for example, day 1, hour 8 and minute index 3
		// give tomorrow at 08:15.
		Calendar now = Calendar.getInstance();
		int day = mDayView.getCurrentItem();
		int hour = mHourView.getCurrentItem();
		int min = mMinView.getCurrentItem();

		// Uses add rather than set, so day index 1 on the last day of a month carries over to the
		// first of the next month.
		now.add(Calendar.DATE, day);
		now.set(Calendar.HOUR_OF_DAY, hour);
		now.set(Calendar.MINUTE, min * 5);

		return now;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		Calendar selected = getTimePickerItem();
		// 当前时间
		Calendar calendar = Calendar.getInstance();

		// A choice already in the past is not reported; the listener only hears of times from now
		// on.
		if (selected.before(calendar)) {
			return;
		}
		if (mOnTimeChangedListener != null) {
			mOnTimeChangedListener.onChanged(selected.getTimeInMillis());
		}
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {

	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// 当前时间加1个小时
		Calendar calendar = Calendar.getInstance();
		// The earliest pickable time is one hour ahead, rounded up to a 5-minute mark; for
		// example, 14:52 becomes 15:52 and then 15:55.
		calendar.add(Calendar.MINUTE, 60);
		calendar.add(Calendar.MINUTE, (5 - calendar.get(Calendar.MINUTE) % 5) % 5); // 55分以后进到下一小时的0分

		Calendar selected = getTimePickerItem();
		if (selected.before(calendar)) {
			// Only the wheel that just stopped decides the correction: the day wheel resets all
			// wheels to the limit, the hour wheel moves just the hour, and the minute wheel moves
			// both the hour and the minute.
			if (wheel.equals(mDayView)) {
				setTimePickerItem(calendar);
			} else if (wheel.equals(mHourView)) {
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				mHourView.setCurrentItem(hour, true);
			} else if (wheel.equals(mMinView)) {
				// The hour is set to the limit's hour as well, so the hour and minute shown match
				// the limit whatever hour was showing before.
				mHourView.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY), true);
				int min = calendar.get(Calendar.MINUTE);
				int i = min / 5;
				if (min % 5 > 0) {
					i++;
				}
				mMinView.setCurrentItem(i, true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the three buttons wired in the constructor reach this method; whichever one was
		// pressed, the popup is dismissed after its listener returns.
		int id = v.getId();
		if (id == R.id.confirm_btn) {
			if (mOnConfirmListener != null) {
				mOnConfirmListener.OnConfirm(this);
			}
		} else if (id == R.id.cancel_btn) {
			if (mOnCancelListener != null) {
				mOnCancelListener.onCancel(this);
			}
		} else if (id == R.id.now_btn) {
			if (mOnNowClickListener != null) {
				mOnNowClickListener.onNowClick(this);
			}
		}

		dismiss();
	}

	public void setTitle(String title) {
		mTitleView.setText(title);
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		this.mOnTimeChangedListener = listener;
	}

	public void setOnConfirmListener(OnConfirmListener listener) {
		this.mOnConfirmListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener) {
		this.mOnCancelListener = listener;
	}

	public void setOnNowClickListener(OnNowClickListener listener) {
		this.mOnNowClickListener = listener;
	}

	public interface OnTimeChangedListener {
		public void onChanged(long time);
	}

	public interface OnConfirmListener {
		public void OnConfirm(TimePickDialog timePickDialog);
	}

	public interface OnCancelListener {
		public void onCancel(TimePickDialog timePickDialog);
	}
	
	public interface OnNowClickListener {
		public void onNowClick(TimePickDialog timePickDialog);
	}

	/**
	 * Adapter for the day wheel with a fixed three entries; getItem fills each row's text itself,
	 * which is why getItemText returns an empty string.
	 */
	private class DayArrayAdapter extends AbstractWheelTextAdapter {
		// Count of days to be shown
		private final int daysCount = 3;

		Context context;
		Calendar calendar;

		protected DayArrayAdapter(Context context, Calendar calendar) {
			super(context, R.layout.time_day, NO_RESOURCE);
			this.context = context;
			this.calendar = calendar;
			setItemTextResource(R.id.time_monthday);
		}

		@Override
		public int getItemsCount() {
			return daysCount;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return "";
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			int day = index;
			Calendar newCalendar = (Calendar) calendar.clone();
			// Date for this entry: the calendar from the constructor moved on by index days; it is
			// used for the "MMM dd" label.
			newCalendar.roll(Calendar.DAY_OF_YEAR, day);
			View view = super.getItem(index, cachedView, parent);
			TextView weekday = (TextView) view.findViewById(R.id.time_monthday);
			// Indexes 0 and 1 show today and tomorrow in blue; any later day shows its date in
			// black.
			if (day == 0) {
				weekday.setText("今天");
				weekday.setTextColor(context.getResources().getColor(R.color.blue_text));
			} else if (day == 1) {
				weekday.setText("明天");
				weekday.setTextColor(context.getResources().getColor(R.color.blue_text));
			} else {
				weekday.setText(DateFormat.format("MMM dd", newCalendar.getTime()));
				weekday.setTextColor(context.getResources().getColor(R.color.black_text));
			}
			return view;
		}
	}
}
