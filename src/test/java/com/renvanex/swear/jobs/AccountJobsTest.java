/*
 * Robolectric tests that walk account and profile jobs through the app's own screens: sign-up,
 * e-mail and third-party sign-in, linking accounts, password and profile edits, the page cover,
 * logout and each screen's input checks. Tests drive screens with Flow's click, type and next
 * calls and read toasts after resetting ShadowToast. Outcomes are checked in Preferences and again
 * through Flow.call with the service's method names. Picture jobs go through pickPicture and then
 * crop, whose results reach the screen through result under request codes 0 and 2. Only
 * qqAccountMain sets qq, and TEMP is deleted before and after each test.
 */
package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.swear.BindAccountActivity;
import com.renvanex.swear.BindSwearAccountActivity;
import com.renvanex.swear.BindThirdAccountsActivity;
import com.renvanex.swear.CropImageActivity;
import com.renvanex.swear.Flow;
import com.renvanex.swear.GetPassActivity;
import com.renvanex.swear.Host;
import com.renvanex.swear.LoginActivity;
import com.renvanex.swear.OtherLoginActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.RegisterActivity;
import com.renvanex.swear.ResetPassActivity;
import com.renvanex.swear.SettingEmailPwdActivity;
import com.renvanex.swear.SwearService;
import com.renvanex.swear.UserAgreementActivity;
import com.renvanex.swear.UserInfoActivity;
import com.renvanex.swear.UserInfoSettingActivity;
import com.renvanex.swear.UserNickActivity;
import com.renvanex.swear.alarm.Alarm;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.group.MainGroupActivity;
import com.renvanex.swear.ui.listview.PullToRefreshViewWithScroller;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Account and profile jobs, from the launcher through the screens a user takes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
	@Rule
	public Host host = new Host();

	/** the QQ-only account qqAccountMain made */
	private JSONObject qq;

	/** where the app's crop requests write */
	private static final File TEMP = new File("/mnt/sdcard/temp.jpg");

	/**
	 * Deleting the crop file first means crop reads bounds from the file this test's crop wrote,
	 * not from one left over.
	 */
	@Before
	public void noCrop() {
		TEMP.delete();
	}

	@After
	public void cleanUp() {
		// Deleted again so a later test starts without this test's crop file.
		TEMP.delete();
	}

	private static String s(int id) {
		// Expected toasts are looked up in the app's string resources, so a wording change there
		// does not break these assertions.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The launcher of a fresh install past the guide: the login screen. */
	private static LoginActivity login() {
		// Marking the guide as shown sends the launcher to the login screen, and the settle before
		// Flow.next gives the launcher time to open it.
		Preferences.setHasShowGuide(RuntimeEnvironment.getApplication(), true);
		Flow.launch();
		Flow.settle(2000);
		return Flow.next(LoginActivity.class);
	}

	private static String clickToast(Activity a, int id) {
		// Reset first so the toast read back is the one this click raised, not an earlier one.
		ShadowToast.reset();
		Flow.click(a, id);
		return Flow.toast();
	}

	private static JSONObject basic(String[] user) {
		// user holds the session id and then the sdid, the order me() returns.
		return (JSONObject) Flow.call("User-getBasic", user[0], user[1]);
	}

	/**
	 * Hands a screen the result of what it started for a result, as the system does: a tab hosted by a
	 * group gets it through the group, under the child's id.
	 */
	private static void result(Activity screen, int requestCode, int resultCode, Intent data) {
		Activity group = screen.getParent();
		// The listed parameter types must match dispatchActivityResult's signature exactly,
		// including the ComponentCaller and reason string, or reflection finds no such method.
		ReflectionHelpers.callInstanceMethod(group != null ? group : screen, "dispatchActivityResult",
				ClassParameter.from(String.class, group != null ? ReflectionHelpers.getField(screen, "mEmbeddedID") : null),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "result"));
	}

	/** Picks "Gallery" in the open photo dialog and hands back a 400x300 picture as the gallery would. */
	private static void pickPicture(Activity screen) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's item 1 must start a GET_CONTENT request, checked as the next started
		// activity.
		shadowOf(d).clickOnItem(1);
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// The solid-filled bitmap is saved as a PNG in the cache dir, and its file Uri goes back
		// as result data under request code 0.
		new Canvas(b).drawColor(0xff3366cc);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		result(screen, 0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Saves the crop the screen asked for and hands its result back; checks the asked size at the asked path. */
	private static void crop(Activity screen, int size) throws Exception {
		CropImageActivity crop = Flow.next(CropImageActivity.class);
		Flow.click(crop, R.id.save);
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds-only decoding reads the saved file's width and height without its pixels; the
		// 400x300 pick must come out as a size-by-size square, 200 for avatars and 1000 for the
		// page cover.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new FileInputStream(TEMP), null, o);
		assertEquals(size, o.outWidth);
		assertEquals(size, o.outHeight);
		// The crop screen's own result code and intent go back to the screen under request code 2.
		result(screen, 2, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** What the stand-in sign-in page answers the account name: the redirect the WebView would follow. */
	private static String signInPage(String url, String name) throws Exception {
		// url must already carry a query, since name is appended after an &.
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&name=" + name).openConnection();
		// Redirects are not followed, so the 302's Location header can be read and handed to the
		// app.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** Sina / Renren: the auth page's redirect handed to OtherLoginActivity's WebViewClient. */
	private static void authorize(String name) throws Exception {
		OtherLoginActivity web = Flow.next(OtherLoginActivity.class);
		WebView view = (WebView) web.findViewById(R.id.mywebview);
		String redirect = signInPage(web.getIntent().getStringExtra("url"), name);
		// A true return means the app's client handles the redirect itself instead of letting the
		// WebView load it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
	}

	/** A QQ-only account signed in before: the launcher opens its main tabs. */
	private Activity qqAccountMain() {
		// This bind call creates a new third-party account; its ssid, sdid, opennick and auto_key
		// are then stored as after a sign-in, so the launcher skips the login screen.
		qq = (JSONObject) Flow.call("Sns-bindByClient", "", "NEW", "qq", "", "", "qq-openid-9", "tok", "100");
		Context c = RuntimeEnvironment.getApplication();
		Preferences.setHasShowGuide(c, true);
		Preferences.saveLoginInfo(c, qq.optString("ssid"), qq.optString("sdid"), "", "");
		Preferences.saveSnsUserInfo(c, qq.optString("opennick"), "", 1, qq.optString("auto_key"));
		Flow.launch();
		Flow.settle(2000);
		return Flow.next(MainGroupActivity.class);
	}

	private static Activity moreTab(Activity main) {
		// The tab's screen is the group's current child, which Flow.child returns.
		Flow.click(main, R.id.radio_more);
		return Flow.child(main);
	}

	/** Login, Register, then the e-mail and password typed and sent: the profile setup it opens. */
	private static UserInfoSettingActivity register(String email) {
		Flow.click(login(), R.id.register_btn);
		RegisterActivity reg = Flow.next(RegisterActivity.class);
		Flow.type(reg, R.id.register_edit_email, email);
		// secret1 passes the length check that refuses the three-letter abc in
		// checksOnSignInScreens, and the other tests sign in with secret1 too.
		Flow.type(reg, R.id.register_edit_pass, "secret1");
		Flow.type(reg, R.id.register_edit_confirm, "secret1");
		assertEquals(s(R.string.register_succ), clickToast(reg, R.id.register_btn_confirm));
		return Flow.next(UserInfoSettingActivity.class);
	}

	private static String[] me() {
		Context c = RuntimeEnvironment.getApplication();
		// Read at call time, so after a silent relogin this gives the new session, not the one the
		// test started with.
		return new String[] { Preferences.getSessionId(c), Preferences.getSdid(c) };
	}

	@Test
	public void registerWithEmail() {
		Flow.click(login(), R.id.register_btn);
		RegisterActivity reg = Flow.next(RegisterActivity.class);
		Flow.type(reg, R.id.register_edit_email, "newbie@q");
		AutoCompleteTextView email = (AutoCompleteTextView) reg.findViewById(R.id.register_edit_email);
		assertEquals("newbie@qq.com", email.getAdapter().getItem(0));
		// The agreement link is a ClickableSpan in this text, and calling its onClick as a tap
		// would opens the agreement screen.
		TextView agree = (TextView) reg.findViewById(R.id.register_agreement_text);
		((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class)[0].onClick(agree);
		Flow.next(UserAgreementActivity.class);
		Flow.click(reg, R.id.top_left_btn);
		register("newbie@example.com");
		assertEquals("newbie@example.com", Preferences.getEmail(reg));
		assertEquals("newbie@example.com", Preferences.getLastLoginEmail(reg));
		// Signing in with the new address and password through the service confirms the account
		// was stored.
		Flow.call("User-login", "", "newbie@example.com", "secret1");
	}

	@Test
	public void profileAfterSignUpWithCroppedAvatar() throws Exception {
		UserInfoSettingActivity set = register("fresh@example.com");
		// Saving before a nickname is typed is refused with a toast.
		assertEquals(s(R.string.nick_is_empty), clickToast(set, R.id.top_right_btn));
		Flow.type(set, R.id.user_nick_text, "Freshman");
		// Male reaches the server as sex 1, as the check below shows.
		set.findViewById(R.id.user_sex_male).performClick();
		Flow.click(set, R.id.user_head_image);
		pickPicture(set);
		crop(set, 200);
		assertEquals(s(R.string.update_user_succ), clickToast(set, R.id.top_right_btn));
		Flow.next(MainGroupActivity.class);
		Flow.settle(500);
		// After the profile save, the main screen shows a dialog whose texts include the
		// register_score string.
		assertTrue(Flow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(s(R.string.register_score)));
		JSONObject b = basic(me());
		assertEquals("Freshman", b.optString("nickname"));
		assertEquals("1", b.optString("sex"));
		// The avatar upload yields an http URL on the server, and the app keeps the same URL in
		// Preferences.
		assertTrue(b.optString("avatar_50"), b.optString("avatar_50").startsWith("http"));
		assertEquals(b.optString("avatar_50"), Preferences.getHeadImageUrl(set));
	}

	@Test
	public void loginRestoresReminders() {
		String[] user = Flow.signIn("back@example.com", "Returner");
		// Clearing login info makes the launcher show the login screen, so the reminder must come
		// back from the server at sign-in.
		Preferences.clearLoginInfo(RuntimeEnvironment.getApplication());
		// One hour ahead in epoch seconds: for example, a clock at 1,000,000 s gives 1,003,600,
		// which goes into the reminder array paired with 1.
		long at = System.currentTimeMillis() / 1000 + 3600;
		JSONObject swear = (JSONObject) Flow.call("Weibo-create", user[0], "Run every day", "0", "[]", "0", "[]", "0", "", "0",
				"[\"" + at + "\",\"1\"]", "0");
		LoginActivity login = login();
		Flow.type(login, R.id.login_main_name_text, "back@example.com");
		Flow.type(login, R.id.login_main_pass_text, "secret1");
		assertEquals(s(R.string.login_succ), clickToast(login, R.id.login_btn));
		Flow.next(MainGroupActivity.class);
		assertEquals(user[1], Preferences.getSdid(login));
		// After sign-in, exactly one alarm row exists for the created swear's weibo_id.
		assertEquals(1, Alarms.getAlarmCursorById(login.getContentResolver(), swear.optString("weibo_id")).getCount());
	}

	@Test
	public void qqLoginOfLinkedAccount() {
		String[] user = Flow.signIn("qq@example.com", "Penguin");
		Flow.call("Sns-bindByClient", user[0], "qq", Tencent.DEFAULT_OPENID, "tok", "100");
		Preferences.clearLoginInfo(RuntimeEnvironment.getApplication());
		Host.newProcess(); // the app starts anew: nothing the calls above made stays
		LoginActivity login = login();
		// With the openid already linked, the button goes straight to the main tabs as the linked
		// account, with no bind screen.
		Flow.click(login, R.id.qq_login);
		Flow.next(MainGroupActivity.class);
		assertEquals(user[1], Preferences.getSdid(login));
		assertEquals("Penguin", Preferences.getNickName(login));
	}

	@Test
	public void sinaLoginOfLinkedAccount() throws Exception {
		String[] user = Flow.signIn("weibo@example.com", "Blogger");
		// The name first signs in through an auth URL fetched with this user's session, so the
		// later sign-in with the same name finds the account.
		signInPage((String) Flow.call("Sns-getAuthUrl", user[0], "sina", "shiyou-uri://"), "weibo-amy");
		Preferences.clearLoginInfo(RuntimeEnvironment.getApplication());
		LoginActivity login = login();
		Flow.click(login, R.id.sina_login);
		authorize("weibo-amy");
		Flow.next(MainGroupActivity.class);
		assertEquals(user[1], Preferences.getSdid(login));
		assertEquals("Blogger", Preferences.getNickName(login));
	}

	@Test
	public void newAccountFromFirstQqLogin() {
		LoginActivity login = login();
		Flow.click(login, R.id.qq_login);
		// An openid not yet linked leads to the bind screen, where a new account can be made.
		BindAccountActivity bind = Flow.next(BindAccountActivity.class);
		Flow.click(bind, R.id.register_newaccount_btn);
		UserInfoSettingActivity set = Flow.next(UserInfoSettingActivity.class);
		String nick = Flow.text(set, R.id.user_nick_text);
		assertTrue(nick, nick.startsWith("QQ user"));
		Flow.click(set, R.id.top_right_btn);
		Flow.next(MainGroupActivity.class);
		String[] user = { Preferences.getSessionId(login), Preferences.getSdid(login) };
		assertEquals(nick, basic(user).optString("nickname"));
		// The server marks the new account with sns_user 1.
		assertEquals(1, basic(user).optInt("sns_user"));
	}

	@Test
	public void newQqAccountAfterBackFromTheBindScreen() {
		LoginActivity login = login();
		Flow.click(login, R.id.qq_login);
		Flow.click(Flow.next(BindAccountActivity.class), R.id.bind_swear_btn);
		// Going back from the existing-account form returns to the bind screen, and making a new
		// account from there still works.
		Flow.click(Flow.next(BindSwearAccountActivity.class), R.id.top_left_btn);
		Flow.click(Flow.next(BindAccountActivity.class), R.id.register_newaccount_btn);
		// the name the server gives from the QQ login's openid
		assertEquals("QQ user id-1", Flow.text(Flow.next(UserInfoSettingActivity.class), R.id.user_nick_text));
	}

	@Test
	public void bindExistingAccountOnFirstRenrenLogin() throws Exception {
		String[] user = Flow.signIn("old@example.com", "Oldtimer");
		Preferences.clearLoginInfo(RuntimeEnvironment.getApplication());
		LoginActivity login = login();
		Flow.click(login, R.id.renren_login);
		authorize("rr-bob");
		BindAccountActivity bind = Flow.next(BindAccountActivity.class);
		Flow.click(bind, R.id.bind_swear_btn);
		BindSwearAccountActivity old = Flow.next(BindSwearAccountActivity.class);
		Flow.type(old, R.id.edit_bind_email, "old@example.com");
		Flow.type(old, R.id.edit_bind_password, "wrong1");
		// A wrong password is refused with the server's message, and the screen stays open for
		// another try.
		assertEquals("Wrong e-mail address or password", clickToast(old, R.id.bind_btn));
		Flow.type(old, R.id.edit_bind_password, "secret1");
		assertEquals(s(R.string.bind_success), clickToast(old, R.id.bind_btn));
		Flow.next(MainGroupActivity.class);
		assertEquals(user[1], Preferences.getSdid(login));
		// is_bind 1 shows the renren link was stored on the existing account.
		assertEquals(1, ((JSONObject) Flow.call("Sns-getSetting1_3", user[0], "renren")).optInt("is_bind"));
	}

	@Test
	public void forgottenPassword() {
		Flow.signIn("lost@example.com", "Forgetful");
		Preferences.clearLoginInfo(RuntimeEnvironment.getApplication());
		LoginActivity login = login();
		Flow.click(login, R.id.login_forget_pass_text);
		GetPassActivity get = Flow.next(GetPassActivity.class);
		Flow.type(get, R.id.reset_email_text, "nobody@example.com");
		// An address with no account gets a message, while a registered one succeeds and closes
		// the screen.
		assertEquals("This e-mail address is not registered", clickToast(get, R.id.top_right_btn));
		Flow.type(get, R.id.reset_email_text, "lost@example.com");
		assertEquals(s(R.string.get_pass_succ), clickToast(get, R.id.top_right_btn));
		assertTrue(get.isFinishing());
	}

	@Test
	public void silentReloginOnMyPage() {
		String[] other = Flow.signIn("friend@example.com", "Friend");
		String[] user = Flow.signIn("stay@example.com", "Stayer");
		// Following other gives a count of 1, which the main screen stores as GzNums once it has
		// loaded.
		Flow.call("Relation-add", user[0], other[1], "1");
		Flow.launch();
		Flow.settle(2000);
		Activity main = Flow.next(MainGroupActivity.class);
		Flow.await(() -> Preferences.getGzNums(main) == 1);
		// The stored session differs from the one signIn returned, showing the app signed in
		// again; basic then checks that the new session works.
		assertNotEquals(user[0], me()[0]);
		basic(me());
	}

	@Test
	public void autoLoginOfThirdPartyAccount() {
		qqAccountMain();
		// Waits until the app replaces the session qqAccountMain stored, then checks that the new
		// one works.
		Flow.await(() -> !me()[0].equals(qq.optString("ssid")));
		basic(me());
	}

	@Test
	public void changePassword() {
		Activity main = Flow.main("pw@example.com", "Changer");
		Activity more = moreTab(main);
		Flow.click(more, R.id.update_password_layout);
		ResetPassActivity reset = Flow.next(ResetPassActivity.class);
		Flow.type(reset, R.id.edit_current_pwd, "secret1");
		Flow.type(reset, R.id.edit_new_pwd, "better22");
		Flow.type(reset, R.id.edit_new_pwd_again, "better22");
		assertEquals(s(R.string.reset_pass_succ), clickToast(reset, R.id.top_right_btn));
		// The old password was secret1, so signing in with better22 confirms the change.
		Flow.call("User-login", "", "pw@example.com", "better22");
	}

	@Test
	public void emailAndPasswordForThirdPartyAccount() {
		Flow.click(moreTab(qqAccountMain()), R.id.bind_account_layout);
		BindThirdAccountsActivity accounts = Flow.next(BindThirdAccountsActivity.class);
		// The settle gives the account list time to load before its row is clicked.
		Flow.settle(1000);
		Flow.click(accounts, R.id.swear_account_layout);
		SettingEmailPwdActivity set = Flow.next(SettingEmailPwdActivity.class);
		Flow.type(set, R.id.edit_email, "own@1");
		assertEquals("own@163.com", ((AutoCompleteTextView) set.findViewById(R.id.edit_email)).getAdapter().getItem(0));
		Flow.type(set, R.id.edit_email, "own@example.com");
		Flow.type(set, R.id.edit_pwd, "mypass1");
		Flow.type(set, R.id.edit_pwd_again, "mypass1");
		assertEquals(s(R.string.reset_account_succ), clickToast(set, R.id.done_btn));
		Flow.call("User-login", "", "own@example.com", "mypass1");
	}

	@Test
	public void editAvatarSexBirthday() throws Exception {
		Activity main = Flow.main("prof@example.com", "Profiler");
		String[] user = { Preferences.getSessionId(main), Preferences.getSdid(main) };
		Flow.click(moreTab(main), R.id.user_info_layout);
		UserInfoActivity info = Flow.next(UserInfoActivity.class);
		Flow.click(info, R.id.user_sex_layout);
		// These dialog clicks do not go through clickToast, so the toast is reset by hand.
		ShadowToast.reset();
		// Item 1 in the sex dialog is stored as 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(s(R.string.update_user_succ), Flow.toast());
		assertEquals("2", Preferences.getSexNum(info));
		Flow.click(info, R.id.user_birth_layout);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here: 4 is May, so 1995, 4, 17 reaches the server as 1995-05-17.
		date.updateDate(1995, 4, 17);
		ShadowToast.reset();
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(s(R.string.update_user_succ), Flow.toast());
		Flow.click(info, R.id.setting_head_layout);
		pickPicture(info);
		ShadowToast.reset();
		crop(info, 200);
		assertEquals(s(R.string.update_user_succ), Flow.toast());
		JSONObject b = basic(user);
		assertEquals("2", b.optString("sex"));
		assertEquals("1995-05-17", b.optString("birthday"));
		assertTrue(b.optString("avatar_50").startsWith("http"));
		assertEquals(b.optString("avatar_50"), Preferences.getHeadImageUrl(info));
	}

	@Test
	public void changeNickname() {
		Activity main = Flow.main("nick@example.com", "Oldnick");
		Flow.click(moreTab(main), R.id.user_info_layout);
		UserInfoActivity info = Flow.next(UserInfoActivity.class);
		Flow.click(info, R.id.user_name_layout);
		UserNickActivity nick = Flow.next(UserNickActivity.class);
		assertEquals(s(R.string.enter_user_nick), clickToast(nick, R.id.top_right_btn));
		Flow.type(nick, R.id.user_nick_name_text, "Newnick");
		assertEquals(s(R.string.nick_modify_succ), clickToast(nick, R.id.top_right_btn));
		// The info screen shows the new nickname once the nick screen returns.
		assertTrue(Flow.text(info, R.id.user_name_text).contains("Newnick"));
		assertEquals("Newnick", basic(new String[] { Preferences.getSessionId(info), Preferences.getSdid(info) }).optString("nickname"));
	}

	@Test
	public void myPageCover() throws Exception {
		Activity main = Flow.main("cover@example.com", "Coverer");
		Flow.settle(1000);
		// The first tab after Flow.main is the user's own page, and tapping list item 0 opens the
		// cover photo dialog.
		Activity page = Flow.child(main);
		ListView list = ((PullToRefreshViewWithScroller) page.findViewById(R.id.swear_list)).getRefreshableView();
		list.performItemClick(null, 0, -1);
		pickPicture(page);
		// The cover is cropped to 1000 x 1000 rather than the 200 used for avatars.
		crop(page, 1000);
		// The banner URL arrives after the crop result, so the test waits for it.
		Flow.await(() -> Preferences.getUserBanner(page).startsWith("http"));
		String[] user = { Preferences.getSessionId(page), Preferences.getSdid(page) };
		assertEquals(Preferences.getUserBanner(page), basic(user).optString("banner"));
	}

	@Test
	public void logout() {
		Activity main = Flow.main("bye@example.com", "Leaver");
		// A local reminder with swear id 7, one hour ahead, which logout must remove.
		Alarm alarm = new Alarm();
		alarm.swearId = "7";
		alarm.time = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
		alarm.repeatType = "1";
		alarm.enable = true;
		Alarms.addAlarm(main, alarm);
		Activity more = moreTab(main);
		Flow.click(more, R.id.exit_login_btn);
		// Logout asks for confirmation, and the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.next(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertEquals("", Preferences.getSessionId(main));
		assertEquals("", Preferences.getEmail(main));
		assertEquals(0, Alarms.getAlarmCursorById(main.getContentResolver(), "7").getCount());
		// Logout also stops SwearService, taken as the next stopped service.
		assertEquals(SwearService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	/** Types the fields in order and clicks, expecting the toast. */
	private static void check(Activity a, int button, String toast, Object... idText) {
		// idText alternates a view id and its text, so its length must be even; fields keep
		// earlier text, so a later check retypes just what changes.
		for (int i = 0; i < idText.length; i += 2) {
			Flow.type(a, (Integer) idText[i], (String) idText[i + 1]);
		}
		assertEquals(toast, clickToast(a, button));
	}

	@Test
	public void checksOnSignInScreens() throws Exception {
		Flow.signIn("taken@example.com", "Taken");
		Preferences.clearLoginInfo(RuntimeEnvironment.getApplication());
		LoginActivity login = login();
		int user = R.id.login_main_name_text, pass = R.id.login_main_pass_text;
		check(login, R.id.login_btn, s(R.string.login_user_is_empty), user, "");
		check(login, R.id.login_btn, s(R.string.email_format_error), user, "taken");
		check(login, R.id.login_btn, s(R.string.login_pass_is_empty), user, "taken@example.com", pass, "");
		check(login, R.id.login_btn, "Wrong e-mail address or password", pass, "wrong1");
		Flow.click(login, R.id.sina_login);
		OtherLoginActivity web = Flow.next(OtherLoginActivity.class);
		String url = web.getIntent().getStringExtra("url");
		signInPage(url, "weibo-x");
		WebView view = (WebView) web.findViewById(R.id.mywebview);
		ShadowToast.reset();
		// This URL was already used once above, so its second redirect is refused as expired.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, signInPage(url, "weibo-x"));
		assertEquals("This sign-in page has expired, please try again", Flow.toast());
		Flow.click(web, R.id.top_left_btn);
		Flow.click(Flow.next(LoginActivity.class), R.id.register_btn);
		RegisterActivity reg = Flow.next(RegisterActivity.class);
		int email = R.id.register_edit_email, p1 = R.id.register_edit_pass, p2 = R.id.register_edit_confirm;
		// The register checks run: empty e-mail, empty password, mismatch, a 3-character password,
		// bad format, then the address taken at the start.
		check(reg, R.id.register_btn_confirm, s(R.string.email_is_empty));
		check(reg, R.id.register_btn_confirm, s(R.string.register_pass_is_empty), email, "taken@example.com");
		check(reg, R.id.register_btn_confirm, s(R.string.register_pass_is_not_confirm), p1, "secret1", p2, "secret2");
		check(reg, R.id.register_btn_confirm, s(R.string.register_pass_length), p1, "abc", p2, "abc");
		check(reg, R.id.register_btn_confirm, s(R.string.email_format_error), email, "taken", p1, "secret1", p2, "secret1");
		// Only the e-mail changes here; the matching secret1 passwords stay from the previous
		// check.
		check(reg, R.id.register_btn_confirm, "This e-mail address is already registered", email, "taken@example.com");
	}

	@Test
	public void checksOnAccountScreens() throws Exception {
		Flow.signIn("other@example.com", "Other");
		Activity main = Flow.main("check@example.com", "Checker");
		Flow.click(moreTab(main), R.id.update_password_layout);
		ResetPassActivity reset = Flow.next(ResetPassActivity.class);
		int cur = R.id.edit_current_pwd, n1 = R.id.edit_new_pwd, n2 = R.id.edit_new_pwd_again;
		// With nothing typed the current password is asked for first; later checks add new
		// passwords, a 3-character one, a mismatch, then a wrong current password with matching
		// better22 entries.
		check(reset, R.id.top_right_btn, s(R.string.enter_current_pass));
		check(reset, R.id.top_right_btn, s(R.string.newpwd_is_empty), cur, "secret1");
		check(reset, R.id.top_right_btn, s(R.string.new_pwd_hint), n1, "abc", n2, "abc");
		check(reset, R.id.top_right_btn, s(R.string.pwd_is_different), n1, "better22", n2, "better33");
		check(reset, R.id.top_right_btn, "The current password is wrong", cur, "wrong1", n2, "better22");
		Flow.click(Flow.child(main), R.id.user_info_layout);
		Flow.click(Flow.next(UserInfoActivity.class), R.id.user_name_layout);
		UserNickActivity nick = Flow.next(UserNickActivity.class);
		// Other is the nickname of the account signed in at the start, so it is refused as taken.
		check(nick, R.id.top_right_btn, "This nickname is already taken", R.id.user_nick_name_text, "Other");
		Flow.click(main, R.id.radio_my_page);
		Activity page = Flow.child(main);
		((PullToRefreshViewWithScroller) page.findViewById(R.id.swear_list)).getRefreshableView().performItemClick(null, 0, -1);
		// With external storage removed, the picked picture is answered with a toast asking for an
		// SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowToast.reset();
		pickPicture(page);
		assertEquals(s(R.string.please_enter_sdcard), Flow.toast());
	}

	@Test
	public void checksForThirdPartyAccount() {
		Activity more = moreTab(qqAccountMain());
		// A third-party account cannot change its password, so this row raises a toast.
		assertEquals(s(R.string.third_account_cannot), clickToast(more, R.id.update_password_layout));
		// Registers the address that the last check expects to be taken.
		Flow.call("User-reg", "", "taken@example.com", "secret1");
		Flow.click(more, R.id.bind_account_layout);
		BindThirdAccountsActivity accounts = Flow.next(BindThirdAccountsActivity.class);
		Flow.settle(1000);
		Flow.click(accounts, R.id.swear_account_layout);
		SettingEmailPwdActivity set = Flow.next(SettingEmailPwdActivity.class);
		int email = R.id.edit_email, p1 = R.id.edit_pwd, p2 = R.id.edit_pwd_again;
		check(set, R.id.done_btn, s(R.string.email_is_empty));
		// With just the first password typed, the mismatch check fires before the address is
		// checked on the server.
		check(set, R.id.done_btn, s(R.string.register_pass_is_not_confirm), email, "taken@example.com", p1, "secret1");
		check(set, R.id.done_btn, "This e-mail address is already registered", p2, "secret1");
	}
}
