// Stand-in for the iFlytek MSC SDK's SpeechError (not the real SDK; the speech service is not rebuilt).
package com.iflytek.speech;

/**
 * A recognition error: its kind and its code.
 */
public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;

	public SpeechError(int type, int code) {
		super("speech error " + type + "/" + code);
	}
}
