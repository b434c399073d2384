/*
 * Robolectric tests of the More tab and the wall's topic screens. They cover activities, talent
 * rankings, score history, settings stored in preferences, account binding, sharing, the help,
 * about, feedback and agreement pages, and the back and volume keys. Most tests start with a
 * signed-in user through Flow.main and reach a screen through one of three helpers: moreTab,
 * fromMore or openFromTopicGrid. After acting, they check the UI and then the stored outcome. The
 * stored outcome is read from Preferences, the local database, server calls, or Store's static
 * lists, which are read through reflection. rows, texts and tag turn adapter contents into plain
 * values that the assertions compare.
 */
package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.renvanex.swear.AboutUsActivity;
import com.renvanex.swear.ActivityInfoActivity;
import com.renvanex.swear.ActivityListActivity;
import com.renvanex.swear.BindThirdAccountsActivity;
import com.renvanex.swear.DetailsCommActivity;
import com.renvanex.swear.FeedbackActivity;
import com.renvanex.swear.Flow;
import com.renvanex.swear.HelpActivity;
import com.renvanex.swear.Host;
import com.renvanex.swear.ImageSettingActivity;
import com.renvanex.swear.LoginActivity;
import com.renvanex.swear.MoreActivity;
import com.renvanex.swear.MsgSettingActivity;
import com.renvanex.swear.OtherLoginActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.RecommendAppActivity;
import com.renvanex.swear.RegisterActivity;
import com.renvanex.swear.ScoreHistoryActivity;
import com.renvanex.swear.TalentActivity;
import com.renvanex.swear.UnbindSnsActivity;
import com.renvanex.swear.UserAgreementActivity;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.server.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Activities, rankings, score, settings, account binding and the pages of the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
	/**
	 * A new Host rule object is made for each test, since JUnit creates a fresh test instance per
	 * method.
	 */
	@Rule
	public Host host = new Host();

	/**
	 * The Robolectric application context is used for preference reads and system services, which
	 * do not depend on any one activity.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	// ---------------------------------------------------------------- H. activities, rankings, score

	@Test
	public void activityListTagsOngoingAndEndedActivities() {
		// Cell 1 of the topic grid leads to the activity list. Cell 0 leads to the talent
		// rankings.
		Activity list = openFromTopicGrid(1, ActivityListActivity.class);
		ListAdapter a = rows(list, R.id.activity_list);
		// The server's list holds four activities. The first row is tagged as ongoing and the
		// fourth as ended.
		assertEquals(4, a.getCount());
		assertEquals(R.drawable.ondoing, tag(a.getView(0, null, null)));
		assertEquals(R.drawable.outtime, tag(a.getView(3, null, null)));
		assertEquals(list.getString(R.string.swear_activity_list), Flow.text(list, R.id.top_center_text));
	}

	@Test
	public void activityShowsItsIntroAndSwears() {
		String[] other = Flow.user("runner@example.com", "Runner");
		// The text sets a hashtag in "#...#" form, which ties this swear to the activity of the
		// same name shown on the info screen.
		Flow.call("Weibo-create", other[0], "#早起# up at six every day", "", "", "0");
		Activity list = openFromTopicGrid(1, ActivityListActivity.class);
		rows(list, R.id.activity_list).getView(0, null, null).performClick();
		Activity info = Flow.next(ActivityInfoActivity.class);
		// The info list fills in asynchronously, so the test waits for any row before reading the
		// title.
		Flow.await(() -> rows(info, R.id.pull_refresh_list).getCount() > 0);
		assertEquals("早起", Flow.text(info, R.id.top_center_text));
		// the header (intro) and the swears
		String shown = texts(Flow.list(info, R.id.pull_refresh_list).getAdapter());
		// The text combines the activity's intro header with the tagged swear and its author's
		// nickname.
		assertTrue(shown, shown.contains("每天七点前起床") && shown.contains("up at six every day") && shown.contains("Runner"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.top_right_btn).getVisibility());
	}

	@Test
	public void talentRankingsPutMeFirstThenTheTop() {
		String[] other = Flow.user("keeper@example.com", "Keeper");
		// A finished swear puts Keeper on the rankings, so the list gets two rows: my row and the
		// top entry.
		String id = ((JSONObject) Flow.call("Weibo-create", other[0], "No sweets", "", "", "0")).optString("weibo_id");
		Flow.call("Weibo-finish", other[0], id, "1");
		Activity talent = openFromTopicGrid(0, TalentActivity.class);
		ListView ranks = (ListView) talent.findViewById(R.id.ranking_list);
		Flow.await(() -> ranks.getAdapter() != null && ranks.getAdapter().getCount() == 2);
		String shown = texts(ranks.getAdapter());
		// My row comes first with "1+", followed by Keeper ranked 1. Each text ends in a newline,
		// which the assertion relies on.
		assertTrue(shown, shown.startsWith("1+\nMe\n") && shown.contains("\n1\nKeeper\n"));
		Flow.click(talent, R.id.tuzheng_btn);
		// After tuzheng_btn the same list is expected to show just one row.
		assertEquals(1, ranks.getAdapter().getCount());
	}

	@Test
	public void scoreHistoryListsTodaysEntriesAndMyPageTheScore() {
		String[] me = Flow.signIn("me@example.com", "Me");
		Flow.call("Weibo-create", me[0], "Read a book a week", "", "", "0");
		// Launches the app with the signed-in session, rather than through Flow.main, so My page
		// goes through its own startup.
		Flow.launch();
		Flow.settle(3000);
		Activity my = Flow.child(Flow.next(com.renvanex.swear.group.MainGroupActivity.class));
		// My page signs in again and keeps the new session (and the score) before the user taps
		Flow.await(() -> !Preferences.getSessionId(app).equals(me[0]));
		Flow.click(my, R.id.score_layout);
		Activity history = Flow.next(ScoreHistoryActivity.class);
		ListView days = (ListView) history.findViewById(R.id.history_list);
		// Every score entry is from today, so the history shows a single day.
		Flow.await(() -> days.getAdapter().getCount() == 1);
		String shown = texts(days.getAdapter());
		// The new swear's +5 appears above the registration's +10, and registration closes the
		// list.
		assertTrue(shown, shown.contains("+5\nNew swear\n") && shown.endsWith("+10\nRegistration\n"));
		Flow.click(history, R.id.top_right_btn); // help on score
		WebView help = (WebView) Flow.next(HelpActivity.class).findViewById(R.id.helpwebview);
		assertEquals("http://app.pledge.example/api/help#3", shadowOf(help).getLastLoadedUrl());
		Flow.click(history, R.id.top_left_btn);
		assertTrue(history.isFinishing());
		Flow.resume(my);
		// The two entries add up to 5 + 10 = 15, which My page shows after it is resumed.
		assertEquals("15", Flow.text(my, R.id.scrore_text));
	}

	// ---------------------------------------------------------------- I. settings, binding, sharing

	@Test
	public void bindSinaAndQqThenUnbindSina() throws Exception {
		Activity bind = fromMore(R.id.bind_account_layout, BindThirdAccountsActivity.class);
		// The account line shows the signed-in e-mail once the bindings have loaded.
		Flow.await(() -> Flow.text(bind, R.id.bind_info).equals("me@example.com"));
		Flow.await(() -> Flow.text(bind, R.id.bind_sina_btn).equals(bind.getString(R.string.setting_bind)));
		// Sina: the auth page in OtherLoginActivity's WebView, which the server's page sends back to shiyou-uri://
		Flow.click(bind, R.id.bind_sina_btn);
		OtherLoginActivity login = Flow.next(OtherLoginActivity.class);
		WebView web = (WebView) login.findViewById(R.id.mywebview);
		// The WebView's last loaded address is the site's sign-in page. Signing in there as
		// weibo_fan yields the app's redirect address.
		String redirect = signInPage(shadowOf(web).getLastLoadedUrl(), "weibo_fan");
		// The redirect is handed straight to the WebView client, which must complete the binding
		// and toast success.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		assertEquals(login.getString(R.string.bind_success), Flow.toast());
		// Going back to the bindings screen lets it reload and show the bound nickname.
		Flow.back(bind, login);
		Flow.await(() -> Flow.text(bind, R.id.sina_text).equals("Sina(weibo_fan)"));
		assertEquals(bind.getString(R.string.unbind), Flow.text(bind, R.id.bind_sina_btn));
		// QQ: the Tencent SDK signs in, then Sns-bindByClient
		Flow.click(bind, R.id.bind_qq_btn);
		// The qq button signs in without a web page, and the text then shows the qq nickname.
		Flow.await(() -> Flow.text(bind, R.id.qq_text).startsWith("QQ(QQ user"));
		// unbind Sina after the confirm dialog
		Flow.click(bind, R.id.bind_sina_btn);
		// Unbinding asks first, through a dialog whose title names the site.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bind.getString(R.string.unbind_alert_sina), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.await(() -> Flow.text(bind, R.id.bind_sina_btn).equals(bind.getString(R.string.setting_bind)));
		JSONArray sites = (JSONArray) Flow.call("Sns-getSetting1_3", Preferences.getSessionId(app));
		// After the unbinding, the server lists only the sites still bound, in its own order.
		assertEquals("[\"qq\",\"qzone\"]", sitesOf(sites));
	}

	@Test
	public void soundShockAndBackBoxesAreStored() {
		Activity more = moreTab();
		// Each tick toggles a box that starts checked. Sound and back end unchecked, while shock
		// is left alone and stays on.
		tick(more, R.id.sound_checkbox);
		tick(more, R.id.back_checkbox);
		assertFalse(Preferences.isSoundOn(app));
		assertTrue(Preferences.isShockOn(app));
		assertFalse(Preferences.isBackOn(app));
		// A freshly started More screen must restore every box from the stored preferences.
		Activity again = Flow.start(new Intent(app, MoreActivity.class));
		assertFalse(((CheckBox) again.findViewById(R.id.sound_checkbox)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.shock_checkbox)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.back_checkbox)).isChecked());
	}

	@Test
	public void reminderBoxesSaveAndShowTheirValues() {
		Activity more = moreTab();
		Flow.click(more, R.id.type_info_layout);
		Activity setting = Flow.next(MsgSettingActivity.class);
		tick(setting, R.id.swear_end_checkbox);
		tick(setting, R.id.selfmsg_checkbox);
		// Two of the three reminder boxes are turned off. The gift reminder is untouched and stays
		// on.
		assertFalse(Preferences.getEndReminder(app));
		assertFalse(Preferences.getChatReminder(app));
		assertTrue(Preferences.getPresentReminder(app));
		// The settings screen is opened again from More, so its boxes are read back from
		// preferences.
		Flow.click(more, R.id.type_info_layout);
		Activity again = Flow.next(MsgSettingActivity.class);
		assertFalse(((CheckBox) again.findViewById(R.id.swear_end_checkbox)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.selfmsg_checkbox)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.gift_checkbox)).isChecked());
	}

	@Test
	public void imageQualityChoiceIsStored() {
		Activity more = moreTab();
		Flow.click(more, R.id.image_quality_setting);
		Activity setting = Flow.next(ImageSettingActivity.class);
		// With no choice stored, the auto option starts checked.
		assertTrue(((CheckBox) setting.findViewById(R.id.auto_check)).isChecked());
		tick(setting, R.id.hd_check);
		// Choosing HD stores image type 1 and unchecks auto, so exactly one option stays checked.
		assertEquals(1, Preferences.getImageType(app));
		assertFalse(((CheckBox) setting.findViewById(R.id.auto_check)).isChecked());
		Flow.click(more, R.id.image_quality_setting);
		Activity again = Flow.next(ImageSettingActivity.class);
		assertTrue(((CheckBox) again.findViewById(R.id.hd_check)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.auto_check)).isChecked());
	}

	@Test
	public void clearCacheEmptiesTheLocalTables() {
		Activity more = moreTab();
		SQLiteDatabase db = SwearOpenHelper.getInstance(app).getWritableDatabase();
		// A row is inserted first so the test can show that clearing really empties email_info.
		db.execSQL("INSERT INTO email_info (email_addr) VALUES (?)", new Object[] { "me@example.com" });
		Flow.click(more, R.id.clear_cache_layout);
		// Clearing finishes before its success toast is shown.
		assertEquals(more.getString(R.string.delete_cookies_succ), Flow.toast());
		// the app closes the database when it is done with it
		db = SwearOpenHelper.getInstance(app).getReadableDatabase();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "email_info"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "user_info"));
	}

	@Test
	public void shareTheAppWithFriends() {
		Activity more = moreTab();
		// A linked site is needed to share. Without one, errorsAreShown expects the no-bind toast.
		Flow.call("Sns-bindByClient", Preferences.getSessionId(app), "qq", "qq-openid-7", "token", "7776000");
		Flow.click(more, R.id.share_to_friends_layout);
		DetailsCommActivity share = Flow.next(DetailsCommActivity.class);
		assertEquals(share.getString(R.string.share_to_friends), Flow.text(share, R.id.top_center_text));
		Flow.settle(1000);
		Flow.click(share, R.id.top_right_btn);
		// Sending closes the share screen, and the test waits for that before reading the server's
		// records.
		Flow.await(share::isFinishing);
		// Store keeps the received shares in a static list, which is read by reflection since it
		// is not public.
		List<JSONObject> shares = ReflectionHelpers.getStaticField(Store.class, "shares");
		assertEquals(share.getString(R.string.send_share_to_friends), shares.get(0).optString("content"));
		// The recorded share must carry the app's share text and app "1".
		assertEquals("1", shares.get(0).optString("app"));
	}

	@Test
	public void recommendedAppsListAndOpenTheirLink() {
		Activity more = moreTab();
		// the code always hides the row (isShow = false); its click stands in for the user's tap
		assertEquals(View.GONE, more.findViewById(R.id.recommend_app_layout).getVisibility());
		Flow.click(more, R.id.recommend_app_layout);
		Activity apps = Flow.next(RecommendAppActivity.class);
		ListView list = (ListView) apps.findViewById(R.id.recommend_app_list);
		// The three recommended apps arrive asynchronously, so the test waits for the adapter to
		// fill.
		Flow.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertTrue(texts(list.getAdapter()).startsWith("每日记账\n随手记下每一笔开销\n"));
		// A null view is enough here because the item click only uses the position.
		list.performItemClick(null, 0, 0);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Tapping an app starts an activity whose data is that app's link.
		assertEquals("http://res.swear.example/apps/notes", view.getDataString());
	}

	// ---------------------------------------------------------------- J. pages

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		Activity help = fromMore(R.id.help_layout, HelpActivity.class);
		WebView web = (WebView) help.findViewById(R.id.helpwebview);
		// Opened from More, help loads section #0. Score history opens section #3.
		assertEquals("http://app.pledge.example/api/help#0", shadowOf(web).getLastLoadedUrl());
		assertEquals(help.getString(R.string.help_str), Flow.text(help, R.id.top_center_text));
		// the page the server serves at that address, with the section it opens
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		assertEquals(200, page.getResponseCode());
		// The served page must contain the anchor named "0" that the fragment points to.
		assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("<a name=\"0\">"));
	}

	@Test
	public void aboutUsShowsTheAppAndItsVersion() {
		Activity about = fromMore(R.id.about_us_layout, AboutUsActivity.class);
		String shown = Flow.texts(about.getWindow().getDecorView());
		// The decor view's text must include the about text, the app's name and its version.
		assertTrue(shown, shown.contains(about.getString(R.string.about_us_text)) && shown.contains("Swear") && shown.contains("1.6.3.4"));
	}

	@Test
	public void feedbackReachesTheServer() {
		Activity feedback = fromMore(R.id.feed_back_layout, FeedbackActivity.class);
		Flow.type(feedback, R.id.feed_back_edit, "Please add a dark theme");
		Flow.click(feedback, R.id.top_right_btn);
		assertEquals(feedback.getString(R.string.feed_back_succ), Flow.toast());
		assertTrue(feedback.isFinishing());
		List<JSONObject> held = ReflectionHelpers.getStaticField(Store.class, "feedback");
		assertEquals("Please add a dark theme", held.get(0).optString("content"));
		// Besides the content, the server records the version "v1.0".
		assertEquals("v1.0", held.get(0).optString("version"));
	}

	@Test
	public void userAgreementOpensFromRegister() {
		// Marking the guide as shown lets the launch go to the login screen.
		Preferences.setHasShowGuide(app, true);
		Flow.launch();
		Flow.settle(3000);
		Activity login = Flow.next(LoginActivity.class);
		Flow.click(login, R.id.register_btn);
		Activity register = Flow.next(RegisterActivity.class);
		TextView link = (TextView) register.findViewById(R.id.register_agreement_text);
		((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
		// Clicking the first clickable span of the agreement text opens the agreement screen.
		Activity agreement = Flow.next(UserAgreementActivity.class);
		WebView web = (WebView) agreement.findViewById(R.id.agree_webview);
		// The agreement is a page bundled in the app's assets, not fetched from the server.
		assertEquals("file:///android_asset/xieyi.htm", shadowOf(web).getLastLoadedUrl());
		assertEquals(agreement.getString(R.string.app_user_agreement), Flow.text(agreement, R.id.top_center_text));
	}

	// ---------------------------------------------------------------- error paths

	@Test
	public void errorsAreShown() {
		// feedback with nothing written
		Activity more = moreTab();
		Flow.click(more, R.id.feed_back_layout);
		Activity feedback = Flow.next(FeedbackActivity.class);
		Flow.click(feedback, R.id.top_right_btn);
		// An empty feedback is rejected on the device with the content-is-empty toast.
		assertEquals(feedback.getString(R.string.content_is_empty), Flow.toast());
		// sharing with no linked site
		Flow.click(more, R.id.share_to_friends_layout);
		Activity share = Flow.next(DetailsCommActivity.class);
		Flow.settle(1000);
		Flow.click(share, R.id.top_right_btn);
		// This user has bound no site, so sending a share is refused.
		assertEquals(share.getString(R.string.no_share_bind), Flow.toast());
	}

	@Test
	public void offlineActivityListOffersRefresh() {
		AdapterView<?> grid = topicGrid();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so it can be restored after the offline part.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		grid.performItemClick(null, 1, 1);
		Activity list = Flow.next(ActivityListActivity.class);
		// Opened offline, the list shows the not-connected toast and a visible refresh image
		// instead of rows.
		assertEquals(list.getString(R.string.network_is_not_connecting), Flow.toast());
		assertEquals(View.VISIBLE, list.findViewById(R.id.refresh_image_view).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		Flow.click(list, R.id.refresh_image_view);
		// Once the network is back, one tap on the refresh image loads all four rows and hides the
		// image.
		Flow.await(() -> rows(list, R.id.activity_list).getCount() == 4);
		assertEquals(View.GONE, list.findViewById(R.id.refresh_image_view).getVisibility());
	}

	@Test
	public void lastLinkedSiteOfQqAccountIsKeptByTheServer() {
		// The account has only the qq site linked, so it has neither an e-mail nor a second site.
		Activity bind = qqAccountBindings(null);
		Flow.await(() -> Flow.text(bind, R.id.bind_qq_btn).equals(bind.getString(R.string.unbind))
				&& Flow.text(bind, R.id.bind_info).equals(bind.getString(R.string.no_setting)));
		// the sites not linked show their names beside "Bind"
		assertEquals(bind.getString(R.string.sina) + bind.getString(R.string.renren), Flow.text(bind, R.id.sina_text) + Flow.text(bind, R.id.renren_text));
		Flow.click(bind, R.id.bind_qq_btn);
		Activity unbind = Flow.next(UnbindSnsActivity.class);
		Flow.click(unbind, R.id.unbind_btn);
		// Unbinding the last linked site of an account without an e-mail is refused, and the user
		// is asked to set an e-mail address and password first.
		assertTrue(Flow.toast().startsWith("Set an e-mail address and password"));
	}

	@Test
	public void qqAccountUnbindingSinaLeavesQqAsTheLastSite() {
		Activity bind = qqAccountBindings("sina");
		Flow.await(() -> Flow.text(bind, R.id.bind_sina_btn).equals(bind.getString(R.string.unbind)));
		Flow.click(bind, R.id.bind_sina_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.await(() -> Flow.text(bind, R.id.bind_sina_btn).equals(bind.getString(R.string.setting_bind)));
		Flow.click(bind, R.id.bind_qq_btn);
		// With sina unbound, qq is the last site left, so its button opens the unbind screen.
		Flow.next(UnbindSnsActivity.class);
	}

	@Test
	public void backTwiceClosesTheAppAfterEveryHint() throws Exception {
		Activity main = Flow.main("me@example.com", "Me");
		Flow.click(main, R.id.radio_more);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Each of three single presses only shows the hint. The 2500 ms sleep lets the hint's time
		// run out, so the next press counts as a first press again.
		for (int i = 0; i < 3; i++) {
			main.dispatchKeyEvent(back);
			assertFalse(main.isFinishing());
			Thread.sleep(2500); // the hint's time is over
		}
		main.dispatchKeyEvent(back);
		// Two presses within the hint's time close the app.
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void volumeKeysKeepTheirUseOnMyPageAndMore() {
		Activity main = Flow.main("me@example.com", "Me");
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// false means the key was not consumed, so the system keeps its volume handling on My page
		// and on More alike.
		assertFalse(Flow.child(main).dispatchKeyEvent(volume));
		Flow.click(main, R.id.radio_more);
		assertFalse(Flow.child(main).dispatchKeyEvent(volume));
	}

	// ---------------------------------------------------------------- helpers

	/** A new QQ account, stored as BindAccountActivity stores it, with another site linked if given: its bindings screen. */
	private Activity qqAccountBindings(String site) {
		// The first call has no session and signs up a new account through the qq site. Its reply
		// carries the ssid, sdid and profile that are stored below.
		JSONObject qq = (JSONObject) Flow.call("Sns-bindByClient", "", "NEW", "qq", "", "", "qq-openid-9", "token", "7776000");
		if (site != null) {
			// The optional second site is linked to the new session. Its openid is made from the
			// site name, for example "sina-openid-1".
			Flow.call("Sns-bindByClient", qq.optString("ssid"), site, site + "-openid-1", "token", "7776000");
		}
		Preferences.setHasShowGuide(app, true);
		// The new account is written into preferences as a sign-in, so the launch opens the main
		// tabs directly.
		Preferences.saveLoginInfo(app, qq.optString("ssid"), qq.optString("sdid"), "", "");
		Preferences.saveSnsUserInfo(app, qq.optString("opennick"), qq.optString("openavatar"), qq.optInt("opensex"), qq.optString("auto_key"));
		Preferences.saveUserInfo(app, qq.optString("opennick"), "1", "");
		Flow.launch();
		Flow.settle(3000);
		// The main tabs are reached after the launch, and the More tab's account row then opens
		// the bindings screen.
		Activity main = Flow.next(com.renvanex.swear.group.MainGroupActivity.class);
		Flow.click(main, R.id.radio_more);
		Flow.click(Flow.child(main), R.id.bind_account_layout);
		return Flow.next(BindThirdAccountsActivity.class);
	}


	/** The main tabs of a signed-in user with the More tab shown. */
	private static Activity moreTab() {
		// Flow.main signs the user in. The More tab's activity is then the child shown after the
		// radio click.
		Activity main = Flow.main("me@example.com", "Me");
		Flow.click(main, R.id.radio_more);
		return Flow.child(main);
	}

	private static <T extends Activity> T fromMore(int row, Class<T> screen) {
		// Works for every More row that starts a screen of its own.
		Flow.click(moreTab(), row);
		return Flow.next(screen);
	}

	/** The grid of the wall's topic page, loaded. */
	private static AdapterView<?> topicGrid() {
		Activity main = Flow.main("me@example.com", "Me");
		Flow.click(main, R.id.radio_wall_page);
		// The wall tab hosts another group, so the topic screen sits two child levels down.
		Activity topic = Flow.child(Flow.child(main));
		AdapterView<?> grid = (AdapterView<?>) topic.findViewById(R.id.topicGridView);
		// The wait ends once the grid has more than two cells, so cells 0 and 1 can then be
		// tapped.
		Flow.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 2);
		return grid;
	}

	/** The topic grid's cell at position, tapped. */
	private static <T extends Activity> T openFromTopicGrid(int position, Class<T> screen) {
		// A null view is passed, which works because the grid's listener depends on the position.
		topicGrid().performItemClick(null, position, position);
		return Flow.next(screen);
	}


	/** A check box clicked (it has no click listener of its own, only a checked one). */
	private static void tick(Activity a, int id) {
		// performClick toggles the box, and its checked listener saves the new state.
		a.findViewById(id).performClick();
	}

	/** The rows of a pull-to-refresh list, without the list's own header and footer. */
	private static ListAdapter rows(Activity a, int id) {
		ListView lv = Flow.list(a, id);
		Flow.await(() -> lv.getAdapter() != null);
		// Requires the list to have a header or footer, so that getAdapter returns a
		// HeaderViewListAdapter. The wrapped adapter counts only the data rows.
		return ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static int tag(View row) {
		// Reports the resource id the row's tag image was created from, which is compared with a
		// drawable id.
		return shadowOf(((android.widget.ImageView) row.findViewById(R.id.activity_tag)).getDrawable()).getCreatedFromResId();
	}

	private static String texts(ListAdapter a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is built fresh with getView, so rows scrolled out of view are included too.
			sb.append(Flow.texts(a.getView(i, null, null)));
		}
		return sb.toString();
	}

	private static String sitesOf(JSONArray settings) {
		JSONArray sites = new JSONArray();
		for (int i = 0; i < settings.length(); i++) {
			// Only entries with is_bind 1 are kept, in the server's order. For example, two bound
			// entries give ["qq","qzone"].
			if (settings.optJSONObject(i).optInt("is_bind") == 1) {
				sites.put(settings.optJSONObject(i).optString("site"));
			}
		}
		return sites.toString();
	}

	/** Signs in on the server's stand-in site page as name; returns the address it redirects to. */
	private static String signInPage(String url, String name) throws Exception {
		// Adds the name as one more query parameter, so the address must already hold a query
		// string.
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&name=" + name).openConnection();
		// Redirects are not followed, so the 302 status and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}
}
