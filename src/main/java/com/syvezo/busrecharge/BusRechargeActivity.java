/*
 * Drives an NFC bus card top-up through the static currentType, which the fragments set and which
 * decides what runDoTag does with a tapped card. In read mode the card info goes into mCardInfo;
 * in transfer mode CardBankDebit runs with the stored password and amount. Results from runDoTag
 * and from the notify callback go to mHandler as messages. The handler sends them to the card
 * fragment, the pay fragment or a toast by message code. Static fields carry the shared state
 * between the activity and both fragments.
 */
package com.syvezo.busrecharge;

import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.baidu.location.BDLocation;
import com.midario.nfc.app.OnlineTradeResponse;
import com.midario.nfc.sdk.CardInfo;
import com.midario.nfcatm.NFCActivity;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;
import com.syvezo.xiangtan.R;

public class BusRechargeActivity extends NFCActivity {

	/**
	 * These mode values also serve as Handler message codes; code 500, used for plain text, falls
	 * to the handler's default branch.
	 */
	public static final int TYPE_IDLE = -1;
	public static final int TYPE_READ_CARD_BALANCE = 0;
	public static final int TYPE_ONLINE_TRANSFER_BALANCE = 7;

	BusCardInfoFragment mCardFragment;
	BusPayPasswordFragment mPayFragment;
	static String mPasswd;
	static int currentType = TYPE_READ_CARD_BALANCE;
	static int mMoney;
	static CardInfo mCardInfo;

	LocationManager mLocMan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_recharge);
		init();
	}

	/**
	 * A Handler made without a looper uses the looper of the thread that builds the activity, so
	 * fragment views are updated in handleMessage and not inside runDoTag or notify.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TYPE_READ_CARD_BALANCE:
				mCardFragment.updateCardInfo(mCardInfo);
				break;
			case TYPE_ONLINE_TRANSFER_BALANCE:
				mPayFragment.onRechargeFinish((String) msg.obj);
				break;
			default:
				// The default branch handles code 500 and any other code, showing obj as a toast
				// only when it is present.
				if (msg.obj != null)
					Utils.showLong((String) msg.obj);
				break;
			}
		}
	};

	private void init() {
		// Cleared so the card fragment's button asks for a card until a new read succeeds.
		mCardInfo = null;
		mLocMan = LocationManager.getInstance();
		BDLocation loc = mLocMan.getLastKnownLocation();
		if (loc != null) {
			setAddress(loc.getAddrStr());
		}
		mCardFragment = new BusCardInfoFragment();
		mPayFragment = new BusPayPasswordFragment();
		// The first fragment is not put on the back stack, so pressing back from it leaves the
		// activity.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, mCardFragment, "tag").commit();
	}

	public void switchPayPasswordFragment() {
		switchFragment(mPayFragment, true);
	}

	/**
	 * The four animations cover enter, exit, pop-enter and pop-exit; with backstack true, back
	 * returns to the previous fragment.
	 */
	private void switchFragment(Fragment fragment, boolean backstack) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction
				.setCustomAnimations(com.syvezo.bus.R.anim.push_right_in, com.syvezo.bus.R.anim.push_left_out,
						com.syvezo.bus.R.anim.push_left_in, com.syvezo.bus.R.anim.push_right_out);
		transaction.replace(R.id.container, fragment, "tag");
		if (backstack)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void runDoTag(Tag tag) {
		super.runDoTag(tag);
		// With no transfer object for this tag, nothing is read or debited.
		if(getTransfer() == null)
			return;
		CardInfo card;
		Message msg = new Message();
		msg.what = currentType;
		switch (currentType) {
		case TYPE_READ_CARD_BALANCE:
			card = getCardInfo(getTransfer());
			if (card != null) {
				mCardInfo = card;
				// mCardInfo is set before the message is sent, so the handler shows the new card.
				mHandler.sendEmptyMessage(currentType);
			}
			break;
		case TYPE_ONLINE_TRANSFER_BALANCE:
			// A non-null result from CardBankDebit is sent as code 500 and shown as a toast; a
			// null result sends no message here.
			msg.obj = CardBankDebit(getTransfer(), mPasswd, mMoney);
			if (msg.obj != null) {
				msg.what = 500;
				mHandler.sendMessage(msg);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void notify(OnlineTradeResponse resp) {
		super.notify(resp);
		String type = resp.getTransactionType();
		String error;
		Message msg = new Message();
		// On failure, a missing message becomes a network-error text. For Load.APReq, a message
		// containing "[51]" becomes an insufficient main-account balance text. Every failure is
		// shown as a toast through code 500.
		if (!resp.isOnlineSucc()) {
			error = resp.getOnlineErrMessage();
			if (error == null) {
				error = "网络异常";
			} else {
				if (type.compareTo("Load.APReq") == 0) {
					if (error != null && error.indexOf("[51]") > -1) {
						error = "主账户余额不足,圈存失败";
					}
				}
			}
			msg.what = 500;
			msg.obj = error;
			mHandler.sendMessage(msg);

		} else if (type.compareTo("Load.APReq") == 0) {
			msg.what = TYPE_ONLINE_TRANSFER_BALANCE;
			if (getWrote()) {
				msg.obj = "圈存成功";
			} else {
				msg.obj = "扣款成功,写卡失败";
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The layout's back button cancels a wait when the pay fragment is showing and waiting for a
	 * card. In any other case it performs a normal back.
	 */
	public void back(View v) {
		if (getSupportFragmentManager().findFragmentByTag("tag") != mPayFragment
				|| !mPayFragment.onBackPressed()) {
			onBackPressed();
		}
	}
}
