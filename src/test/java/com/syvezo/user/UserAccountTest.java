/*
 * Runs the account screens end to end against the servers set up by ServerTestBase: login,
 * registration, SMS verification, password recovery and change, profile and portrait edits, the
 * user hub and the token service. Each test builds its screen with Robolectric and fills fields
 * with type. It then calls the screen's public handler directly with a null view and waits for
 * isFinishing or a toast. stored then checks what reached the server. loginAs and registerAs have
 * finished before the next screen is built, so that screen sees the logged-in user.
 */
package com.syvezo.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.syvezo.TestServers;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.PreferencesHelper;
import com.syvezo.user.activity.ChangePasswordActivity;
import com.syvezo.user.activity.LoginActivity;
import com.syvezo.user.activity.RecoverPasswordActivity;
import com.syvezo.user.activity.RegisterActivity;
import com.syvezo.user.activity.UserAccountActivity;
import com.syvezo.user.activity.UserActivity;
import com.syvezo.user.activity.UserDetailActivity;
import com.syvezo.user.activity.VerifyActivity;
import com.syvezo.user.rest.UserRestClient;
import com.syvezo.user.service.UserTokenService;
import com.syvezo.user.utils.UserManager;
import com.syvezo.user.utils.UserUrls;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UserAccountTest extends ServerTestBase {

	/**
	 * Only sets the text; the screen checks it later, when its handler is called.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The user record as the REST server holds it, so a test checks what reached the server and
	 * not only what the screen shows.
	 */
	private static JsonObject stored(String userName) {
		return TestServers.rest.users.user(userName);
	}

	/**
	 * Like loginAs, runs regist on a worker, so it has finished before the next screen is built;
	 * NONE ignores the outcome.
	 */
	private static void registerAs(final String username, final String password) throws InterruptedException {
		onWorker(new Runnable() {
			public void run() {
				UserManager.getInstance().regist(username, password, null, NONE);
			}
		});
	}

	@Test
	public void loginWithTheRightPasswordLeavesTheLoginScreen() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, "zhangsan");
		type(login, R.id.password, "zs123456");
		login.attemptLogin(null);
		await(() -> login.isFinishing());
		// The finished screen shows the login went through; u1 is the id the server holds for
		// zhangsan.
		assertEquals("u1", UserManager.getInstance().getLoginUser().getId());
	}

	@Test
	public void loginAndSessionRequestsGoOverHttpsInRelease() {
		String server = TestServers.rest.getAddress();
		// Both clients must build the same HTTPS URL for the server's address, with path
		// /server-ue2/rest/login.
		assertEquals("https://" + server + "/server-ue2/rest/login", UserRestClient.getAbsoluteUrl(server, UserUrls.LOGIN));
		assertEquals("https://" + server + "/server-ue2/rest/login", WBHttpRestClient.getAbsoluteUrl(server, UserUrls.LOGIN));
	}

	@Test
	public void loginShowsTheServersMessageAndRefusesAShortPasswordUnsent() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, "zhangsan");
		type(login, R.id.password, "wrong-password");
		login.attemptLogin(null);
		await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

		// The last request is kept so the next attempt can be shown to send nothing: the same
		// object must still be the last one.
		Object last = TestServers.rest.lastRequest();
		// "zs" is refused on the screen by its length; the error sits on the password field and
		// the screen stays open.
		type(login, R.id.password, "zs");
		login.attemptLogin(null);
		assertEquals(login.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.password)).getError().toString());
		assertSame(last, TestServers.rest.lastRequest());
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerFromTheLoginScreen() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.toRegister(null);
		// toRegister only starts RegisterActivity; the intent is checked by class name and then
		// used to build it.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		type(register, R.id.username, "wangwu");
		type(register, R.id.password, "ww123456");
		register.attemptRegister(null);
		await(() -> register.isFinishing());
		assertEquals("wangwu", UserManager.getInstance().getLoginUser().getUserName());
		// The server keeps the password exactly as typed.
		assertEquals("ww123456", stored("wangwu").get("password").getAsString());
	}

	@Test
	public void verifyAPhoneByTheCodeItsSmsBrings() throws Exception {
		// The sms authority with one body column; the verify screen reads the code from the
		// message held here.
		FakeProvider inbox = FakeProvider.register("sms", "body");
		final VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
		type(verify, R.id.regist_phone, "13907320009");
		verify.sendVerifyCode(null);
		// Waits until the server has made a code for this phone.
		await(() -> TestServers.rest.users.lastCode("13907320009") != null);

		// the phone network delivers the code the server made
		inbox.add("【waybook】验证码" + TestServers.rest.users.lastCode("13907320009") + "，5分钟内有效");
		// A change notice on the inbox URI lets the screen react; the main looper is idled so that
		// runs before the check.
		app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		shadowOf(Looper.getMainLooper()).idle();
		// The field holds only the code, without the message text around it.
		assertEquals(TestServers.rest.users.lastCode("13907320009"), text(verify.findViewById(R.id.regist_verify)));

		verify.attemptVerifyCode(null);
		await(() -> verify.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		// The verified number comes back to the caller in the "phone" extra.
		assertEquals("13907320009", shadowOf(verify).getResultIntent().getStringExtra("phone"));
	}

	@Test
	public void recoverThePasswordByPhoneAndByEmail() throws Exception {
		RecoverPasswordActivity recover = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
		type(recover, R.id.phone, "13807320001");
		recover.attemptRecoverPassword(null);
		await(() -> "密码已发送至13807320001".equals(ShadowToast.getTextOfLatestToast()));

		// by_email switches the form, so the email field is the one sent next.
		recover.findViewById(R.id.by_email).performClick();
		type(recover, R.id.email, "zhangsan@example.com");
		recover.attemptRecoverPassword(null);
		await(() -> "密码已发送至zhangsan@example.com".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void userHubShowsThePortraitAndLogsOut() throws Exception {
		loginAs("zhangsan", "zs123456");
		UserActivity hub = Robolectric.buildActivity(UserActivity.class).setup().get();
		final ImageView portrait = (ImageView) hub.findViewById(R.id.user_img);
		// the served portrait (stubs/data/portrait_p1.png) is 32 px wide, the stub image 64
		await(() -> ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 32);

		hub.logout(null);
		// logout asks first; the positive button confirms, and idling the looper runs what that
		// click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(hub).getResultCode());
		assertFalse(UserManager.getInstance().isLogin());
	}

	@Test
	public void editProfileSendsOnlyTheChangedFields() throws Exception {
		loginAs("lisi", "ls123456");
		final UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		type(detail, R.id.nickname, "李小四");
		detail.findViewById(R.id.male_btn).performClick();
		detail.findViewById(R.id.user_city).performClick();
		PopupWindow cities = shadowOf(app).getLatestPopupWindow();
		((WheelView) cities.getContentView().findViewById(R.id.city))
				.setCurrentItem(CityManager.getInstance().getCitiesInProvince("湖南省").indexOf("湘潭市"));
		cities.getContentView().findViewById(R.id.confirm_btn).performClick();

		detail.doConfirm(null);
		await(() -> detail.isFinishing());
		// Only id and the three edited fields are sent; the unchanged name stays out and the
		// server keeps 李四.
		assertEquals(new HashSet<String>(Arrays.asList("id", "nickname", "isMale", "city")),
				TestServers.rest.users.lastUpdateFields());
		JsonObject lisi = stored("lisi");
		assertEquals("李小四", lisi.get("nickname").getAsString());
		assertTrue(lisi.get("isMale").getAsBoolean());
		// The city is stored as its numeric code, 430300, not as the name picked on the wheel.
		assertEquals(430300, lisi.get("city").getAsInt());
		assertEquals("李四", lisi.get("name").getAsString());
	}

	@Test
	public void uploadAPortraitPickedAndCropped() throws Exception {
		loginAs("lisi", "ls123456");
		byte[] image;
		// The image bytes are kept so they can be compared with what the server serves back later.
		try (InputStream in = getClass().getResourceAsStream("/stubdata/portrait_p1.png")) {
			image = in.readAllBytes();
		}
		File cropped = new File(app.getCacheDir(), "cropped.jpg");
		Files.write(cropped.toPath(), image);
		// Every query to the media provider returns this path in _data, including the one for the
		// URI handed back below.
		FakeProvider.register("media", "_data").add(cropped.getPath());

		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		detail.findViewById(R.id.user_image_btn).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivity();
		// The gallery answers with a content URI under the registered media authority; the screen
		// then starts the crop.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(detail).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop returns no intent; the upload must still carry the bytes of cropped.jpg,
		// checked below.
		shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, null);

		await(() -> UserManager.getInstance().getLoginUser().getPortrait() != null);
		assertEquals(UserManager.getInstance().getLoginUser().getPortrait(), stored("lisi").get("portrait").getAsString());
		// Fetching getPortraitUrl must return exactly the bytes written to cropped.jpg.
		try (InputStream in = new URL(UserManager.getInstance().getPortraitUrl()).openStream()) {
			assertArrayEquals(image, in.readAllBytes());
		}
		// The screen's result is awaited separately from the portrait.
		await(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);
	}

	@Test
	public void longPressOnThePortraitTakesAPhotoOnly() throws Exception {
		loginAs("lisi", "ls123456");
		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		View button = detail.findViewById(R.id.user_image_btn);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Down at time 0 and up at 1000, with one second of looper time between them, longer than
		// the long-press timeout, so the long click fires instead of a click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(detail).getNextStartedActivity().getAction());
		// A second call gives null, so exactly one intent went out: the camera, and no gallery
		// pick.
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void changeEmailAndAPhoneVerifiedForTaxi() throws Exception {
		registerAs("zhaoliu", "zl123456");
		final UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
		account.findViewById(R.id.phone).performClick();
		Intent verify = shadowOf(account).getNextStartedActivity();
		assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
		// The result is passed by hand, with the number under "phone", the key VerifyActivity
		// returns.
		shadowOf(account).receiveResult(verify, Activity.RESULT_OK, new Intent().putExtra("phone", "13907320077"));
		await(() -> "13907320077".equals(text(account.findViewById(R.id.phone))));

		type(account, R.id.email, "zhaoliu@example.com");
		account.doConfirm(null);
		await(() -> account.isFinishing());
		JsonObject zhaoliu = stored("zhaoliu");
		assertEquals("zhaoliu@example.com", zhaoliu.get("email").getAsString());
		assertEquals("13907320077", zhaoliu.get("cellphone").getAsString());
		// The stored auth is 2 after the email change and the verified phone are sent.
		assertEquals(2, zhaoliu.get("auth").getAsInt());
	}

	@Test
	public void tokenServiceDestroyedMidRequestStillTakesTheToken() throws Exception {
		// startCommand(0, 1) passes no flags and start id 1; destroy follows at once, before the
		// token request has answered.
		final ServiceController<UserTokenService> service = Robolectric.buildService(UserTokenService.class).create().startCommand(0, 1);
		service.destroy();
		// The token still arrives and is kept after onDestroy; await reads it from the destroyed
		// service.
		await(() -> service.get().isTokenValid());
	}

	@Test
	public void changePasswordChecksTheOldOneAndTakesTheNewOneTwice() throws Exception {
		registerAs("sunqi", "sq123456");
		final ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(change, R.id.old_password, "not-mine");
		type(change, R.id.new_password, "sq654321");
		type(change, R.id.verify_password, "sq654321");
		change.doConfirm(null);
		// The error is already there when doConfirm returns, with no wait, so a wrong old password
		// is refused before any answer from the server.
		assertEquals(change.getString(R.string.error_incorrect_password), ((EditText) change.findViewById(R.id.old_password)).getError().toString());

		type(change, R.id.old_password, "sq123456");
		change.doConfirm(null);
		await(() -> change.isFinishing());
		assertEquals("sq654321", stored("sunqi").get("password").getAsString());
		// The new password reaches both the server record and the saved preferences.
		assertEquals("sq654321", PreferencesHelper.getInstance().getPassword());
	}
}
