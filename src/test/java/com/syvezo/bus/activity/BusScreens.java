/*
 * Helpers the bus screen tests share for driving Robolectric activities without real navigation.
 * Activities are started with start, a screen they launch is popped with next or forResult, and
 * that intent is passed to start for the following screen. typed advances the main looper's clock
 * past the search delay. tap and find search a view tree depth first for a view to click.
 * rebuildView recreates a fragment's view in place.
 */
package com.syvezo.bus.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Steps the bus screen tests share: follow started screens, find and tap views. */
final class BusScreens {

	/** lets the text watchers' 600 ms search delay pass */
	static void typed() {
		// 700 ms is 100 ms past the 600 ms delay, so the delayed search has run once this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
	}

	/** the screen the activity started last, checked to be of the given class */
	static Intent next(Activity activity, Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so each started screen is matched
		// by one call only.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(screen.getSimpleName() + " not started", intent);
		// Compared by full class name; the getSimpleName message is only for the null case.
		if (!intent.getComponent().getClassName().equals(screen.getName())) {
			fail("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
		}
		return intent;
	}

	/** the screen the activity started last for a result (also taken off the list of all started screens) */
	static IntentForResult forResult(Activity activity) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Starting for a result also records the intent as a plain start; popping it here keeps
		// the next next() from returning it.
		shadowOf(activity).getNextStartedActivity();
		return started;
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs create, start and resume; idling then runs work those callbacks posted.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** destroys and builds again the view of the fragment in this container, as a back stack return does */
	static void rebuildView(FragmentActivity activity, int container) {
		FragmentManager fragments = activity.getSupportFragmentManager();
		Fragment fragment = fragments.findFragmentById(container);
		// Each commit is run at once, so the detach completes and the view is torn down before the
		// attach rebuilds it.
		fragments.beginTransaction().detach(fragment).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(fragment).commit();
		fragments.executePendingTransactions();
	}

	/** taps the view under root showing exactly this text */
	static void tap(View root, String text) {
		// Buttons are TextViews too, so this finds buttons by their label; the first match in
		// pre-order wins and text must match exactly.
		View view = find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
		assertNotNull("no view shows " + text, view);
		view.performClick();
	}

	/**
	 * One-method interface so the callers can pass lambdas.
	 */
	interface Match {
		boolean test(View view);
	}

	/**
	 * Depth-first, pre-order search: root first, then each child subtree left to right; returns
	 * null when nothing matches.
	 */
	static View find(View root, Match match) {
		if (match.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
