/*
 * Collects a taxi request from the passenger and submits it. The pickup point arrives in the
 * launching Intent as a name plus E6 integer coordinates. The optional destination comes back from
 * TaxiPoiInputActivity through onActivityResult. The time picker switches mType between an
 * immediate call and a reservation and fills mAppTime, while the tip buttons and tip field keep
 * mTip in step with the text. callTaxi gathers all of this into one Passenger.callTaxi request
 * and, on success, opens TaxiWaitActivity with the returned order id.
 */
package com.syvezo.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.taxi.R;
import com.syvezo.taxi.passenger.utils.Passenger;
import com.syvezo.taxi.passenger.views.TimePickDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Initiate a taxi request
 * 
 */
public class TaxiPublishActivity extends Activity
{
    /**
     * mType holds one of these two values. TYPE_RESERVATION is set only when a time is confirmed
     * in the picker, and it decides whether callTaxi sends appoint=true and checks mAppTime.
     */
    private static final byte TYPE_NOW = 0;
    private static final byte TYPE_RESERVATION = 1;

    /** Source place */
    private EditText mSrcPlaceText;
    /**
     * Built from the launching Intent's src_name, src_latE6 and src_lngE6 extras, with coordinates
     * in degrees times 1,000,000.
     */
    private MKPlanNode mSrcPlace;
    /** Destination place */
    private MKPlanNode mDestPlace;
    private EditText mDestPlaceText;
    private ImageView mDestEditIcon;
    private ImageButton mDestResetBtn;
    private TextView mTimeText;
    private Passenger mPassenger;
    private byte mType = TYPE_NOW;
    /**
     * Kept in step with mTipView: the minus button clamps it at zero, and an empty field resets it
     * to zero.
     */
    private int mTip;
    private EditText mTipView;
    private Button mMinusTipBtn;

    /** Time picker dialog */
    private TimePickDialog mTimePickDialog;

    /** Appointment time */
    private Date mAppTime;

    private String mTid;
    private View mPannel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_publish);
        mPassenger = Passenger.getInstance();

        mPannel = findViewById(R.id.taxi_publish_pannel);

        // Missing coordinate extras default to 0, which gives a point at 0,0.
        Intent i = getIntent();
        mSrcPlace = new MKPlanNode();
        mSrcPlace.name = i.getStringExtra("src_name");
        mSrcPlace.pt = new GeoPoint(i.getIntExtra("src_latE6", 0), i.getIntExtra("src_lngE6", 0));
        mSrcPlaceText = (EditText) findViewById(R.id.publish_from);
        mSrcPlaceText.setText(mSrcPlace.name);

        mDestEditIcon = (ImageView) findViewById(R.id.dest_edit_icon);
        mDestResetBtn = (ImageButton) findViewById(R.id.dest_reset_btn);
        mDestPlaceText = (EditText) findViewById(R.id.publish_to);
        mDestPlaceText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(TaxiPublishActivity.this, TaxiPoiInputActivity.class);
                intent.putExtra("poi_search_type", 2);
                // The request code is 0, but onActivityResult does not check the code, so any OK
                // result from that screen is taken as the destination.
                startActivityForResult(intent, 0);
            }
        });

        mDestPlaceText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Fires for typed edits and for setText calls alike, including resetTaxiDest
                // clearing the field and onActivityResult filling it, so the reset button and edit
                // icon follow the text.
                updateDestResetBtnVisibility();
            }
        });
        mTimeText = (TextView) findViewById(R.id.time);
        mTimeText.setText(getText(R.string.now));
        mTimePickDialog = new TimePickDialog(this);
        mTimePickDialog.setOnConfirmListener(new TimePickDialog.OnConfirmListener()
        {
            public void OnConfirm(TimePickDialog dialog)
            {
                mType = TYPE_RESERVATION;

                // The earliest allowed reservation is one hour from now. For example, at 10:00 a
                // pick of 10:30 is raised to 11:00 and a toast is shown.
                Calendar time = mTimePickDialog.getTimePickerItem();
                Calendar now = Calendar.getInstance();
                now.add(Calendar.MINUTE, 60);
                if (time.before(now)) {
                    time = now;
                    Utils.showShort(R.string.toast_taxi_reserve_time_passed);
                }
                mAppTime = time.getTime();

                // Today and tomorrow get a short prefixed label with the time only; other days
                // show month-day, weekday and time.
                if (Utils.isToday(time)) {
                    mTimeText.setText(DateFormat.format("约今天 kk:mm", time.getTime()));
                }
                else if (Utils.isTomorrow(time)) {
                    mTimeText.setText(DateFormat.format("约明天 kk:mm", time.getTime()));
                }
                else {
                    mTimeText.setText(DateFormat.format("MM-dd EEE kk:mm", time.getTime()));
                }
            }
        });
        mTimePickDialog.setOnNowClickListener(new TimePickDialog.OnNowClickListener()
        {
            @Override
            public void onNowClick(TimePickDialog dialog)
            {
                // Switching back leaves mAppTime as it was; callTaxi overwrites it with the
                // current time for this type.
                mType = TYPE_NOW;
                mTimeText.setText(getText(R.string.now));
            }
        });

        mTipView = (EditText) findViewById(R.id.tip_count);
        mTipView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String str = mTipView.getText().toString();
                // An empty field is written back as "0". That re-enters this watcher with "0" and
                // ends with mTip 0 and the minus button disabled.
                if (!TextUtils.isEmpty(str)) {
                    mTip = Integer.valueOf(str);
                }
                else {
                    mTip = 0;
                    mTipView.setText(String.valueOf(mTip));
                }

                if (mTip > 0) {
                    mMinusTipBtn.setEnabled(true);
                }
                else {
                    mMinusTipBtn.setEnabled(false);
                }
            }
        });
        mMinusTipBtn = (Button) findViewById(R.id.minus_tip);
    }

    public void resetTaxiDest(View v)
    {
        // Clearing the text fires the destination watcher, which hides the reset button and shows
        // the edit icon again.
        mDestPlace = null;
        mDestPlaceText.setText(null);
    }

    /**
     * 更新目的地输入框最右侧的按钮组图标
     */
    private void updateDestResetBtnVisibility()
    {
        String destAddr = mDestPlaceText.getText().toString();
        if (TextUtils.isEmpty(destAddr)) {
            mDestResetBtn.setVisibility(View.GONE);
            mDestEditIcon.setVisibility(View.VISIBLE);
        }
        else {
            mDestResetBtn.setVisibility(View.VISIBLE);
            mDestEditIcon.setVisibility(View.GONE);
        }
    }

    public void showTimePickDialog(View view)
    {
        if (!mTimePickDialog.isShowing()) {
            // The picker opens preset to one hour ahead, the same minimum the confirm listener
            // enforces.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, 60);

            mTimePickDialog.setTimePickerItem(c);
            mTimePickDialog.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    public void callTaxi(View v)
    {

        // Checked again at submit time because the clock keeps moving after confirmation. A time
        // exactly one hour ahead when confirmed is already too early a minute later.
        if (mType == TYPE_RESERVATION) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MINUTE, 60);
            if (now.getTimeInMillis() > mAppTime.getTime()) {
                Utils.showShort(R.string.toast_taxi_reserve_time_passed);
                return;
            }
        }
        boolean appoint = (mType == TYPE_RESERVATION);
        String srcAddr = mSrcPlace.name;
        // E6 integers become degrees, for example 116397000 / 1000000.0 = 116.397.
        Double srcLng = mSrcPlace.pt.getLongitudeE6() / 1000000.0d;
        Double srcLat = mSrcPlace.pt.getLatitudeE6() / 1000000.0d;
        String destAddr = null;
        // Boxed Doubles let the destination values stay null when no destination was chosen.
        Double destLng = null;
        Double destLat = null;
        if (mDestPlace != null) {
            destAddr = mDestPlace.name;
            destLng = mDestPlace.pt.getLongitudeE6() / 1000000.0d;
            destLat = mDestPlace.pt.getLatitudeE6() / 1000000.0d;
        }
        // Immediate requests send the submit time as the appointment time.
        if (mType == TYPE_NOW) {
            mAppTime = new Date();
        }
        // Not cancelable, so the user cannot dismiss it; both callbacks dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.taxi_progress_publishing), false, false);
        mPassenger.callTaxi(appoint, srcLng, srcLat, srcAddr, destLng, destLat, destAddr, mAppTime, mTip, new AsyncCallbackHandler()
        {
            @Override
            public void onSuccess(int requestCode, Object data)
            {
                progressDialog.dismiss();
                Intent i = new Intent(TaxiPublishActivity.this, TaxiWaitActivity.class);
                // The success payload is cast to Long and forwarded as the order id, along with
                // the same E6 extras this activity received. This activity is not finished, so it
                // stays on the back stack.
                i.putExtra("orderId", ((Long) data).longValue());
                i.putExtra("src_name", mSrcPlace.name);
                i.putExtra("src_latE6", mSrcPlace.pt.getLatitudeE6());
                i.putExtra("src_lngE6", mSrcPlace.pt.getLongitudeE6());
                if (mDestPlace != null) {
                    i.putExtra("dest_name", mDestPlace.name);
                    i.putExtra("dest_latE6", mDestPlace.pt.getLatitudeE6());
                    i.putExtra("dest_lngE6", mDestPlace.pt.getLongitudeE6());
                }
                startActivity(i);
            }

            @Override
            public void onFailure(int code, String message)
            {
                progressDialog.dismiss();
                // Falls back to the generic failure string when the server message is null or
                // empty.
                String msg = TextUtils.isEmpty(message) ? getString(R.string.alert_taxi_call_fail) : message;
                Utils.showMessageBox(TaxiPublishActivity.this, msg);
            }
        });
    }

    public void plusTip(View view)
    {
        // Each press adds 5. The setText call re-runs the tip watcher, which parses the same value
        // back.
        mTip += 5;
        mTipView.setText(String.valueOf(mTip));
        if (mTip > 0) {
            mMinusTipBtn.setEnabled(true);
        }
    }

    public void minusTip(View view)
    {
        // Steps down by 5 and clamps at zero, so a typed 3 becomes 0 rather than -2.
        mTip -= 5;
        if (mTip < 0) {
            mTip = 0;
        }
        mTipView.setText(String.valueOf(mTip));
        if (mTip <= 0) {
            mMinusTipBtn.setEnabled(false);
        }
    }

    public void back(View v)
    {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is taken; a cancelled search keeps the previous destination. Missing
        // coordinate extras default to 0.
        if (resultCode == RESULT_OK) {
            mDestPlace = new MKPlanNode();
            mDestPlace.name = data.getStringExtra("name");
            mDestPlace.pt = new GeoPoint(data.getIntExtra("latE6", 0), data.getIntExtra("lngE6", 0));
            mDestPlaceText.setText(mDestPlace.name);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gained or lost, and reapplies the repeating background to
        // mPannel in RepeatBGMode.X.
        Utils.setRepeatingBackground(TaxiPublishActivity.this, mPannel, R.drawable.taxi_paper_order, Utils.RepeatBGMode.X);
    }

}
