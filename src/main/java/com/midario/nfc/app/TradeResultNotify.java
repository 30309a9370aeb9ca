package com.midario.nfc.app;

/**
 * <p>
 * Title: TradeResultNotify.java
 * </p>
 * <p>
 * Description:界面切换广播通信
 * </p>
 * 
 */
public interface TradeResultNotify {
	/**
	 * 界面切换前的数据准备，手机后台交易处理
	 * @param resp
	 */
	void load(OnlineTradeResponse resp);
	/**
	 * 界面切换的自动广播
	 * @param resp
	 */
	void notify(OnlineTradeResponse resp);
}
