/*
 * Carries the back end's answer to an online trade back to PBOC.trade. trade reads only the
 * success flag and icDatas, then passes the whole object on to TradeResultNotify. It is a plain
 * mutable holder with no checks, so its fields stay null or false until a setter fills them.
 */
package com.midario.nfc.app;

import com.midario.nfc.BelTLV;

import java.util.Map;

/**
 * 联机交易的结果：成功与否、错误信息，以及后台返回的交易要素和发卡行数据(icDatas：91、8A、71/72等)
 */
public class OnlineTradeResponse {

	/**
	 * When false, PBOC.trade skips completing the card transaction and only notifies.
	 */
	private boolean onlineSucc;
	private String onlineErrMessage;
	private String responseCode;
	private String transactionType;
	private String orderTime;
	private String merchantId;
	private String merchantName;
	private String terminalId;
	private String orderId;
	private String settleDate;
	private String orderAmount;
	private String accountNumber1;
	private String transSerialNumber;
	private String accountBalance;
	private String fee;
	/**
	 * Issuer data keyed by upper-case tag hex. PBOC.complete runs the 71 script before the second
	 * GENERATE AC and the 72 script after it. Every entry here overrides the read-card tag of the
	 * same name when the card's 8D list is filled, e.g. 8A, the authorisation response code. Null
	 * means no card write, which a top-up reports through TradeResultNotify.load.
	 */
	private Map<String, BelTLV> icDatas;

	public boolean isOnlineSucc() {
		return onlineSucc;
	}

	public void setOnlineSucc(boolean onlineSucc) {
		this.onlineSucc = onlineSucc;
	}

	public String getOnlineErrMessage() {
		return onlineErrMessage;
	}

	public void setOnlineErrMessage(String onlineErrMessage) {
		this.onlineErrMessage = onlineErrMessage;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setSettleDate(String settleDate) {
		this.settleDate = settleDate;
	}

	public void setOrderAmount(String orderAmount) {
		this.orderAmount = orderAmount;
	}

	public void setAccountNumber1(String accountNumber1) {
		this.accountNumber1 = accountNumber1;
	}

	public void setTransSerialNumber(String transSerialNumber) {
		this.transSerialNumber = transSerialNumber;
	}

	public String getAccountBalance() {
		return accountBalance;
	}

	public void setAccountBalance(String accountBalance) {
		this.accountBalance = accountBalance;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public Map<String, BelTLV> getIcDatas() {
		return icDatas;
	}

	public void setIcDatas(Map<String, BelTLV> icDatas) {
		this.icDatas = icDatas;
	}
}
