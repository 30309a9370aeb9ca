/*
 * Shows one bicycle station, taken from the shared BicycleManager's selected station, and lets the
 * user dial its contact, open street view, add or remove it as a favourite, and refresh its live
 * counts. The counts are fetched when the screen opens and again from the refresh button through
 * queryBicycleStatus. They are copied into the selected station and shown with the time of the
 * fetch. Favourite state is kept in the button tag and needs a logged-in user. Each network call
 * shows a non-cancelable progress dialog, kept in mProgressDialog, which that call's callback
 * dismisses.
 */
package com.syvezo.bicycle.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvezo.bicycle.R;
import com.syvezo.bicycle.model.BicycleFavorite;
import com.syvezo.bicycle.model.BicycleStation;
import com.syvezo.bicycle.utils.BicycleManager;
import com.syvezo.common.activity.StreetViewActivity;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.utils.UserManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 公用自行车站点信息界面类
 */
public class BicycleDetailActivity extends Activity {

    /**
     * These show the live counts and the time they were fetched, and updateBicycleStatusText
     * rewrites them after each successful refresh.
     */
    private TextView mStatusText;
    private TextView mUpdateText;
    /**
     * Holds the contact that is shown, and the dial listener reads its text when the row is
     * tapped.
     */
    private TextView mPhoneText;
    private Button mFavoriteBtn;

    private BicycleManager mBicycleMan;
    /**
     * A refresh writes its counts into this object rather than replacing the reference.
     */
    private BicycleStation mStationInfo;
    /**
     * Only one dialog is tracked: each request overwrites this field, and its callback dismisses
     * whatever dialog the field holds at that moment.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bicycle_detail);

        mBicycleMan = BicycleManager.getInstance();
        // The station must be selected before this screen starts; BicycleMapActivity sets it just
        // before launching this screen from its popup.
        mStationInfo = mBicycleMan.getSelectedStation();

        TextView tvStationNumber = (TextView) findViewById(R.id.bicycle_station_number);
        tvStationNumber.setText(mStationInfo.getStationNumber());
        TextView tvStationName = (TextView) findViewById(R.id.bicycle_station_name);
        tvStationName.setText(mStationInfo.getStationName());

        mStatusText = (TextView) findViewById(R.id.bicycle_status_info);
        mUpdateText = (TextView) findViewById(R.id.bicycle_update);

        TextView tvStationAddr = (TextView) findViewById(R.id.bicycle_station_address);
        tvStationAddr.setText(mStationInfo.getLocation());
        TextView tvService = (TextView) findViewById(R.id.bicycle_station_service);
        tvService.setText(mStationInfo.getServiceTime());
        String contact = mStationInfo.getContact();
        // A null or "-" contact shows the unknown string and leaves the row plain and not
        // clickable. Any other value shows the call icon and makes the row dial that number.
        if (contact == null || "-".equals(contact)) {
            contact = getString(R.string.unknown);
        } else {
            findViewById(R.id.bicycle_station_called).setVisibility(View.VISIBLE);
            View phoneLine = findViewById(R.id.bicycle_phone_line);
            phoneLine.setBackgroundResource(R.drawable.base_selector);
            phoneLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mPhoneText is assigned only after this listener is set, but the listener
                    // reads it on tap, by which time onCreate has finished. ACTION_DIAL opens the
                    // dialer with the number filled in and does not place the call.
                    Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhoneText.getText()));
                    startActivity(in);
                }
            });
        }
        mPhoneText = (TextView) findViewById(R.id.bicycle_station_phone);
        mPhoneText.setText(contact);

        // 初始化收藏按钮状态
        mFavoriteBtn = (Button) findViewById(R.id.bicycle_favorite_btn);
        // The button tag holds the favourite state as a Boolean for operateBicycleFavorite. It is
        // set here, on the first tap after a later login, and in the create and delete success
        // callbacks.
        if (UserManager.getInstance().isLogin()) {
            initFavoriteBtn();
        }

        // 刷新站点空位信息
        refreshBicycleStatus(null);
    }

    /**
     * 初始化站点收藏按钮状态
     */
    private void initFavoriteBtn() {
        // Favourite state is read from the local database: any matching row means the station is
        // favourited, and no rows means it is not.
        List<BicycleFavorite> result = mBicycleMan.getBicycleFavoriteFromDB(mStationInfo);
        if (result.size() > 0) {
            mFavoriteBtn.setTag(true);
            mFavoriteBtn.setText(R.string.bicycle_favorite_cancel);
        } else {
            mFavoriteBtn.setTag(false);
            mFavoriteBtn.setText(R.string.bicycle_favorite);
        }
    }

    /**
     * 返回按钮监听函数
     */
    public void back(View v) {
        onBackPressed();
    }

    /**
     * 观景街景按钮监听函数
     */
    public void onStreetViewClick(View v) {
        Intent intent = new Intent(this, StreetViewActivity.class);
        Bundle data = new Bundle();
        data.putDouble("longitude", mStationInfo.getLng());
        data.putDouble("latitude", mStationInfo.getLat());
        data.putString("title", mStationInfo.getStationName());
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * 收藏/取消收藏站点按钮监听函数
     */
    public void operateBicycleFavorite(View v) {
        // The tag must be filled before the Boolean cast below, because a logged-in user who
        // opened the screen while logged out still has a null tag.
        if (UserManager.getInstance().isLogin() && mFavoriteBtn.getTag() == null) {
            // Logged in after the screen opened: the state is read now.
            initFavoriteBtn();
        }
        if (!UserManager.getInstance().isLogin()) {
            Utils.showShort(R.string.toast_bicycle_favorite_unlogin);
        } else if ((Boolean) mFavoriteBtn.getTag()) {
            // Removing a favourite asks for confirmation first, but adding one happens at once.
            // Cancel closes the dialog and changes nothing.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.alert)
                    .setMessage(R.string.alert_bicycle_favorite_delete)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteBicycleFavorite();
                        }
                    }).setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        } else {
            createBicycleFavorite();
        }
    }

    /**
     * 添加收藏站点提交函数
     */
    private void createBicycleFavorite() {
        // The dialog is non-cancelable, so it blocks further taps until a callback dismisses it.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bicycle_progress_favorite_creating),
                false, false);
        mBicycleMan.createBicycleFavorite(mStationInfo, new AsyncCallbackHandler() {
            @Override
            public void onSuccess(int requestCode, Object data) {
                mProgressDialog.dismiss();
                Utils.showShort(R.string.toast_bicycle_favorite_create);
                // The tag and text change only on success; onFailure leaves them alone, so the
                // button keeps its earlier state.
                mFavoriteBtn.setTag(true);
                mFavoriteBtn.setText(R.string.bicycle_favorite_cancel);
            }

            @Override
            public void onFailure(int code, String message) {
                Utils.showShort(message);
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * 删除收藏站点提交函数
     */
    private void deleteBicycleFavorite() {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bicycle_progress_favorite_deleting),
                false, false);
        mBicycleMan.deleteBicycleFavorite(mStationInfo, new AsyncCallbackHandler() {
            @Override
            public void onSuccess(int requestCode, Object data) {
                mProgressDialog.dismiss();
                Utils.showShort(R.string.toast_bicycle_favorite_delete);
                mFavoriteBtn.setTag(false);
                mFavoriteBtn.setText(R.string.bicycle_favorite);
            }

            @Override
            public void onFailure(int code, String message) {
                Utils.showShort(message);
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * 刷新站点可租车数和可还车位数按钮监听函数
     */
    public void refreshBicycleStatus(View v) {
        // onCreate also calls this with a null view, which the method never reads.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.bicycle_progress_querying), false, false);
        mBicycleMan.queryBicycleStatus(mStationInfo.getStationNumber(), new AsyncCallbackHandler() {

            @Override
            public void onSuccess(int requestCode, Object data) {
                mProgressDialog.dismiss();
                BicycleStation result = (BicycleStation) data;
                // The rentable count and the free docks are copied from the result. The other
                // figures keep the values held by the selected station.
                mStationInfo.setLastNumber(result.getLastNumber());
                mStationInfo.setFreeNumber(result.getFreeNumber());
                updateBicycleStatusText();
            }

            @Override
            public void onFailure(int code, String message) {
                Utils.showShort(message);
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * 更新租车信息文本
     */
    private void updateBicycleStatusText() {
        // bicycle_status takes the rentable count first and then the free docks, the same format
        // the map markers use.
        mStatusText.setText(String.format(getString(R.string.bicycle_status), mStationInfo.getLastNumber(),
                mStationInfo.getFreeNumber()));
        // The update time is the device clock when the reply arrived, in medium date and time
        // style for Locale.CHINA.
        String strDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.CHINA).format(
                new Date());
        mUpdateText.setText(String.format(getString(R.string.bicycle_update_time), strDate));
    }

}
