/*
 * Immutable log entry; PBOC fills it with the hex of the card's date and type fields and an amount
 * string, or null when the log has no amount.
 */
package com.midario.nfc;

/**
 * 卡片交易日志中的一条记录
 */
public class Record {

	private final String date;

	private final String type;

	private final String tranMoney;

	public Record(String date, String type, String tranMoney) {
		this.date = date;
		this.type = type;
		this.tranMoney = tranMoney;
	}

	/** 交易日期yyMMdd */
	public String getDate() {
		return date;
	}

	/** 交易类型(9C)，两位十六进制 */
	public String getType() {
		return type;
	}

	/** 交易金额(元) */
	public String getTranMoney() {
		return tranMoney;
	}
}
