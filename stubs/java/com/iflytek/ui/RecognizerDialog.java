// Stand-in for the iFlytek MSC SDK's RecognizerDialog (not the real SDK; the speech service is not
// rebuilt): a plain dialog reading "请说话" that keeps its parameters, engine and listener. It has no
// recogniser, so it delivers no result by itself.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class RecognizerDialog extends Dialog {
	private String mInitParams;
	private String mEngine;
	private String mEngineParams;
	private String mGrammar;
	private RecognizerDialogListener mListener;

	public RecognizerDialog(Context context, String initParams) {
		super(context);
		mInitParams = initParams;
		TextView text = new TextView(context);
		text.setText("请说话");
		text.setGravity(Gravity.CENTER);
		text.setPadding(48, 48, 48, 48);
		setContentView(text);
		setCanceledOnTouchOutside(true);
	}

	public void setEngine(String engine, String params, String grammar) {
		mEngine = engine;
		mEngineParams = params;
		mGrammar = grammar;
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}
}
