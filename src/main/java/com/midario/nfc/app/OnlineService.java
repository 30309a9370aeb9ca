package com.midario.nfc.app;

import com.midario.nfc.BelTLV;

import java.util.Map;

/**
 * <p>
 * Title: OnlineService.java
 * </p>
 * <p>
 * Description: 交易类型标准接口
 * </p>
 * 
 */
public interface OnlineService {
	/**
	 * 向后台发送请求并获得后台返回
	 * @param tradeType
	 * @param nfcTag
	 * @param data
	 * @param args 多个传入的话第0个为ip,1为port
	 * @return
	 * @throws Exception
	 */
	OnlineTradeResponse trade(byte tradeType, Map<String,BelTLV> nfcTag, String data,Object...args) throws Exception;
}
