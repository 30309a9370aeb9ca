/*
 * Wraps a single wheel in a titled popup with confirm and cancel buttons. Callers fill the wheel
 * either from a plain array through setWheelItems or with their own adapter, may set the starting
 * index and visible row count, and can attach any object as a tag. On confirm the listener
 * receives the wheel's current index, which maps back into whatever items the caller supplied;
 * every click then dismisses the popup.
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

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A simple alert dialog with single wheel view.
 */
public class WheelSettingDialog extends PopupWindow implements View.OnClickListener {
    private TextView mTitleView;
    private WheelView mWheelView;

    private OnConfirmListener mOnConfirmListener;
    private OnCancelListener mOnCancelListener;

    /**
     * Needed later by setWheelItems to build the array adapter.
     */
    private Context mContext;

    public interface OnConfirmListener {
        public void OnConfirm(WheelSettingDialog dlg, int index);
    }

    public interface OnCancelListener {
        public void onCancel(WheelSettingDialog dlg);
    }

    public WheelSettingDialog(Context context) {
        this(context, null);
    }

    public WheelSettingDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Initialize view
        View content = LayoutInflater.from(context).inflate(R.layout.wheel_setting, null);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.animation_push_bottom);
        setFocusable(true);
        setOutsideTouchable(true);

        mTitleView = (TextView) content.findViewById(R.id.title);

        Button btn = (Button) content.findViewById(R.id.confirm_btn);
        btn.setOnClickListener(this);
        btn = (Button) content.findViewById(R.id.cancel_btn);
        btn.setOnClickListener(this);

        mWheelView = (WheelView) content.findViewById(R.id.wheel);
        // Default row count; setWheelVisibleItems can change it afterwards.
        mWheelView.setVisibleItems(5);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setWheelVisibleItems(int items) {
        mWheelView.setVisibleItems(items);
    }

    /**
     * Should be called after the items or adapter are set, so the index refers to the list the
     * wheel actually shows.
     */
    public void setWheelCurrentItem(int currentIndex) {
        mWheelView.setCurrentItem(currentIndex);
    }

    /**
     * Replaces any adapter set earlier; labels use the fixed text size 18.
     */
    public void setWheelItems(CharSequence[] items) {
        ArrayWheelAdapter<CharSequence> adapter = new ArrayWheelAdapter<>(mContext, items);
        adapter.setTextSize(18);
        mWheelView.setViewAdapter(adapter);
    }

    public WheelViewAdapter getWheelAdapter() {
        return mWheelView.getViewAdapter();
    }

    public void setWheelAdapter(WheelViewAdapter adapter) {
        mWheelView.setViewAdapter(adapter);
    }

    /**
     * Not an override; it only gives callers a way to tell several dialogs apart inside shared
     * listeners.
     */
    public Object getTag() {
        return mTag;
    }

    public void setTag(Object mTag) {
        this.mTag = mTag;
    }

    /**
     * Save the anything with the dialog
     */
    private Object mTag;

    public void setOnConfirmListener(OnConfirmListener l) {
        mOnConfirmListener = l;
    }

    public void setOnCancelListener(OnCancelListener l) {
        mOnCancelListener = l;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm_btn) {
            if (mOnConfirmListener != null) {
                // Passes only the index, so the listener must keep its own copy of the items to
                // map it back to a value.
                mOnConfirmListener.OnConfirm(this, mWheelView.getCurrentItem());
            }
        } else if (id == R.id.cancel_btn) {
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel(this);
            }
        }
        // Runs for confirm, cancel and any other click alike.
        dismiss();
    }
}
