/*
 * Lets the user pick a day from today up to ten days ahead on one wheel inside a popup, with an
 * optional title. The inner adapter draws each row as a date offset from the calendar taken at
 * construction, and getDatePickerItem turns the selected row back into a date by adding the same
 * offset to the current time. Confirm and cancel notify their listeners, which can read the
 * selection through getDatePickerItem before the popup is dismissed.
 */
package com.syvezo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvezo.common.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class DatePickDialog extends PopupWindow implements View.OnClickListener {
    private WheelView mDayView;
    private TextView mTitleView;

    private OnConfirmListener mOnConfirmListener;
    private OnCancelListener mOnCancelListener;

    public interface OnConfirmListener {
        public void OnConfirm(DatePickDialog dlg);
    }

    public interface OnCancelListener {
        public void onCancel(DatePickDialog dlg);
    }

    public DatePickDialog(Context context) {
        this(context, null);
    }

    public DatePickDialog(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize view
        View content = LayoutInflater.from(context).inflate(R.layout.date_pick_view, null);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.animation_push_bottom);
        setFocusable(true);
        setOutsideTouchable(true);

        // Captured once and handed to the adapter, so row labels are relative to the moment the
        // dialog was built, not to when it is shown.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        mDayView = (WheelView) content.findViewById(R.id.day);
        mDayView.setViewAdapter(new DayArrayAdapter(context, calendar));
        // Non-cyclic, so scrolling stops at today and at the last day instead of wrapping from the
        // end back to today.
        mDayView.setCyclic(false);

        mTitleView = (TextView) content.findViewById(R.id.title);

        Button btn = (Button) content.findViewById(R.id.confirm_btn);
        btn.setOnClickListener(this);

        btn = (Button) content.findViewById(R.id.cancel_btn);
        btn.setOnClickListener(this);
    }

    /**
     * The offset is a row index where 0 is today; the wheel scrolls there with animation.
     */
    public void setDatePickerItem(int daysOffset) {
        mDayView.setCurrentItem(daysOffset, true);
    }

    /**
     * Returns the current moment shifted by the selected row's day count, keeping the time of day;
     * for example, row 3 chosen at 14:05 gives three days later at 14:05.
     */
    public Calendar getDatePickerItem() {
        Calendar calendar = Calendar.getInstance();
        int current = mDayView.getCurrentItem();
        calendar.add(Calendar.DATE, current);
        return calendar;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm_btn) {
            if (mOnConfirmListener != null) {
                // The listener gets the dialog itself, so it can call getDatePickerItem while the
                // wheel still holds the choice.
                mOnConfirmListener.OnConfirm(this);
            }
        } else if (id == R.id.cancel_btn) {
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel(this);
            }
        }
        // Closes the popup for every click, whether or not a listener is set.
        dismiss();
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setOnConfirmListener(OnConfirmListener l) {
        mOnConfirmListener = l;
    }

    public void setOnCancelListener(OnCancelListener l) {
        mOnCancelListener = l;
    }

    /**
     * Builds each row from the time_day layout and fills both text views itself, leaving the base
     * class's text lookup unused.
     */
    private class DayArrayAdapter extends AbstractWheelTextAdapter {
        // Count of days to be shown after today
        private final int daysCount = 10;

        Calendar calendar;

        Context context;

        protected DayArrayAdapter(Context context, Calendar calendar) {
            super(context, R.layout.time_day, NO_RESOURCE);
            this.context = context;
            this.calendar = calendar;

            setItemTextResource(R.id.time_monthday);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Get the relative date
            Calendar curCalendar = (Calendar) calendar.clone();
            // Works on a clone so the shared base calendar stays fixed and each row's offset is
            // counted from the same day.
            curCalendar.add(Calendar.DAY_OF_YEAR, index);

            View view = super.getItem(index, cachedView, parent);
            TextView weekday = (TextView) view.findViewById(R.id.time_weekday);
            // Today's row shows no weekday; the fixed label set below stands in its place.
            if (index == 0) {
                weekday.setText("");
            } else {
                DateFormat sdf = new SimpleDateFormat("EEE");
                // The pattern uses the default locale, so weekday and month names follow the
                // device language.
                weekday.setText(sdf.format(curCalendar.getTime()));
            }

            TextView day = (TextView) view.findViewById(R.id.time_monthday);
            if (index == 0) {
                day.setText("今天");
                // Today's label gets the blue text color and later rows get black, so reused row
                // views need both branches to set a color.
                day.setTextColor(context.getResources().getColor(R.color.blue_text));
            } else {
                DateFormat sdf = new SimpleDateFormat("MMM d");
                day.setText(sdf.format(curCalendar.getTime()));
                day.setTextColor(context.getResources().getColor(R.color.black_text));
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            // The extra item is today itself, giving 11 rows with indices 0 through 10.
            return daysCount + 1;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Returns empty text because getItem already writes both labels directly.
            return "";
        }
    }
}
