/*
 * Shows the card that the activity last read as a masked number and a balance, and turns the typed
 * top-up amount into the activity's shared amount before moving to the password step. The activity
 * calls updateCardInfo after a successful tag read. onResume sets the activity back to
 * balance-reading mode so that a tapped card is read. The button click checks that a card has been
 * read, stores the amount in cents in a static field of BusRechargeActivity and asks the activity
 * to switch fragments.
 */
package com.syvezo.busrecharge;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.midario.nfc.sdk.CardInfo;
import com.syvezo.common.utils.Utils;
import com.syvezo.xiangtan.R;

public class BusCardInfoFragment extends Fragment implements
		View.OnClickListener {

	TextView cardNumberView;
	TextView balanceView;
	EditText moneyView;
	View contentView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The view is inflated and wired only once and then reused; if it is still attached to an
		// earlier parent it is detached first, because a view can have only one parent.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.bus_card_info_fragment,
					null);
			cardNumberView = (TextView) contentView
					.findViewById(R.id.card_number);
			balanceView = (TextView) contentView
					.findViewById(R.id.remaining_balance);
			moneyView = (EditText) contentView.findViewById(R.id.recharge_money);
			contentView.findViewById(R.id.recharge_button).setOnClickListener(
                    this);
		}
		if (contentView.getParent() != null) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		return contentView;
	}

	public void updateCardInfo(CardInfo cardInfo) {
		String cardNumber = cardInfo.getCardNumber();
		// Keeps only the last four characters, so a card number shorter than four characters makes
		// substring throw.
		String maskedNumber = "*** **** **** "
				+ cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
		cardNumberView.setText(maskedNumber);
		balanceView.setText(cardInfo.getEcashBalance() + "");
	}

	@Override
	public void onClick(View view) {
        Utils.hideKeyboard(view);
        // No card has been read since the activity started, so the user is asked to tap a card.
        if (BusRechargeActivity.mCardInfo == null) {
            Utils.showLong("请靠卡......");
        } else {
            try {
                // The amount is read as yuan and stored as rounded cents, for example "12.5" gives
                // 1250. Empty or non-numeric text throws NumberFormatException, which shows a
                // prompt and keeps the screen.
                BusRechargeActivity.mMoney = (int) Math.round(Double.parseDouble(moneyView.getText().toString()) * 100);
            } catch (NumberFormatException e) {
                Utils.showLong("请输入充值金额");
                return;
            }
            BusRechargeActivity activity = (BusRechargeActivity) getActivity();
            activity.switchPayPasswordFragment();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		BusRechargeActivity.currentType = BusRechargeActivity.TYPE_READ_CARD_BALANCE;
	}

}
