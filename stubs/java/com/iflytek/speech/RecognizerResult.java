// Stand-in for the iFlytek MSC SDK's RecognizerResult (not the real SDK): one piece of recognised text.
package com.iflytek.speech;

public class RecognizerResult {
	public String text;
}
