/*
 * Shows a two-wheel province and city picker in a popup: the province wheel is filled once from
 * the CityManager singleton, and the city wheel is rebuilt from that manager whenever the chosen
 * province settles. The change and scroll listeners share the scrolling flag, so a drag reloads
 * cities only once, at its end. Confirm reads both wheels' current positions and passes the names
 * to the selection listener; confirm, cancel or any other click then dismisses the popup. Callers
 * should call setCurrentCity only after construction, because it depends on the city list the
 * constructor loads.
 */
package com.syvezo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.syvezo.common.R;
import com.syvezo.common.utils.CityManager;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CitySelectDialog extends PopupWindow implements View.OnClickListener {
    /**
     * Kept for building wheel adapters each time the city list is replaced.
     */
    private Context mCtx;

    private CityManager mCityMan;

    private WheelView mProvinceView;
    private WheelView mCityView;

    private ArrayList<String> mProvinces;
    /**
     * Always the city list for the province most recently passed to updateCities; the city wheel's
     * indices point into this list.
     */
    private ArrayList<String> mCities;

    private OnCitySelectedListener onCitySelectedListener;

    private OnCancelListener onCancelListener;

    public interface OnCitySelectedListener {
        public void onCitySelected(String province, String city);
    }

    public interface OnCancelListener {
        public void OnCancel(CitySelectDialog dlg);
    }

    public CitySelectDialog(Context context) {
        this(context, null);
    }

    public CitySelectDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCtx = context;
        mCityMan = CityManager.getInstance();

        // Initialize view
        View content = LayoutInflater.from(mCtx).inflate(
                R.layout.city_select_view, null);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.animation_push_bottom);
        setFocusable(true);
        setOutsideTouchable(true);

        // The constructor later reads index 0 of this list, so at least one province must exist or
        // construction throws.
        mProvinces = mCityMan.getAllProvinces();

        // Setup view
        mProvinceView = (WheelView) content.findViewById(R.id.province);
        mProvinceView.setVisibleItems(7);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(mCtx,
                mProvinces.toArray(new String[0]));
        adapter.setTextSize(18);
        mProvinceView.setViewAdapter(adapter);

        mCityView = (WheelView) content.findViewById(R.id.city);
        mCityView.setVisibleItems(7);

        mProvinceView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // While a drag is in progress, each item passed would otherwise rebuild the city
                // adapter; those intermediate changes are skipped, and onScrollingFinished loads
                // cities for the final position instead.
                if (!scrolling) {
                    updateCities(mProvinces.get(newValue));
                }
            }
        });
        mProvinceView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                // Reads the wheel's settled position rather than any value from the last change
                // event, since change events during the drag were ignored.
                String province = mProvinces.get(mProvinceView.getCurrentItem());
                updateCities(province);
            }
        });
        mProvinceView.setCurrentItem(0);

        // Loads the first province's cities up front, so mCities is never null when setCurrentCity
        // or a confirm click reads it.
        updateCities(mProvinces.get(0));

        Button btn = (Button) content.findViewById(R.id.confirm_btn);
        btn.setOnClickListener(this);
        btn = (Button) content.findViewById(R.id.cancel_btn);
        btn.setOnClickListener(this);
    }

    /**
     * Shared by both anonymous listeners above; true only between scroll start and scroll finish
     * on the province wheel.
     */
    private boolean scrolling = false;

    /**
     * Either name may be missing from its list; a missing one leaves that wheel where it was.
     */
    public void setCurrentCity(String province, String city) {
        int index = mProvinces.indexOf(province);
        if (index > -1) {
            mProvinceView.setCurrentItem(index);
        }

        // The city is looked up in whatever mCities holds once the province has been set, so the
        // province step has to come first.
        index = mCities.indexOf(city);
        if (index > -1) {
            mCityView.setCurrentItem(index);
        }
    }

    /**
     * Swaps in a fresh adapter and always resets the city wheel to the first city, so an index
     * left over from another province can never point past the end of the new list.
     */
    private void updateCities(String province) {
        mCities = mCityMan.getCitiesInProvince(province);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
                mCtx, mCities.toArray(new String[0]));
        adapter.setTextSize(18);
        mCityView.setViewAdapter(adapter);
        mCityView.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_btn) {
            String province = mProvinces.get(mProvinceView.getCurrentItem());
            // Both indices come from the wheels at click time; the city index is valid because
            // updateCities reset it for the current mCities.
            String city = mCities.get(mCityView.getCurrentItem());
            if (onCitySelectedListener != null) {
                onCitySelectedListener.onCitySelected(province, city);
            }
        } else if (v.getId() == R.id.cancel_btn) {
            if (onCancelListener != null) {
                onCancelListener.OnCancel(this);
            }
        }
        // Runs after either branch, so the popup closes even with no listener registered.
        dismiss();
    }

    public void setOnCitySelectedListener(OnCitySelectedListener l) {
        onCitySelectedListener = l;
    }

    public void setOnCancelListener(OnCancelListener l) {
        onCancelListener = l;
    }
}
