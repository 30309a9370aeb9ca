/*
 * Shows the end of a taxi call: the plate from the launching Intent becomes the title, and result
 * codes 3 to 6 each set a fixed status message.
 */
package com.syvezo.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvezo.taxi.R;

public class TaxiResultActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_result);

        TextView tvTitle = (TextView) findViewById(R.id.taxi_result_title);
        String plate = getIntent().getStringExtra("plate");
        tvTitle.setText(plate);

        int result = getIntent().getIntExtra("result", 0);
        TextView tvResult = (TextView) findViewById(R.id.call_taxi_result);
        // Codes outside 3 to 6 leave the layout's own text in place. This includes the 0 used when
        // the result extra is absent.
        switch (result) {
        case 3:
            tvResult.setText("司机取消，请重新叫车");
            break;
        case 4:
            tvResult.setText("到达目的地，电召完成!");
            break;
        case 5:
            tvResult.setText("坐席取消!");
            break;
        case 6:
            tvResult.setText("电召失败!");
            break;
        default:
            break;
        }
    }

    public void back(View v)
    {
        onBackPressed();
    }
}
