/*
 * Builds the pad entirely in code, without a layout: a centered row of circles on top and a 3x4
 * grid of equally wide buttons. The text of each button is also the value that onClick reads.
 */
package com.syvezo.busrecharge.numbercodeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 支付密码键盘：上面一行显示已输入的位数(●)，下面是数字键和删除键；输满6位时回调onResult并清空，以便重新输入。
 */
public class NumberCodeView extends LinearLayout implements View.OnClickListener {

	private static final int LENGTH = 6;
	private static final String DELETE = "删除";

	public interface OnInputNumberCodeCallback {
		void onResult(String code);
	}

	private final StringBuilder code = new StringBuilder();
	private final TextView codeView;
	private OnInputNumberCodeCallback callback;

	public NumberCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		codeView = new TextView(context);
		codeView.setGravity(Gravity.CENTER);
		codeView.setTextSize(28);
		addView(codeView);
		// Key 9 is blank and disabled, which keeps 0 in the middle of the bottom row, next to
		// delete.
		String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE };
		for (int row = 0; row < 4; row++) {
			LinearLayout line = new LinearLayout(context);
			for (int col = 0; col < 3; col++) {
				Button key = new Button(context);
				key.setText(keys[row * 3 + col]);
				key.setOnClickListener(this);
				key.setEnabled(keys[row * 3 + col].length() > 0);
				line.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(line);
		}
		show();
	}

	public void setNumberCodeCallback(OnInputNumberCodeCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		// The button text is the key value, so the delete label must match DELETE exactly.
		String key = ((Button) v).getText().toString();
		if (DELETE.equals(key)) {
			if (code.length() > 0) {
				code.deleteCharAt(code.length() - 1);
			}
		} else if (code.length() < LENGTH) {
			code.append(key);
		}
		if (code.length() == LENGTH) {
			String result = code.toString();
			// The buffer is emptied before the callback, so the pad is already blank when the
			// callback runs; for example, pressing 7 after 12345 hands over "123457" and the mask
			// returns to six empty circles.
			code.setLength(0);
			if (callback != null) {
				callback.onResult(result);
			}
		}
		show();
	}

	private void show() {
		StringBuilder mask = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			// Filled circles stand for typed digits and empty ones for the rest, so two digits
			// show ●●○○○○.
			mask.append(i < code.length() ? '●' : '○');
		}
		codeView.setText(mask);
	}
}
