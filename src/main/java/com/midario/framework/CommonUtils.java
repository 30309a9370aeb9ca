/*
 * Static helpers for location checks, money and unit formatting, masking card numbers, passwords,
 * names and phones, Luhn card validation and thumbnail decoding.
 */
package com.midario.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.text.TextUtils;

import com.midario.nfc.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CommonUtils {
	
	public static final boolean isLocationServiceOpen(Context context) {
		LocationManager locationManager = null;
		boolean gps = false;
		boolean network = false;

		// locationManager is always null at this point, so the service is fetched on every call.
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Either provider being enabled is enough to report location as on.
		if (gps || network) {
			return true;
		}

		return false;
	}
	/*****
	 * 保留两位小数,显示为 xxx.xx
	 ******/
	public static String formatMoneyDouble(double money){
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(money);
	}
	/*****
	 * 传入参数转化为无小数点的金额，用于打印接口
	 **/
	public static String formatMoneyString(double money){
		// Gives the amount in hundredths, e.g. 12.5 becomes "12.50" and then "1250".
		return formatMoneyDouble(money).replace(".", "");
	}
	/*****
	 * 字符串输入,显示为 xxx.xx
	 ******/
	public static String formatMoneyDouble(String money){
		if(TextUtils.isEmpty(money))
			money="0";
		// The string is parsed as an integer count of hundredths, so non-numeric input throws
		// NumberFormatException.
		money=Utils.int2str(Integer.parseInt(money), 2, true, '0');
		StringBuffer moneySB=new StringBuffer(money);
		// The point goes before the last two characters, e.g. "1234" becomes "12.34".
		moneySB.insert(money.length()-2, ".");
		return formatMoneyDouble(Double.parseDouble(moneySB.toString()));
	}
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results, e.g. 10dp at density 1.5 gives
		// 15.5, which becomes 15.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	//卡号隐藏
	public static String CardNo2Xinhao(String CardNo){
		// Keeps the first and last four characters, so input needs at least four; e.g. a 16-digit
		// number gets 8 stars and empty input returns "".
		if(CardNo.length()!=0){ 
		String stars="";
		int len=CardNo.length();
		String firstchar = CardNo.substring(0, 4);
		String lastchar = CardNo.substring(len-4, len);
		for(int i=0;i<CardNo.length()-(firstchar.length()+lastchar.length());i++){
			stars=stars+"*";
		}
			return firstchar+stars+lastchar;
		}else{
			return "";
		}
	}
	
	//密码隐藏
	 public static String Password2xinhao(String password){
		String stars="";
		for (int i = 0; i < password.length(); i++) {
			stars = stars+"*";
		}
		return stars;
	}
	//用户名隐藏
	public static String UserName2xinhao(String username) {
		String name="";
		// Stars every character but the last; empty input throws.
		for (int i = 0; i < username.length()-1; i++) {
			name = name+"*";
		}
		return name+username.substring(username.length()-1);
	}
	
	//手机号隐藏
	public static String Mobile2Xinhao(String phone) {
		String p = "";
		// Adds length-6 stars, then prefixes three digits and appends the tail past the starred
		// part, e.g. "13812345678" becomes "138*****678".
		for (int i = 2; i < phone.length()-4; i++) {
			p = p+"*";
		}
		p =phone.substring(0, 3)+p;
		return p+phone.substring(p.length());
	}
	
	public static boolean isInteger(String value) { 
		   boolean bolInt = true; 
		   // Strips ".00" so "12.00" counts as an integer; values outside int range are rejected.
		   value = value.replace(".00", "");
		   try { 
		    Integer.parseInt(value); 
		   } catch (Exception e) { 
		    bolInt = false; 
		   } 
		   return bolInt; 
	 }  
	/***判断日期是否有效**/
	public static String  dateToString(String date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String str=date;
		try {
			// SimpleDateFormat is lenient by default, so "2020-13-01" normalizes to "2021-01-01";
			// unparseable input is returned unchanged.
			str=sdf.format(sdf.parse(str));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/****
	 * 根据Luhn算法，判断卡号的正确性.
	 * 从最右一位开始，每隔一位乘以2（大于9则减9），再把所有位上的数字相加，和能被10整除即为合法卡号
	 */
	public static boolean isLegalCard(String cardNo) {
		boolean bRet=false;
		// parseLong rejects all-zero numbers, but more than 19 digits throws NumberFormatException
		// instead of returning false.
		if(TextUtils.isEmpty(cardNo)||!TextUtils.isDigitsOnly(cardNo)||Long.parseLong(cardNo)==0){
			return bRet;
		}
		char[] cCardNo = cardNo.toCharArray();
		int count = 0, multi = 0;
		boolean bMulti = false;
		// Doubling starts at the second digit from the right, e.g. "79927398713" sums to 70 and
		// passes.
		for (int i = cCardNo.length - 1; i >= 0; --i) {
			if (bMulti) {
				multi = (cCardNo[i] - '0') * 2;
				if (multi > 9)
					multi -= 9;
				count += multi;
			} else {
				count += cCardNo[i] - '0';
			}
			if (bMulti)
				bMulti = false;
			else
				bMulti = true;
		}
		if (count % 10 == 0){
			bRet = true;
			HPLog.e("isLegalCard",":"+bRet);
		}else
			HPLog.e("isLegalCard",":"+bRet);
		return bRet;
	}
	
	/**
	 * 缩小图片
	 * @param bitmap
	 * @return
	 */
	public static Bitmap createThumbImage(Bitmap bitmap) {
		Bitmap outImage=null;
		if(bitmap == null){
			return null;
		}else{
			// 将Bitmap压缩
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			// 将Bitmap转换为输入流，设置bounds
			BitmapFactory.Options opts=new BitmapFactory.Options();
			opts.inJustDecodeBounds=true;
			// This stream reads a second copy of the same PNG bytes and is consumed by the full
			// decode below.
			InputStream is=new ByteArrayInputStream( baos.toByteArray());
			BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), opts);
			opts.inJustDecodeBounds = false;
			// The first decode reads only dimensions; the sample size aims for about 50px height,
			// e.g. 400px gives 8, and anything under 50px falls back to 10.
			int be=(int)(opts.outHeight/(float)50);
			if(be<=0) be=10;
			opts.inSampleSize = be;
			// 转换为bitmap
			 outImage = BitmapFactory.decodeStream(is,null,opts);
		}
		return outImage;
	}

}
