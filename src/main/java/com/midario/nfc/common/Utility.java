/*
 * Stateless static helpers for the app: bit tests, hex and BCD encoding, substring replacing and
 * splitting, stream-to-text reading, Calendar-based time stamps, money and card-number formatting,
 * block-wise work through DesEncrypt, and copying between LuaTable, Hashtable and HTTP headers.
 * Methods build on one another rather than on shared state: the hex-string desOTA runs through
 * hex2byte, the byte desOTA and hexString, and every date formatter pads its fields through
 * formatDate. No fields are kept, so calls can come in any order.
 */
package com.midario.nfc.common;

import android.content.Context;

import com.midario.framework.DesEncrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.apache.http.Header;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public final class Utility{
	/**
	 * 取位数的二进制值
	 * @param value 需要计算的数值
	 * @param bit 需要取值的位。
	 * @return bit位的二进制值。
	 */
	public static final int getBit(int value,int bit){
		// Masks the chosen bit, then shifts it down to position zero; the final &1 keeps the
		// result 0 or 1 even for bit 31, where the signed shift yields -1. Example: getBit(10,1)
		// gives 10&2=2, then 2>>1=1.
		return ((value&(1<<(bit)))>>bit)&1;
	}
	
	/**
	 * 置位数的二进制为1。
	 * @param value 需要计算的数值。
	 * @param bit	需要置位的位。
	 * @return	置位后的数值。
	 */
	public static final int setBit(int value,int bit){
		// Java uses only the low five bits of an int shift count, so bit 32 acts like bit 0; the
		// same holds in getBit and clearBit.
		return value|(1<<(bit));
	}
	
	/**
	 * 清零位数的二进制为0。
	 * @param value 需要计算的数值。
	 * @param bit 需要清零的位。
	 * @return 清零后的数值。
	 */
	public static final int clearBit(int value,int bit){
		return value&~(1<<(bit));
	}
	
	/**
	 * 返回单个字节的十六进制表示。
	 * @param val需要计算的值。
	 * @return 十六进制表示的字符串。
	 */
	public static final String hexString(byte val) {
		char[] hex={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		// The byte is sign-extended to int before shifting, so the &0xF mask is what limits the
		// high nibble to one digit. Example: (byte)0xA5 yields index 10 then 5, giving "A5".
		char[] temp=new char[]{hex[(val>>>4)&0xF],hex[val&0xF]};
		return new String(temp);
	}
	
	/**
	 * 返回字节数组的表示。
	 * @param val 需要转换的字节数组。
	 * @return 十六进制表示的字符串。
	 */
	public static final String hexString(byte []val) {
		StringBuffer buffer=new StringBuffer();
		// Digits are uppercase with no separators, two per byte; an empty array gives "".
		for(int i=0;i<val.length;i++){
			buffer.append(hexString(val[i]));
		}
		return buffer.toString(); 
	}
	
	
	/**
     * Converts a sequence of hex digits to an byte[] with one byte for
     * every two digits.
     *
     * @param in Hex digits to decode.
     * @param start The offset of the first in the sequence of hex digits.
     * @param length The number of bytes to decode.
     *
     * @return The input string decoded to byte[] data.
     */
    public static byte[] hex2byte(byte in[], int start, int length) {
	byte[] out = new byte[length];
	int i = 0;
	int shifter;

	// Each of the 2*length characters fills one nibble: even positions the high half (shift 4),
	// odd positions the low half. The new array starts zeroed, so OR builds each byte. Example:
	// "3F" gives 3<<4 = 0x30, then OR 15, giving 0x3F.
	for(; i < (length*2); i++) {
	    shifter = (i%2 == 1) ? 0 : 4;
	    out[i>>1] |= Character.digit((char)in[start+i], 16) << shifter;
	}
	return out;
    }
    /**
     * Converts a sequence of hex digits string to an byte[] with one byte for
     * every two digits.
     *
     * @param in Hex digits string to decode.
     *
     * @return The input string decoded to byte[] data.
     */
    public static byte[] hex2byte(String in) {
	if (in.length() % 2 != 0) {
	    throw new RuntimeException("Uneven number(" + in.length() +
				       ") of hex digits passed to hex2byte.");
	}
	// The odd-length check above is needed because one hex digit cannot fill a whole byte;
	// length>>1 is the output byte count.
	return hex2byte(in.getBytes(), 0, in.length() >> 1);
    }
    
	/**
	 * 将源字符串转换成bcd编码的字节数组.
	 * @param src 源字符串。
	 * @param leftpad 是否在左边补填充数据(FALSE:补在右边)。
	 * @param dist 目标字节数组。
	 * @param offset 偏移位置。
	 * @return 返回目标字节数组。
	 */
	public static byte[] str2bcd(String src,boolean leftpad,
                                 byte []dist,int offset) {
		int len=src.length();
		// For an odd length with left padding, startIndex 1 moves every digit one nibble right, so
		// the first high nibble is left free. Example: "123" left-padded gives 0x01 0x23;
		// right-padded it gives 0x12 0x30.
		int startIndex=((len&1)==1 && leftpad?1:0);
		for(int i=startIndex;i<len+startIndex;i++){
			int distindex= offset+(i>>1);
			byte tmp=dist[distindex];
			// Each digit is ORed into whatever dist already holds, so the target nibbles must be
			// zero beforehand; a fresh array meets this.
			dist[distindex]=(byte) ((src.charAt(i-startIndex)-'0')
                                    <<((i&1)==1?0:4) | tmp);
		}
		return dist;
	}
	
	/**
	 * 将源字符串转换成bcd编码的字节数组.
	 * @param src 源字符串。
	 * @param leftpad 是否在左边补填充数据(FALSE:补在右边)。
	 * @return  返回目标字节数组。
	 */
	public static byte[] str2bcd(String src,boolean leftpad){
		int len=src.length();
		// Rounds up, so an odd number of digits gets one spare nibble.
		byte[] distby=new byte[(len+1)>>1];
		return str2bcd(src,leftpad,distby,0);
	}
	
	/**
	 * 将源字符串转换成bcd编码的字节数组.
	 * @param src 源字符串。
	 * @param leftpad 是否在左边补填充数据(FALSE:补在右边)。
	 * @param padbyte 填充的数据。
	 * @return 返回目标字节数组。
	 */
	public static byte[] str2bcd(String src,boolean leftpad,byte padbyte){
		int len=src.length();
		byte []bs=str2bcd(src,leftpad);
		// Only odd lengths leave a free nibble: the low half of the last byte for right padding,
		// or the high half of the first byte for left padding. Example: "123", right, pad 0x0F
		// gives 0x12 0x3F.
		if((len&1)==1){
			if(!leftpad)
				bs[bs.length-1]|=padbyte&0xF;
			else
				bs[0]|=(padbyte<<4)&0xF0;
		}
		return bs;
	}
	/**
	 * 字串中字符的替换
	 * @param source
	 * @param subject
	 * @param object
	 * @return
	 */
	public static String replace(String source, String subject, String object)
	{
	    StringBuilder rtnStr = new StringBuilder();
	    String str = source;
	    // When subject and object are the same reference, the source is returned as is without any
	    // scanning.
	    if(subject != object){
	        int i = str.indexOf(subject);
	        // Each pass appends the text before the match and then the replacement, and then cuts
	        // str just past the match, so inserted text is never scanned again. Example:
	        // replace("a-b-c","-","+") gives "a+b+c".
	        while(i >= 0)
	        {
	            rtnStr.append( str.substring(0, i)).append(object);
	            if((i+subject.length())>=source.length()){
	                str = "";
	                break;
	            }
	            str = str.substring(i+subject.length());
	            i = str.indexOf(subject);
	        }
	        rtnStr.append(str);
	    }else{
	        rtnStr.append(source);
	    }
	  return rtnStr.toString();
	}
	/**
	 * 将源字符串按 分界字符串 分割成多个字符串
	 * @param src 源字符串。
	 * @param subject 分界字符串。
	 * @return 分割后的字符串数组
	 */
	public static String[] splitString(String src,String subject){
		Vector<String> temp=new Vector<String>();
		int start=0;
		int end=src.indexOf(subject);
		
		while(end>=0){
			String str=src.substring(start, end);
			temp.addElement(str);
			// Math.max(1, ...) makes the scan move forward by at least one character even when the
			// delimiter is empty.
			start=end+Math.max(1,subject.length());
			end=src.indexOf(subject,start);
		}
		// Leading or doubled delimiters give empty entries, but a trailing delimiter adds no final
		// empty entry. Example: splitString("a,,b,",",") gives "a", "", "b".
		if(start<src.length()){
			temp.addElement(src.substring(start));
		}
		String[] returnStrings=new String[temp.size()];
		temp.copyInto(returnStrings);
		return returnStrings;
	}
	
	
	
	/**
	 * 按UTF-8编码将输入流读成字符串
	 * @param is
	 * @return
	 */
	public static String convertToString(InputStream is){
		// Delegates with UTF-8, so the same BOM stripping and null-on-error behaviour apply.
		return convertToString(is,"UTF-8");
	}
	/**
	 * 按指定编码将输入流读成字符串，并去掉开头的BOM；读取出错时返回null
	 * @param is
	 * @return
	 */
	public static String convertToString(InputStream is,String encode){
		StringBuffer buffer=new StringBuffer();
		try {
			// The stream is read to its end but not closed here; closing stays with the caller. An
			// unknown encoding name raises UnsupportedEncodingException, an IOException, so it
			// also returns null.
			InputStreamReader inputStreamReader =
					new InputStreamReader(is,encode);
			int c;
			while((c=inputStreamReader.read())!=-1){
				buffer.append((char)c);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		int oldLen=buffer.length();
		// The reader keeps a leading byte-order mark as the char U+FEFF, so it is removed from the
		// text.
		if(oldLen>0 && buffer.charAt(0)=='\uFEFF')
			buffer.deleteCharAt(0);
		return buffer.toString();
	}
	/**
	 * 压缩字符串， 将连续重复出现的字符ch压缩成一个
	 * @param strOri
	 * @param ch
	 * @return
	 */
	public static String CompressRepeatChar(String strOri, char ch){
		String strRet = strOri.trim();
		int i;
		StringBuffer resultBuffer = new StringBuffer();
		char[] ori_char = strRet.toCharArray();
		// beginChar true means the next ch may still be written; after one ch is kept it turns
		// false, and further ch are dropped until some other character appears. Example: "a   b"
		// with ' ' gives "a b". Leading and trailing whitespace is already gone after trim.
		boolean beginChar=true;
		for (i=0;  i < ori_char.length; ++i){
			 if (beginChar ||ori_char[i] != ch){
				 if (ori_char[i] != ch)
					 beginChar=true;
				 else
					 beginChar=false;
				 resultBuffer.append(ori_char[i]);
			 }
		}
		return resultBuffer.toString();
	}
	
	/**
	 * 获取时间戳 yyyyMMddHHmmss，可附加两位毫秒.
	 * @param when
     * @param expandMs
	 * @return
	 */
	public static String getTimeString(Date when,boolean expandMs){
		String timeString ="";
		Calendar c = Calendar.getInstance();
		c.setTime(when);
		int y =c.get(Calendar.YEAR);
		// The year is appended without padding. Calendar.MONTH counts from 0, so 1 is added.
		timeString=timeString+y;
		 y = c.get(Calendar.MONTH);
		timeString=timeString+formatDate((y+1));
		y =c.get(Calendar.DAY_OF_MONTH);
		timeString=timeString+formatDate(y);
		y=c.get(Calendar.HOUR_OF_DAY);
		timeString=timeString+formatDate(y);
		y =c.get(Calendar.MINUTE);
		timeString=timeString+formatDate(y);
		y =c.get(Calendar.SECOND);
		timeString=timeString+formatDate(y);
		if(expandMs){
			y  =c.get(Calendar.MILLISECOND);
			// Only hundredths are kept: 345 ms becomes 34, padded to two digits.
			timeString=timeString+formatDate(y/10);
		}
		return timeString;
	}
	
	/**
	 * 获取时间 " HH:mm:ss".
	 * @param when
	 * @return
	 */
	public static String getTimeString(Date when){
		String timeString ="";
		// A null date gives an empty string, and the result starts with a space before the hour.
		if(when==null)
			return timeString;
		Calendar c = Calendar.getInstance();
		c.setTime(when);
		int y=c.get(Calendar.HOUR_OF_DAY);
		timeString=timeString + " " + formatDate(y);
		y =c.get(Calendar.MINUTE);
		timeString=timeString+":"+formatDate(y);
		y =c.get(Calendar.SECOND);
		timeString=timeString+":"+formatDate(y);
		return timeString;
	}
	
	/**
	 * 获取日期 yyyy-MM-dd.
	 * @param when
	 * @return
	 */
	public static String getDateString(Date when){
		String timeString ="";
		if(when==null)
			return timeString;
		Calendar c = Calendar.getInstance();
		c.setTime(when);
		int y =c.get(Calendar.YEAR);
		timeString=timeString+y;
		 y = c.get(Calendar.MONTH);
		timeString=timeString+"-"+formatDate((y+1));
		y =c.get(Calendar.DAY_OF_MONTH);
		timeString=timeString+"-"+formatDate(y);
		
		return timeString;
	}
	
	/**
	 * 获取时间 yyyy-MM-dd HH:mm:ss，可附加两位毫秒.
	 * @param when
	 * @param expandMs
	 * @return
	 */
	public static String getFormatTime(Date when,boolean expandMs){
		String timeString ="";
		Calendar c = Calendar.getInstance();
		c.setTime(when);
		int y =c.get(Calendar.YEAR);
		timeString=timeString+y;
		 y = c.get(Calendar.MONTH);
		timeString=timeString+"-"+formatDate((y+1));
		y =c.get(Calendar.DAY_OF_MONTH);
		timeString=timeString+"-"+formatDate(y);
		y=c.get(Calendar.HOUR_OF_DAY);
		timeString=timeString + " " + formatDate(y);
		y =c.get(Calendar.MINUTE);
		timeString=timeString+":"+formatDate(y);
		y =c.get(Calendar.SECOND);
		timeString=timeString+":"+formatDate(y);
		if(expandMs){
			y  =c.get(Calendar.MILLISECOND);
			timeString=timeString+"."+formatDate(y/10);
		}
		return timeString;
	}
	
	/**
	 * 获取当前时间戳 yyyyMMddHHmmss，可附加两位毫秒.
	 * @param expandMs
	 * @return
	 */
	public static String getSystemTime(boolean expandMs){
		Calendar c = Calendar.getInstance();
		return getTimeString(c.getTime(),expandMs);
	}
	
	/**
	 * 获取当前时间 yyyy-MM-dd HH:mm:ss
	 * @param expandMs
	 * @return
	 */
	public static String getFormatSystemTime(boolean expandMs){
		Calendar c = Calendar.getInstance();
		return getFormatTime(c.getTime(),expandMs);
	}
	
	/**
	 * 将字节数组补齐为multi的整数倍长度，补齐部分填充fill
	 * @param src
	 * @param fill
	 * @param multi
	 * @return
	 */
	public static final byte[] supplementByteArray(byte[] src,byte fill,int multi){
		// The outer modulo makes the padding zero when the length is already a multiple. Example:
		// length 10, multi 8 pads 6 bytes to 16; length 16 pads none. A new array is always
		// returned, and multi 0 throws ArithmeticException.
		int remainder=src.length%multi;
		int len=(multi-remainder)%multi+src.length;
		byte[] result=new byte[len];
		System.arraycopy(src,0,result,0,src.length);
		for(int i=src.length;i<result.length;i++){
			result[i]=fill;
		}
		return result;
	}
	
	/**
	 * 将字节数组中从start开始的len个字节填充为val，越界部分自动截断
	 * @param buffer
	 * @param val
	 * @param start
	 * @param len
	 */
	public static final void fillBytesArray(byte[] buffer,byte val,int start,int len){
		if(buffer!=null){
			// Start is clamped to [0, length] and the count to what remains after it, so no write
			// goes outside the buffer. Example: length 10, start 8, len 5 fills only indexes 8 and
			// 9; a null buffer is ignored.
			int s=start;
			if(s<0)
				s=0;
			if(s>=buffer.length)
				s=buffer.length;
			int l=len;
			if(len<0)
				l=0;
			if(len>=buffer.length-s)
				l=buffer.length-s;
			for(int i=0;i<l;i++){
				buffer[s+i]=val;
			}
		}
	}
	
	/**
	 * 将整个字节数组填充为val
	 * @param buffer
	 * @param val
	 */
	public static final void fillBytesArray(byte[] buffer,byte val){
		fillBytesArray(buffer,val,0,buffer.length);
	}
	
	/**
	 * 将金额(元)转换为12位以分为单位的字符串，前面补0
	 * @param amount
	 * @return
	 */
	public static final String formatCupAmount(String amount){
		// Twelve zeros go in front and only the last 12 characters are kept, which left-pads with
		// zeros. The fraction is cut or padded to exactly two digits without rounding. Example:
		// "12.5" gives "000000001250" and "3" gives "000000000300".
		String result="000000000000";
		int dotIndex=amount.indexOf('.');
		if(dotIndex==-1){
			result=result+amount+"00";
			result=result.substring(result.length()-12);
		}else{
			String intPart=amount.substring(0,dotIndex);
			String decPart=amount.substring(dotIndex+1);
			decPart=(decPart+"00").substring(0,2);
			result=result+intPart+decPart;
			result=result.substring(result.length()-12);
		}
		return result;
	}
	
	/**
	 * 将以分为单位、前面补0的金额字符串转换为带两位小数的金额
	 * @param amount
	 * @return
	 */
	public static final String formatAmount(String amount){
		String newAmount=new String();
		int len=amount.length();
		int index=-1;
		// Finds the first non-zero character; an all-zero or empty string gives "0.00".
		for(int i=0;i<len;i++){
			if(amount.charAt(i)!='0'){
				index=i;
				break;
			}
		}
		if(index==-1){
			newAmount="0.00";
		}else{
			newAmount=amount.substring(index);
			// Pads to at least three digits so the integer part is at least "0". Example:
			// "000000000005" becomes "5", then "005", then "0.05"; "000000001250" gives "12.50".
			if(newAmount.length()<3){
				newAmount="00"+newAmount;
				newAmount=newAmount.substring(newAmount.length()-3);
			}
			String decPart=newAmount.substring(newAmount.length()-2);
			String intPart=newAmount.substring(0,newAmount.length()-2);
			newAmount=intPart+"."+decPart;
		}
		return newAmount;
	}
	
	/**
	 * 将yyyyMMdd格式的日期转换为yyyy-MM-dd，长度不足8位时返回空串
	 * @param time
	 * @return
	 */
	public static String formatTime(String time){
		// Characters after the eighth are ignored.
		if(time.length()<8)
			return "";
		String t=time.substring(0,4);
		t=t+"-";
		t=t+time.substring(4,6);
		t=t+"-";
		t=t+time.substring(6,8);
		return t;
	}
	
	/**
	 * 将日期中的数值转换成两位的格式
	 * @param d
	 * @return
	 */
	private static String formatDate(int d){
		// Prefixes two zeros and keeps the last two characters: 7 gives "07" and 12 gives "12";
		// 123 would give "23". The callers' fields and hundredths are all below 100.
		String t="00"+d;
		int tLen=t.length();
		t=t.substring(tLen-2);
		return t;
	}
	
	/**
	 * 将卡号倒数第12位到倒数第5位设置为*
	 * @param cardNo
	 * @return
	 */
	public static String formatCardNO(String cardNo){
		String star="********************";
		// Keeps everything before the last 12 characters, puts 8 stars, then keeps the last 4.
		// Example: 16 characters give the first 4, 8 stars and the last 4. Inputs shorter than 12
		// characters make substring throw StringIndexOutOfBoundsException.
		int startIndex=cardNo.length()-12;
		int endIndex=cardNo.length()-4;
		int rlen=8;
		rlen=(star.length()<=rlen)?star.length():rlen;
		String rCardNo =cardNo.substring(0,startIndex);
		rCardNo=rCardNo+star.substring(0,rlen);
		rCardNo=rCardNo+cardNo.substring(endIndex);
		return rCardNo;
	}
	
	/**
	 * 将number 转换为 length长度的字符串，前面补0(当number长度小于length)
	 * @param number
	 * @param length
	 * @return
	 */
	public static String formatNumber(String number,int length){
		// A zero or negative difference adds no zeros, so a longer input is returned whole.
		// Example: ("42",5) gives "00042".
		int rlen=length-number.length();
		StringBuffer s=new StringBuffer("");
		int i=0;
		while(i < rlen){
			s.append('0');
			i++;
		}
		s.append(number);
		return s.toString();
	}
	
	
	/**
     * Return the binomial coefficient, or "n choose r."
     * @param r number of elements picked from the total.
     * @param n total number of elements.
     * @return Binomial(n, r) = n!/((n-r)!r!)
     */
    public static long combine(int r, int n) {
        // Uses C(n,r) = C(n,n-r) so the smaller r keeps both products short. Example: combine(2,5)
        // computes factorial(4,5)=20 divided by factorial(1,2)=2, giving 10.
        if (r > n - r) { 
            r = n - r;
        }
        if (r == 0) { 
            return 1;
        }
        return factorial(n-r+1, n) / factorial (1, r);
    }
	
    /**
     * Product of the integers from start to end inclusive; an empty range (start > end) gives 1.
     */
    public static long factorial(int start, int end) {
        long ans = 1;
        for (int i = start; i <= end; i++) {
            ans *= i;
        }
        return ans;
    }
    
    public static String myHash(String in){
    	//自定义的hash方法
    	final int outSize = 6;//固定长度为6
    	StringBuffer result = new StringBuffer();
    	// Splits the input into six runs of length/6 characters and keeps the last decimal digit
    	// of each run's char-code sum. The leftover length%6 characters are ignored, and inputs
    	// under six characters give "000000". Example: "abcdef" sums 97..102 one per run, giving
    	// "789012".
    	int avgNum = in.length()/outSize;
    	for(int i=0; i<outSize; i++){
    		int tmpVal = 0;
    		for(int j=0; j<avgNum; j++){
    			tmpVal += in.charAt(i*avgNum+j);
    		}
    		result.append(tmpVal%10);
    	}
    	return result.toString();
    }
    
    public static byte xorSum(byte[] in){
    	//异或累加和
    	byte result = in[0];
    	for(int i=1; i<in.length; i++){
    		result ^= in[i];
    	}
    	return result;
    }
    
    public static String desOTA(String data,int cryptMode,byte[] bKey)
    {
    	// Hex text goes in and uppercase hex text comes out, so an odd-length input throws from
    	// hex2byte.
    	return hexString(desOTA(hex2byte(data),cryptMode,bKey));
    }
    
    public static byte[] desOTA(byte [] bData,int cryptMode,byte[] bKey)
    {
	    // Encrypt pads to whole blocks (PKCS5); decrypt takes whole blocks and drops that padding.
	    int blocks = cryptMode == 1 ? bData.length/8+1 : bData.length/8;
	    byte [] result = new byte[blocks*8];
	    byte [] key = null;
	    if (bKey == null || bKey.length != 8)
	      key = new byte[8];
	    else
	      key = bKey;
	    byte [] tmpData = new byte [8];
	    DesEncrypt des = new DesEncrypt();
	    byte [] tmpResult;
	    for (int j = 0; j < blocks; j ++)
	    {
	      for (int i = 0; i < 8; i ++)
	      {
	        if (j*8+i < bData.length)
	          tmpData[i] = bData[j*8+i];
	        else
	          tmpData[i] = (byte)(j*8 + 8 - bData.length);
	      }
	      tmpResult = des.Des(key,tmpData,cryptMode);
	      for (int i = 0; i < 8; i++)
	        result[j*8+i] = tmpResult[i];
	    }
	    // After decrypt, the last output byte gives how many trailing bytes to drop; a final 0x03
	    // removes three.
	    return cryptMode == 1 ? result : Arrays.copyOf(result, result.length - (result[result.length-1] & 0xff));
    }
    
    public static byte[] randomKey()
    {
    	Random r = new SecureRandom();
    	byte[] key = new byte[8];
    	for (int i = 0; i < 8; i ++)
    	{
    	  // The cast keeps only the low 8 bits of each random int.
    	  key[i] = (byte)r.nextInt();
    	}
    	return key;
    }
    
	public static byte[] getBytesGB(String in)throws IOException{
	    //parse string containing a \gb<hex>\ segment, the hex part is decoded to raw bytes
	
		byte[] result = null; 
	    int hexStartPos = 0, hexEndPos = 0;
	    // Only the first \gb...\ segment is decoded. The text around it is encoded with the
	    // platform default charset, while input without a segment uses UTF-8. Example: A\gb4142\B
	    // gives 'A', 0x41, 0x42, 'B'. A missing closing backslash makes substring throw.
	    hexStartPos = in.indexOf("\\gb");
	    if (hexStartPos < 0)
	    	
	    	result = in.getBytes("UTF-8");
	    else
	    {
	      hexEndPos = in.indexOf("\\",hexStartPos+3);
		  ByteArrayOutputStream bo = new ByteArrayOutputStream();
		  bo.write(in.substring(0,hexStartPos).getBytes());
		  bo.write(hex2byte(in.substring(hexStartPos+3,hexEndPos)));
		  bo.write(in.substring(hexEndPos+1).getBytes());
		  bo.flush();
		  result = bo.toByteArray();
	    }
	    return result;
	}
	
	public static String byte2hex(byte[] b) { // 二进制转字符串
		String hs = "";
		for (int n = 0; n < b.length; n++) {
			// &0xFF stops sign extension, and one-digit results get a leading zero; the output
			// matches hexString(byte[]).
			String stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		return hs.toUpperCase();
	}
	
	/**
	 * 计算字母数
	 * @param phonestr
	 * @return
	 */
	public static int getNumLetters(String phonestr){
		int num=0;
		for(int i=0;i<phonestr.length();i++){
			// Each character is checked against an ASCII-only pattern, so letters outside A-Z and
			// a-z are not counted.
			if(phonestr.substring(i,i+1).matches("[A-Za-z]"))
				num+=1;
		}
		return num;
	}
	
	/**
	 * 计算数字个数
	 * @param phonestr
	 * @return
	 */
	public static int getNumNumbers(String phonestr){
		int num=0;
		for(int i=0;i<phonestr.length();i++){
			if(phonestr.substring(i,i+1).matches("[0-9]"))
				num+=1;
		}
		return num;
	}
	
	/**
	 * 根据手机的分辨率将dp 的单位转成为px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;   
		// Adding 0.5 before the int cast rounds non-negative results to nearest. Example: density
		// 1.5 and 11 dp gives 16.5+0.5, so 17.
		return (int) (dpValue * scale + 0.5f);   
    } 
	
	/** 
	 * 根据手机的分辨率将px(像素)的单位转成为dp 
	 */  
	public static int px2dip(Context context, float pxValue) {  
		final float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (pxValue / scale + 0.5f);  
	}  
	
	/**
	 * LuaTable转化未HashTable
	 * @param table
	 * @return
	 */
	public static Hashtable<String, String> LuaTable2Hashtable( LuaTable table ) {
		Hashtable<String, String> rtable = new Hashtable<String, String>();
		Object key=null;
		while( true ) {
			// next(key) starting from null walks every key; a null return ends the walk.
			key = table.next(key);
			if( key == null )
				break;
			if( key instanceof String ){
				Object value = table.rawget( key );
				// Kahlua numbers arrive as Double and are cut to an int string, so 3.0 gives "3"
				// and 2.7 gives "2"; non-String keys are skipped.
				if(value instanceof Double)
				{
					int intValue =  ((Double) value).intValue();
					rtable.put((String)key, intValue+"");
				}else{
					rtable.put((String)key, value.toString());
				}
				
			}
		}
		return rtable;
	}
	
	/**
	 * 将HashTable 转化为 LuaTable
	 * @param hashtable
	 * @return
	 */
	public static LuaTable Hashtable2LuaTable( Hashtable<String, String> hashtable ) {
		LuaTable resultdata = new LuaTableImpl();
		// A null hashtable gives an empty table.
		if(hashtable != null){
		   Enumeration<String> keys = hashtable.keys();
		   while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = hashtable.get(key);
			resultdata.rawset(key, value);
		   }
		return resultdata;
		}
		return resultdata;
	}
	
	/**
	 * 将Header数组 转化为 LuaTable
	 * @param header
	 * @return
	 */
	public static LuaTable Hashtable2LuaTable( Header[] header ) {
		LuaTable resultdata = new LuaTableImpl();
		if(header != null){
		   for(int i=0; i< header.length; i++){
			    String key = header[i].getName();
			    String value = header[i].getValue();
			    // A repeated header name keeps the value of its last occurrence, because rawset
			    // replaces earlier entries.
			    resultdata.rawset(key, value);
		   }
		return resultdata;
		}
		return resultdata;
	}
	
	/**
	 * 获取网关的名称
	 * @param strUrl
	 * @return
	 */
	public static String getHPServerName(String strUrl)
	{
		int pos = strUrl.indexOf("//");
		String strRet ="";
		if(pos <=0)
			return strRet;
		
		String strSub= strUrl.substring(pos+2);
		pos = strSub.indexOf("/");
		if(pos <=0)
			return strRet;
		strSub = strSub.substring(pos+1);
		pos = strSub.indexOf("/");
		if(pos <=0)
			return strRet;
		strRet = strSub.substring(0,pos);
		
		return strRet;
	}
}
