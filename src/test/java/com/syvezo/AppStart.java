/*
 * run builds the launcher screen and hands it to follow. follow polls until that screen starts
 * another activity, then builds that one. While it polls, it drives queued services through
 * runStartedServices and drains the main looper. bindTokenService must run before the launcher is
 * built, because it creates the service that runStartedServices later starts. print keeps the last
 * printed text in a static field, so an unchanged screen prints only once.
 */
package com.syvezo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvezo.activity.InitActivity;
import com.syvezo.common.service.RestTokenService;
import com.syvezo.user.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start command (not part of the test suite): starts the replacement servers on 127.0.0.1, points the
 * settings at them, starts the app from its manifest (WaybookNfcApp, then the launcher InitActivity) and follows it to
 * the screen it lands on, printing what each screen shows. With -Dstart.user and -Dstart.password it then logs in on
 * the login screen as a person would and follows on to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		TestServers.start();
		System.out.println("replacement servers: " + TestServers.rest.getAddress() + " (REST), taxi " + System.getProperty("waybook.taxi_base_url"));
		// Granted before any screen is built, so the app finds the permission already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		bindTokenService();
		// setup drives the launcher through create, start and resume before follow watches it.
		Activity screen = follow(Robolectric.buildActivity(InitActivity.class).setup().get());
		String user = System.getProperty("start.user");
		// Without start.user the run stops at the first screen reached; an absent start.password
		// logs in with an empty one.
		if (user != null) {
			((EditText) screen.findViewById(com.syvezo.user.R.id.username)).setText(user);
			((EditText) screen.findViewById(com.syvezo.user.R.id.password)).setText(System.getProperty("start.password", ""));
			((LoginActivity) screen).attemptLogin(null);
			// Only one more screen is followed after logging in.
			follow(screen);
		}
	}

	/** Prints the screen, waits until it opens the next one, and returns that one once it shows. */
	private static Activity follow(Activity screen) throws Exception {
		print(screen);
		// The wait is capped at 20 seconds in 100 ms steps, so there are at most about 200 rounds
		// before it gives up.
		long end = System.currentTimeMillis() + 20000;
		Intent next;
		while ((next = shadowOf(screen).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			runStartedServices(new ArrayList<String>());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			print(screen);
		}
		// On timeout the same screen comes back, and run carries on with it.
		if (next == null) {
			return screen;
		}
		// The next screen's class comes from the started intent's component, and the intent itself
		// is passed so the new screen sees its extras.
		Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		print(shown);
		return shown;
	}

	private static ServiceController<RestTokenService> tokenService;

	/** As the system does for the splash screen's bindService: creates RestTokenService and hands its binder over. */
	public static void bindTokenService() {
		Application app = RuntimeEnvironment.getApplication();
		tokenService = Robolectric.buildService(RestTokenService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RestTokenService.class), tokenService.get().onBind(null));
	}

	/** As the system does for startService: runs RestTokenService's start command; notes each started service's class. */
	public static void runStartedServices(List<String> started) {
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			started.add(service.getComponent().getClassName());
			if (service.getComponent().getClassName().equals(RestTokenService.class.getName())) {
				// The startId is the list's size after adding, so within one call the first
				// service gets 1 and the second 2. follow passes a fresh list each round, so the
				// numbering restarts each time.
				tokenService.startCommand(0, started.size());
			}
		}
	}

	private static String last;

	private static void print(Activity screen) {
		StringBuilder text = new StringBuilder();
		texts(screen.getWindow().getDecorView(), text);
		String shown = "[" + screen.getClass().getSimpleName() + "]" + text;
		// Unchanged text is not printed again, and last is updated either way.
		if (!shown.equals(last)) {
			System.out.println(shown);
		}
		last = shown;
	}

	private static void texts(View view, StringBuilder out) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText shows its hint in angle brackets, as in " | <Password>". Other
			// views show their text as it is, and empty text is skipped.
			CharSequence s = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : "<" + text.getHint() + ">";
			if (s != null && s.length() > 0) {
				out.append(" | ").append(s);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
