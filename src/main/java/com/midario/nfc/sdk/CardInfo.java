/*
 * Holds the details of one card: number, bank name, numeric type, electronic-cash balance and its
 * limit, and account balance. Each value is read and written only through its getter and setter.
 * Setters store the value as given, with no checks, so null, negative or zero values pass through
 * unchanged.
 */
package com.midario.nfc.sdk;

public class CardInfo {

	/** 卡号 **/
	private String CardNumber;

	/** 银行名称 **/
	private String BankName;

	/** 卡类型 **/
	private int CardType;

	/** 电子现金余额 **/
	private double EcashBalance;

	/** 电子现金余额上限 **/
	private double EcashBalanceLimit;

	/** 卡余额 **/
	private double CardBalance;

	public String getCardNumber() {
		return CardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.CardNumber = cardNumber;
	}

	public String getBankName() {
		return BankName;
	}

	public void setBankName(String bankName) {
		BankName = bankName;
	}

	public int getCardType() {
		return CardType;
	}

	/**
	 * No default beyond the int field's zero, which callers may also store explicitly to clear the
	 * type.
	 */
	public void setCardType(int cardType) {
		CardType = cardType;
	}

	public double getEcashBalance() {
		return EcashBalance;
	}

	public void setEcashBalance(double ecashBalance) {
		EcashBalance = ecashBalance;
	}

	public double getEcashBalanceLimit() {
		return EcashBalanceLimit;
	}

	public void setEcashBalanceLimit(double ecashBalanceLimit) {
		EcashBalanceLimit = ecashBalanceLimit;
	}

	public double getCardBalance() {
		return CardBalance;
	}

	/**
	 * The account balance is kept apart from the two electronic-cash figures, and is set
	 * independently of them.
	 */
	public void setCardBalance(double cardBalance) {
		CardBalance = cardBalance;
	}

}
