/*
 * Base activity that ties the lifecycle to NFCAdapter and turns network results into user-facing
 * error text. callbackNetResponse stores the action, response and compiled flag in instance
 * fields, then posts an empty message to HPHandler. HPHandler reads those fields back and calls
 * netResponse on its own thread. Because the values travel through shared fields rather than the
 * message, the handler always sees the most recently stored response. Subclasses override runDoTag
 * to act on scanned tags.
 */
package com.midario.framework;

import android.annotation.SuppressLint;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.midario.nfc.common.Constants;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import se.krka.kahlua.vm.LuaTable;

@SuppressLint("NewApi")
public class BaseActivity extends FragmentActivity implements NetEngineListener{
	private String hAction;
	private Hashtable<String, Object> hResp;
	public boolean isDataCompiled;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so
	 * netResponse runs there.
	 */
	private Handler hNetResponse = new HPHandler(this);
	
	public static class HPHandler extends Handler {
	    /**
	     * The weak reference lets a finished activity be collected while a message is still
	     * queued; in that case handleMessage does nothing.
	     */
	    private final WeakReference<BaseActivity> mBaseActivity;

	    public HPHandler(BaseActivity activity) {
	        mBaseActivity = new WeakReference<BaseActivity>(activity);
	    }

	    public BaseActivity getActivity() {
	      return mBaseActivity.get();
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	BaseActivity activity = getActivity();
	        if (activity != null) {
	            activity.netResponse(activity.hAction, activity.hResp);
	        }
	    }
	}
	
	/**handle NFC**/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.NFCAdapter=NFCAdapter.from(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		NFCAdapter.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		NFCAdapter.onResume(this,getNFCCallback());
	}
	private NFCCallback getNFCCallback(){
		NFCCallback cb;
		// A reader callback is supplied only when NFCAdapter is not in old-NFC mode; otherwise
		// null is passed to onResume.
		if(!NFCAdapter.getIsOldNfc()){
			cb= new NFCCallback();
		}else{
			cb=null;
		}
		return cb;
	}
	private class NFCCallback implements NfcAdapter.ReaderCallback{
		@Override
		public void onTagDiscovered(Tag tag) {
			runDoTag(tag);
		}
	}
	
	public void runDoTag(Tag tag){
		
	}
	
	public void callbackNetResponse(String action, Hashtable<String, Object> resp, boolean isCompiled) {
		hAction = action;
		hResp = resp;
		isDataCompiled = isCompiled;
		// The message carries no payload; handleMessage reads hAction and hResp set just above.
		hNetResponse.sendMessage(Message.obtain());
	}

	private String dealWebError(String errMsg) {
		// Any message containing "M021" maps to one fixed failure text; everything else, including
		// null or empty, becomes the generic network-connection message.
		if (!TextUtils.isEmpty(errMsg) && errMsg.indexOf("M021") != -1) {
			errMsg = "账账通开通失败";
		} else {
			errMsg = "网络联接异常";
		}
		return errMsg;
	}
	@Override
	public boolean netResponse(String action, Hashtable<String, Object> resp) {
		// resp must hold an Integer under respCode, or unboxing throws.
		int respCode = (Integer)resp.get("respCode");
		String respErrMsg = (String)resp.get("respErrMsg");
		// A negative code is a transport failure, so respErrMsg is replaced and true tells the
		// caller an error was set.
		if (respCode < 0) {
			respErrMsg = this.dealWebError(respErrMsg);
			resp.put("respErrMsg", respErrMsg);
			return true;
		}
		else {
			byte[] respData = (byte[])resp.get("respData");
			
			if (respData == null) {
				resp.put("respErrMsg", "抱歉，后台没有返回数据，请检查客户端的地址是否有误。");
				return true;
			} else {
				LuaTable luaTable = LuaTableUtil.stringToLuaTable(respData, this.isDataCompiled);
				if (luaTable == null) {
					// This text holds no "M021", so dealWebError always turns it into the generic
					// network message.
					respErrMsg = this.dealWebError("返回数据有误，请检查后台。");
					resp.put("respErrMsg", respErrMsg);
					return true;
				}
				else {
					// A non-empty errMessage in the parsed table is treated as a server-side
					// error; false is returned only when parsing succeeds without one.
					String errMessage = (String)luaTable.rawget("errMessage");
					if (!TextUtils.isEmpty(errMessage)) {
						respErrMsg = this.dealWebError(errMessage);
						resp.put("respErrMsg", respErrMsg);
						return true;
					}
				}
			}
		}
		return false;
	}

}
