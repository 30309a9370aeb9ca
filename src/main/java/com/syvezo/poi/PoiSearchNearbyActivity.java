/*
 * Searches for points of interest near the device, using a keyword passed in the launching intent,
 * and lists the results page by page. The radius chosen on a ComboSeekBar and the last known
 * location from the shared LocationManager go into a place-search URL. searchPoiNearBy fetches one
 * page, appends its results to mPoiListInfo and advances mPageIndex. It then shows the list footer
 * if more results remain and hides it if not. Tapping the footer loads the next page, and picking
 * a new radius clears the list and starts again at page 0; tapping a result opens a driving route
 * from the current location to that place.
 */
package com.syvezo.poi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.infteh.comboseekbar.ComboSeekBar;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.syvezo.common.utils.JsonUtil;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

public class PoiSearchNearbyActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Format arguments, in order: query keyword, zero-based page number, latitude, longitude and
     * radius; each page holds up to ten results.
     */
    public static final String URL_QUERY_POI_NEARBY = com.syvezo.AppConfig.PLACE_SEARCH_URL + "?ak=YOUR_BAIDU_AK&output=json&query=%s&page_size=10&page_num=%d&scope=2&location=%f,%f&radius=%d&filter=distance";

    private LocationManager mLocMan;
    private BDLocation mLocation;
    /**
     * Next page to request; it is reset to 0 when the radius changes and incremented only after a
     * page is accepted.
     */
    private int mPageIndex;
    /**
     * Holds every page shown so far; the adapter reads it directly, so notifyDataSetChanged must
     * follow each change.
     */
    private List<PoiInfo> mPoiListInfo = new ArrayList<PoiInfo>();

    /**
     * Formats radii of 1000 or more after they are divided by 1000, keeping at most one decimal:
     * 1500 becomes 1.5 with the kilometre suffix, and 2000 becomes 2.
     */
    private DecimalFormat mFormatter = new DecimalFormat("0.#公里");
    private TextView mMoreTextView;
    private LinearLayout mLoadProgressBar;
    /**
     * List footer holding the 'more' text and a progress row; it is attached only while more
     * results remain.
     */
    private View mPageLoadView;
    private ListView mResultListView;
    private String mKey;
    /**
     * Radius sent with each request; a response is compared against the value captured when its
     * request started.
     */
    private int mRadius;

    private BaseAdapter mPoiAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mPoiListInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mPoiListInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HandleView hv;
            // When the list recycles a row, the cached child views are read back from its tag
            // instead of being looked up again.
            if (convertView != null) {
                hv = (HandleView) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(PoiSearchNearbyActivity.this).inflate(R.layout.search_result_item, null);
                hv = new HandleView();
                hv.tvName = (TextView) convertView.findViewById(R.id.name);
                hv.tvDesp = (TextView) convertView.findViewById(R.id.desp);
                convertView.setTag(hv);
            }
            PoiInfo poiInfo = mPoiListInfo.get(position);
            hv.tvName.setText(poiInfo.name);
            hv.tvDesp.setText(poiInfo.address);
            return convertView;
        }

        class HandleView {
            TextView tvName;
            TextView tvDesp;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poi_search_nearby);
        // Keyword to search for; it is also shown as the screen title.
        mKey = getIntent().getStringExtra("key");

        TextView tvTitle = (TextView) findViewById(R.id.poi_nearby_title);
        tvTitle.setText(mKey);

        mPageLoadView = LayoutInflater.from(this).inflate(R.layout.list_page_load, null);
        mMoreTextView = (TextView) mPageLoadView.findViewById(R.id.more_id);
        mLoadProgressBar = (LinearLayout) mPageLoadView.findViewById(R.id.load_id);
        mMoreTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadMorePoiResult();
            }
        });

        mResultListView = (ListView) findViewById(R.id.result_list);
        // The footer is added before setAdapter and then removed at once. Older ListView versions
        // only wrap the adapter for footers when one is present at setAdapter time, and this
        // wrapping lets showPageLoadView add the footer back later.
        mResultListView.addFooterView(mPageLoadView);
        mResultListView.setAdapter(mPoiAdapter);
        mResultListView.setOnItemClickListener(this);
        hidePageLoadView();

        // The radius options come from an integer array resource looked up by name; options[0] is
        // the starting radius, so the array must not be empty.
        int resId = getResources().getIdentifier("poi_search_radius_option", "array", getApplicationContext().getPackageName());
        final int options[] = getResources().getIntArray(resId);
        mRadius = options[0];
        final ComboSeekBar csb = (ComboSeekBar) findViewById(R.id.seekbar);
        List<String> labels = new ArrayList<String>();
        // Values under 1000 are labelled in metres as given, e.g. 500 gets the metre suffix;
        // larger values go through mFormatter as kilometres.
        for (int i = 0; i < options.length; i++) {
            if (options[i] < 1000) {
                labels.add(options[i] + "米");
            } else {
                labels.add(mFormatter.format(options[i] / 1000F));
            }
        }

        csb.setAdapter(labels);
        csb.setSelection(0);
        csb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Picking a radius restarts the search from page 0 at the latest location. Without a
            // location, the radius is still stored but the current list and its location are kept.
            synchronized public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mRadius = options[position];
                if (null == mLocMan.getLastKnownLocation()) {
                    Utils.showShort(R.string.toast_location_failed);
                    return;
                }
                mLocation = mLocMan.getLastKnownLocation();
                mPageIndex = 0;
                mPoiListInfo.clear();
                mPoiAdapter.notifyDataSetChanged();
                hidePageLoadView();
                searchPoiNearBy(true);
            }

        });

        // An initial search runs only when a location is already known; otherwise the list stays
        // empty until a radius is picked while a location is available.
        mLocMan = LocationManager.getInstance();
        if (null == mLocMan.getLastKnownLocation()) {
            Utils.showShort(R.string.toast_location_failed);
        } else {
            mLocation = mLocMan.getLastKnownLocation();
            searchPoiNearBy(true);
        }
    }

    private void loadMorePoiResult() {
        // Swaps the footer's text for its progress row while the next page loads; the response
        // handler swaps them back.
        mMoreTextView.setVisibility(View.GONE);
        mLoadProgressBar.setVisibility(View.VISIBLE);
        searchPoiNearBy(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row sits at position mPoiListInfo.size(), e.g. 10 when there are ten results,
        // so this check ignores taps on it.
        if (position < mPoiListInfo.size()) {
            PoiInfo poi = mPoiListInfo.get(position);
            Intent intent = new Intent(this, DrivingRouteMapActivity.class);
            intent.putExtra("start_name", getString(R.string.my_location));
            intent.putExtra("start_lat", mLocation.getLatitude());
            intent.putExtra("start_lng", mLocation.getLongitude());
            intent.putExtra("end_name", poi.name);
            intent.putExtra("end_lat", poi.location.lat);
            intent.putExtra("end_lng", poi.location.lng);
            startActivity(intent);
        }
    }

    private void showPageLoadView() {
        // Adds the footer as not selectable, and only when none is attached, so repeated calls
        // keep a single footer.
        if (mResultListView.getFooterViewsCount() < 1) {
            mResultListView.addFooterView(mPageLoadView, null, false);
        }
    }

    private void hidePageLoadView() {
        // Removes the footer only if it is attached, so this can be called after any response or
        // reset.
        if (mResultListView.getFooterViewsCount() > 0) {
            mResultListView.removeFooterView(mPageLoadView);
        }
    }

    public void back(View view) {
        onBackPressed();
    }

    /**
     * 搜索周边的兴趣点
     * 
     * @param progressable 是否显示进度对话框
     */
    private void searchPoiNearBy(boolean progressable) {
        final ProgressDialog progress;
        if (progressable) {
            progress = ProgressDialog.show(this, null, getString(R.string.poi_progress_searching), false, false);
        } else {
            progress = null;
        }

        // Locale.US keeps a dot as the decimal separator in latitude and longitude whatever the
        // device locale is.
        String url = String.format(Locale.US, URL_QUERY_POI_NEARBY, mKey, mPageIndex, mLocation.getLatitude(), mLocation.getLongitude(), mRadius);
        // Captures the radius at request time so that a response arriving after a new radius is
        // picked can be recognised.
        final int radius = mRadius;
        WBHttpRestClient.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (null != progress) {
                    progress.cancel();
                }
                // The footer controls are reset before parsing, so they return to the 'more' state
                // even for unparseable, stale or error responses.
                mMoreTextView.setVisibility(View.VISIBLE);
                mLoadProgressBar.setVisibility(View.GONE);
                PoiResponse res = JsonUtil.fromJson(responseString, PoiResponse.class);
                // A page asked for before the radius changed belongs to the old list.
                if (null == res || radius != mRadius) {
                    return;
                }
                if (0 != res.status) {
                    Utils.showShort(res.message);
                    return;
                }

                // Pages accumulate. For example, with a total of 25, pages 0 and 1 leave 10 and
                // then 20 items and keep the footer, while page 2 brings 25 and removes it.
                mPoiListInfo.addAll(res.results);
                mPageIndex++;
                if (mPoiListInfo.size() < res.total) {
                    showPageLoadView();
                } else {
                    hidePageLoadView();
                }

                mPoiAdapter.notifyDataSetChanged();
                if (mPoiListInfo.size() <= 0) {
                    Utils.showShort("无查询结果");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Once a page has loaded, searches come from the footer, so a failure only resets
                // its controls; a failure on page 0 instead closes the progress dialog if one was
                // shown.
                if (mPageIndex > 0) {
                    mMoreTextView.setVisibility(View.VISIBLE);
                    mLoadProgressBar.setVisibility(View.GONE);
                } else if (null != progress) {
                    progress.cancel();
                }

                Utils.showShort(R.string.toast_get_poi_result_fail);
            }
        });
    }
}
