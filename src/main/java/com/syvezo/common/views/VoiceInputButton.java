/*
 * Makes an image button that opens an iFlytek speech recognition dialog when clicked and appends
 * the recognized text to a linked edit field. The dialog is built once in the constructor and
 * reused for every click, and its listener writes into whatever field setEditView last supplied.
 */
package com.syvezo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;

public class VoiceInputButton extends ImageButton {
    private EditText mEditView;

    public VoiceInputButton(Context context) {
        this(context, null);
    }

    public VoiceInputButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The same dialog instance is shown on each click; the string passed here holds the
        // recognizer's configuration.
        final RecognizerDialog isrDialog = new RecognizerDialog(context, "appid=YOUR_APP_ID");
        // Selects the recognizer's place-name engine.
        isrDialog.setEngine("poi", null, null);
        isrDialog.setListener(recognizeListener);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isrDialog.show();
            }
        });
    }

    /**
     * Until this is called, recognized text is dropped.
     */
    public void setEditView(EditText edit) {
        mEditView = edit;
    }

    RecognizerDialogListener recognizeListener = new RecognizerDialogListener() {
        @Override
        public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
            if (mEditView != null) {
                for (int i = 0; i < results.size(); ++i) {
                    mEditView.append(results.get(i).text);
                }
            }
        }

        @Override
        public void onEnd(SpeechError error) {

        }
    };
}
