/*
 * Searches bus lines by name as the user types, then opens the detail screen for the row the user
 * picks. Each text change restarts a 600 ms delay on the handler, so a query runs only after
 * typing pauses. When the delay ends, the handler either clears the list for empty input or asks
 * the bus manager for the first page of matching lines, which replaces the contents of mBusLines.
 * Picking a row fetches that line's details, saves it to history, makes it the manager's selected
 * line with a cleared stop list, opens the detail screen and finishes with RESULT_OK.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvezo.bus.R;
import com.syvezo.bus.activity.adapter.BusLineAdapter;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.net.http.model.PagedResponse;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.common.views.VoiceInputButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BusLineSearchActivity extends Activity implements
        AdapterView.OnItemClickListener {
    /**
     * Only the first page of this size is ever requested; later pages are not fetched.
     */
    private static final int BUS_LINE_PAGE_SIZE = 20;
    private static final int MSG_SEARCH_BUS_LINE = 1;
    private BusManager mBusMan;
    private ProgressBar mProgress;
    private EditText mSearchEdit;
    private ListView mBusLineListView;
    private BusLineAdapter mBusLineAdapter;
    /**
     * The adapter shows this same list, so it is changed in place and the adapter is then
     * notified; it is never replaced.
     */
    private List<BusLine> mBusLines = new ArrayList<BusLine>();
    private ProgressDialog mProgressDialog;
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SEARCH_BUS_LINE:
                    // The text is read when the delayed message is delivered, not when it changed,
                    // so the query uses the input as it stands after the pause.
                    String key = mSearchEdit.getText().toString();
                    if (TextUtils.isEmpty(key)) {
                        mBusLines.clear();
                        mBusLineAdapter.notifyDataSetChanged();
                    } else {
                        mProgress.setVisibility(View.VISIBLE);
                        queryBusLine(key);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_input_layout);

        mBusMan = BusManager.getInstance();

        mProgress = (ProgressBar) findViewById(R.id.progress);

        // The shared search layout's map button has no use on this screen.
        findViewById(R.id.search_map_btn).setVisibility(View.GONE);

        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        mSearchEdit.setHint(R.string.prompt_bus_line);
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending message before posting a new one debounces the input:
                // typing a, b, c less than 600 ms apart gives one query for "abc", sent 600 ms
                // after the last key.
                mHandler.removeMessages(MSG_SEARCH_BUS_LINE);
                mHandler.sendEmptyMessageDelayed(MSG_SEARCH_BUS_LINE, 600);
            }
        });

        VoiceInputButton btnMic = (VoiceInputButton) findViewById(R.id.voice_mic_btn);
        btnMic.setEditView(mSearchEdit);
        btnMic.setVisibility(View.VISIBLE);

        mBusLineListView = (ListView) findViewById(R.id.result_list);
        mBusLineAdapter = new BusLineAdapter(this, mBusLines);
        mBusLineListView.setAdapter(mBusLineAdapter);
        mBusLineListView.setOnItemClickListener(this);
    }

    /**
     * 返回
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * 选择查询得到的公交路线
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position indexes mBusLines, the list the adapter displays, so the row and the item
        // match.
        final BusLine line = mBusLines.get(position);
        // The dialog cannot be cancelled, which blocks further taps until the detail request
        // succeeds or fails.
        mProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.bus_progress_loading), false, false);
        // Only the id of the search row is used; the callback receives the full line, which is
        // then used in place of the search summary.
        mBusMan.getCachedBusLineDetail(line.getId(), new AsyncCallbackHandler() {

            @Override
            public void onSuccess(int requestCode, Object data) {
                mProgressDialog.dismiss();

                BusLine line = (BusLine) data;
                mBusMan.saveBusLineToHistory(line);
                mBusMan.setSelectedLine(line);
                // Clears the stops of interest so that the new line does not carry boarding or
                // alighting stops over from a previously selected line.
                mBusMan.clearSoiList();
                startActivity(new Intent(BusLineSearchActivity.this,
                        BusLineDetailActivity.class));
                // Sets the result and finishes, so the caller learns that a line was chosen and
                // this screen leaves the back stack.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int code, String message) {
                Utils.showShort(message);
                mProgressDialog.dismiss();
            }
        });
    }

    private void queryBusLine(String lineName) {
        try {
            mBusMan.querySimpleBusLine(lineName, 0, BUS_LINE_PAGE_SIZE,
                    new AsyncCallbackHandler() {

                        @Override
                        public void onSuccess(int requestCode, Object data) {
                            mProgress.setVisibility(View.GONE);
                            // The list is cleared before adding, so each response replaces the
                            // earlier results instead of appending to them.
                            mBusLines.clear();
                            PagedResponse<BusLine> response = (PagedResponse<BusLine>) data;
                            mBusLines.addAll(response.getResult());
                            mBusLineAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Utils.showShort(message);
                            mProgress.setVisibility(View.GONE);
                        }
                    });
        } catch (UnsupportedEncodingException e) {
        }
    }

}
