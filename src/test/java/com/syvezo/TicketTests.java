/*
 * Helpers that drive the ticket search screens. type sets the search text and then advances fake
 * main-looper time past the search delay. click searches the window's view tree depth first and
 * clicks the first TextView whose text equals the given string exactly. If no view matches, find
 * returns null and click fails with a NullPointerException.
 */
package com.syvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvezo.xiangtan.R;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the coach, rural bus, train and flight tests. */
public final class TicketTests {

	/** Types into a search screen's box and lets its 600 ms search delay pass. */
	public static void type(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.search_edit)).setText(text);
		// idleFor runs every main-looper task that falls due within the next 600 ms of fake time,
		// including the delayed search.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The content of the popup shown last (wheel and date dialogs). */
	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Clicks the view showing this text (buttons wired by android:onClick). */
	public static void click(Activity screen, String text) {
		find(screen.getWindow().getDecorView(), text).performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
