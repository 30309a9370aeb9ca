/*
 * Collects the payment password and shows the recharge result, tracking progress in step (0
 * entering, 1 waiting for the card, 2 finished). onResult stores the password in the activity's
 * static field and sets online-transfer mode, so the next card tap makes the debit. The activity's
 * handler calls onRechargeFinish with the result text. onBackPressed cancels a wait and returns to
 * password entry.
 */
package com.syvezo.busrecharge;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvezo.busrecharge.numbercodeview.NumberCodeView;
import com.syvezo.xiangtan.R;

public class BusPayPasswordFragment extends Fragment implements
		NumberCodeView.OnInputNumberCodeCallback {
	 NumberCodeView numberCodeView;
	 TextView resultText;
	 LinearLayout cardTransLayout;
	 LinearLayout resultLayout;

	// 0:输入密码，1:充值中，2：充值完成
	int step = 0;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bus_pay_password_fragment, null);
		numberCodeView = (NumberCodeView) view
				.findViewById(R.id.number_code_view);
		numberCodeView.setNumberCodeCallback(this);
		cardTransLayout = (LinearLayout) view
				.findViewById(R.id.card_transfer_layout);
		resultLayout = (LinearLayout) view
				.findViewById(R.id.recharge_result_layout);
		resultText = (TextView) view.findViewById(R.id.recharge_result);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		BusRechargeActivity.currentType = BusRechargeActivity.TYPE_IDLE;
		// Each time the fragment is attached to a new activity it starts at password entry with
		// the activity idle, so a tapped card does nothing until a password is given.
		step = 0;
	}

	@Override
	public void onResult(String password) {
		step = 1;
		BusRechargeActivity.mPasswd = password;
		BusRechargeActivity.currentType = BusRechargeActivity.TYPE_ONLINE_TRANSFER_BALANCE;
		numberCodeView.setVisibility(View.GONE);
	}

	public void onRechargeFinish(String result) {
		// A result that arrives while not waiting, at step 0 or 2, is ignored and changes nothing
		// on screen.
		if (step == 1) {
			step = 2;
			BusRechargeActivity.currentType = BusRechargeActivity.TYPE_IDLE;
			resultText.setText(result);
			cardTransLayout.setVisibility(View.GONE);
		}
	}

	public boolean onBackPressed() {
		if (step == 1) {
			step = 0;
			BusRechargeActivity.currentType = BusRechargeActivity.TYPE_IDLE;
			numberCodeView.setVisibility(View.VISIBLE);
			// Returning true tells BusRechargeActivity.back that the press was consumed, so the
			// activity does not go back.
			return true;
		}
		return false;
	}
}
