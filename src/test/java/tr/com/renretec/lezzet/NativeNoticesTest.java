/*
 * Notifications through MainActivity as the app joins the classes, against the stand-in
 * shop server of stubs/: linking, signing out, foreground and background polling, and opening a
 * notification.
 */
package tr.com.renretec.lezzet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.ShopServer;

/**
 * Each test opens a fresh MainActivity with notification permission granted. It links an account
 * by loading a page with a session cookie, then waits on the stored preferences, because linking
 * and polling finish in the background.
 */
@RunWith(RobolectricTestRunner.class)
public final class NativeNoticesTest {
  private ShopServer shop; private ActivityController<MainActivity> controller; private WebView web;
  /**
   * The preferences NativeNotices keeps its state in; the keys read here are account, token,
   * installation, endpoint, expires and cursor, with expires in epoch seconds.
   */
  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("sarlak_notifications", Context.MODE_PRIVATE); }
  private static List<Notification> shown() { return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications(); }
  private static JobScheduler jobs() { return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE); }
  /** A page that the WebView starts and finishes with the given cookie. */
  static void load(WebView web, String url, String cookie) { CookieManager.getInstance().setCookie(url, cookie); WebViewClient client = shadowOf(web).getWebViewClient(); client.onPageStarted(web, url, null); client.onPageFinished(web, url); }
  /** Lets 15 seconds pass on the main looper, so the ticker runs, until the background work shows. */
  static void await(BooleanSupplier condition) throws InterruptedException { for (int round = 0; round < 400 && !condition.getAsBoolean(); ++round) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); Thread.sleep(25); } assertTrue(condition.getAsBoolean()); }
  /**
   * Each call signs in a new session, so linking the same account twice gives two cookies; the
   * returned cookie is reused for later page loads.
   */
  private String link(int account) throws Exception { String cookie = shop.signIn(account); load(web, "https://shop.example/", cookie); await(() -> prefs().getInt("account", 0) == account); return cookie; }
  /**
   * The cursor holds the highest message id handled, so reaching the published id means a poll has
   * taken that message; the third message the server holds gets id 3, and the wait ends once
   * cursor is 3 or more.
   */
  private void publishAndAwait(int account, String title, String url) throws Exception { long id = shop.publish(account, title, title + " metni", url); await(() -> prefs().getLong("cursor", 0) >= id); }
  private static Set<String> titles() { Set<String> titles = new HashSet<>(); for (Notification notification : shown()) titles.add(notification.extras.getString(Notification.EXTRA_TITLE)); return titles; }

  @Before public void open() throws Exception {
    shop = ShopServer.start(); shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    controller = Robolectric.buildActivity(MainActivity.class).setup(); web = (WebView) shadowOf(controller.get()).getContentView();
  }

  @Test public void linksTheAccountAndRegistersOnlyWhenNeeded() throws Exception {
    String cookie = link(11); String token = prefs().getString("token", ""); String installation = prefs().getString("installation", "");
    // The server sets expiry 30 days ahead, so more than one day must be left.
    assertEquals("https://shop.example/notifications.php", prefs().getString("endpoint", "")); assertTrue(prefs().getLong("expires", 0) > System.currentTimeMillis() / 1000 + 86400);
    // A second page load with an unexpired registration keeps the same token.
    load(web, "https://shop.example/menu", cookie); publishAndAwait(11, "Sipariş", "https://shop.example/siparis"); assertEquals(token, prefs().getString("token", ""));
    // With only an hour left, a page load registers again and a new token replaces the old one.
    prefs().edit().putLong("expires", System.currentTimeMillis() / 1000 + 3600).commit(); load(web, "https://shop.example/", cookie); await(() -> !token.equals(prefs().getString("token", "")));
    // The installation id survives re-registration, and the one message published earlier is still
    // the only notification.
    assertEquals(installation, prefs().getString("installation", "")); assertEquals(1, shown().size());
    // Linking a different account removes the notifications posted for the previous one.
    link(12); assertTrue(shown().isEmpty());
  }

  @Test public void signingOutDropsCredentialsNotificationsAndTheJob() throws Exception {
    // Pausing while linked schedules exactly one background job.
    link(21); publishAndAwait(21, "Duyuru", "https://shop.example/"); String installation = prefs().getString("installation", ""); controller.pause(); assertEquals(1, jobs().getAllPendingJobs().size());
    // A cookie for no known session gets 401 from the server, which counts as signed out and
    // cancels the job.
    load(web, "https://shop.example/", "session=signed-out"); await(() -> jobs().getAllPendingJobs().isEmpty());
    // Everything tied to the account is removed, but the installation id is kept for the next
    // registration.
    for (String key : new String[]{"account", "token", "endpoint", "expires", "cursor"}) assertFalse(key, prefs().contains(key)); assertEquals(installation, prefs().getString("installation", "")); assertTrue(shown().isEmpty());
  }

  @Test public void showsNewMessagesInTheForeground() throws Exception {
    // Registration answers with latest_id, the count of messages already held, and the broadcast
    // published before linking is not shown; the server filters out the message for account 32,
    // leaving account 31's message and the later broadcast.
    shop.publish(0, "Eski duyuru", "Önceki", "https://shop.example/"); link(31); shop.publish(32, "Başkasına", "Başka hesap", "https://shop.example/"); shop.publish(31, "Sana özel", "Bugün indirim", "https://shop.example/kampanya"); publishAndAwait(0, "Yeni menü", "https://shop.example/menu");
    assertEquals(Set.of("Sana özel", "Yeni menü"), titles());
    // Each notification uses the sarlak_messages channel, repeats its text as big text, and opens
    // MainActivity.
    for (Notification notification : shown()) { assertEquals("sarlak_messages", notification.getChannelId()); assertEquals(notification.extras.getString(Notification.EXTRA_TEXT), notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()); assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName()); }
    // Without the permission the poll still moves the cursor past the message, but nothing new is
    // posted.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.POST_NOTIFICATIONS"); publishAndAwait(31, "İzinsiz", "https://shop.example/"); assertEquals(2, shown().size());
  }

  @Test public void pollsInTheBackgroundWhileAway() throws Exception {
    link(41); controller.pause(); JobInfo job = jobs().getAllPendingJobs().get(0);
    // 15 * 60 * 1000 is 900000 ms, a 15-minute period; the job is persisted and accepts any
    // network.
    assertEquals(NoticeJobService.class.getName(), job.getService().getClassName()); assertEquals(15 * 60 * 1000L, job.getIntervalMillis()); assertTrue(job.isPersisted()); assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    shop.publish(41, "Kurye yolda", "Siparişin çıktı", "https://shop.example/siparis"); NoticeJobService service = Robolectric.setupService(NoticeJobService.class);
    // onStartJob returns true, so the job finishes later; the test waits for jobFinished before
    // checking the posted title.
    assertTrue(service.onStartJob(null)); await(() -> shadowOf(service).getIsJobFinished()); assertEquals(Set.of("Kurye yolda"), titles());
    controller.resume(); assertTrue(jobs().getAllPendingJobs().isEmpty());
  }

  @Test public void openingANotificationLoadsItsPageForTheSameAccount() throws Exception {
    link(51); publishAndAwait(51, "Sipariş", "https://shop.example/siparis/7"); Intent intent = shadowOf(shown().get(0).contentIntent).getSavedIntent();
    // A running activity receives the intent through onNewIntent and loads its page.
    controller.newIntent(intent); assertEquals("https://shop.example/siparis/7", shadowOf(web).getLastLoadedUrl());
    // A cold launch with the same intent loads the page from onCreate too.
    MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get(); assertEquals("https://shop.example/siparis/7", shadowOf((WebView) shadowOf(opened).getContentView()).getLastLoadedUrl());
    // Once the stored account differs from the one in the intent, clickUrl gives null.
    prefs().edit().putInt("account", 52).commit(); assertNull(NativeNotices.clickUrl(controller.get(), intent));
  }

  @Test public void untrustedMessageAndNotificationUrlsAreIgnored() throws Exception {
    // A URL on another host is not posted, even one that begins with shop.example; only the
    // same-site message appears.
    link(61); shop.publish(61, "Sahte", "Dış adres", "https://shop.example.evil/"); publishAndAwait(61, "Gerçek", "https://shop.example/"); assertEquals(Set.of("Gerçek"), titles());
    // A plain http URL is rejected even with the linked account.
    Intent intent = new Intent().putExtra("notification_url", "http://shop.example/").putExtra("notification_account", 61); assertNull(NativeNotices.clickUrl(controller.get(), intent));
  }

  @Test public void aPollAnswering401RemovesOnlyTheToken() throws Exception {
    // pollStored has finished by the time it returns, since the asserts follow without waiting;
    // the server knows no token named stale and answers 401.
    link(71); prefs().edit().putString("token", "stale").commit(); NativeNotices.pollStored(RuntimeEnvironment.getApplication());
    // Only the token goes while account and endpoint stay, and without a token pausing schedules
    // no job.
    assertFalse(prefs().contains("token")); assertEquals(71, prefs().getInt("account", 0)); assertNotEquals("", prefs().getString("endpoint", "")); controller.pause(); assertTrue(jobs().getAllPendingJobs().isEmpty());
  }
}
