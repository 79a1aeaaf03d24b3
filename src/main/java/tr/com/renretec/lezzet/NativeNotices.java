/*
 * Keeps the app's web account linked to a device token and turns new server messages into system
 * notifications. bind() runs on a single background executor: it reads the page's notification
 * configuration with the page cookies, registers the installation when the stored token is
 * missing, near expiry or for another account, and saves token, polling endpoint, expiry and
 * cursor in private preferences. While in the foreground, resume() drives a 15-second main-thread
 * ticker that polls through pollStored(); pause() hands polling to a periodic NoticeJobService
 * job. A generation counter discards background results after navigating() or destroy(), and
 * DELIVERY_LOCK keeps clear() from interleaving with token writes and notification delivery.
 */
package tr.com.renretec.lezzet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeNotices {
  private static final String CHANNEL = "sarlak_messages";
  /**
   * Job id used by schedule(), resume() and clear(), so scheduling again replaces the one periodic
   * job and cancelling reaches it.
   */
  private static final int JOB = 7310;
  /**
   * Guards writes of token, account and cursor and the showing or cancelling of notifications, so
   * clear() cannot run between a poll's token check and its display or cursor write.
   */
  private static final Object DELIVERY_LOCK = new Object();
  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Raised by navigating() and destroy(); a bind task remembers the value it started with and
   * abandons its work once they differ.
   */
  private volatile int generation;
  /**
   * Set by resume() and cleared by pause() and destroy(); the ticker stops re-posting itself once
   * it is false.
   */
  private boolean active;
  /**
   * Set once a valid token is known for the current page's account; the ticker polls only while it
   * holds.
   */
  private volatile boolean bound;
  /**
   * Keeps the application context rather than the caller's, and creates the notification channel
   * up front.
   */
  NativeNotices(Context value) { context = value.getApplicationContext(); channel(context); }
  // Only HTTPS on the default port to the site's own hosts is accepted.
  static boolean trusted(Uri uri) { return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443) && ("shop.example".equalsIgnoreCase(uri.getHost()) || "www.shop.example".equalsIgnoreCase(uri.getHost())); }
  /**
   * One store for installation id, account, token, endpoint, expiry and cursor, reachable from the
   * static paths without an instance.
   */
  private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("sarlak_notifications", Context.MODE_PRIVATE); }
  /**
   * Produces a 64-character lowercase hex string from 32 random bytes; the & 0xff keeps negative
   * bytes from printing sign-extended.
   */
  private static String random() { byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); StringBuilder builder = new StringBuilder(); for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return builder.toString(); }
  /**
   * Makes any running bind drop its results and stops ticker polls until a new bind confirms the
   * token.
   */
  void navigating() { generation++; bound = false; }
  void bind(final String pageUrl, final String cookies, final String userAgent) {
    final int run = generation; final Uri page = Uri.parse(pageUrl); if (!trusted(page)) return; final String endpoint = page.getScheme() + "://" + page.getAuthority() + "/notifications.php";
    // Every step re-checks the generation so results for a page that was left are dropped.
    executor.execute(() -> { try {
      // A 401 means the web session is signed out, so stored credentials and shown notifications
      // are dropped; other failures leave them as they are.
      Response configuration = request(endpoint + "?format=json", null, cookies, userAgent, null); if (run != generation) return; if (configuration.status == HttpURLConnection.HTTP_UNAUTHORIZED) { clear(); return; } if (configuration.status != HttpURLConnection.HTTP_OK || !configuration.json.optBoolean("ok")) return;
      // A stored token for the same account that stays valid more than a day past now (expiry is
      // in epoch seconds, 86400 added) skips registration. A different account clears the old
      // credentials first. The installation id is made once and survives clear(), so
      // re-registration reuses it.
      int account = configuration.json.getInt("account_id"); SharedPreferences values = prefs(context); if (values.getInt("account", 0) == account && !values.getString("token", "").isEmpty() && values.getLong("expires", 0L) > System.currentTimeMillis() / 1000 + 86400) { bound = true; return; } if (values.getInt("account", 0) != account) clear(); String installation = values.getString("installation", ""); if (installation.isEmpty()) { installation = random(); values.edit().putString("installation", installation).apply(); }
      // Only csrf is form-encoded; the account is an int and the installation is hex. The
      // generation is checked again just before the POST.
      String body = "action=register_device&account_id=" + account + "&csrf=" + encode(configuration.json.getString("csrf")) + "&installation=" + installation; if (run != generation) return; Response registration = request(endpoint, body, cookies, userAgent, null);
      // The polling endpoint comes from the server and must pass the same host check before it is
      // stored.
      if (run != generation || registration.status != HttpURLConnection.HTTP_OK || !registration.json.optBoolean("ok")) return; JSONObject result = registration.json; String nextEndpoint = result.getString("endpoint"); if (!trusted(Uri.parse(nextEndpoint))) return;
      // The cursor starts at latest_id, so messages that existed at registration are never shown;
      // the write sits under DELIVERY_LOCK behind a last generation check so a concurrent clear()
      // or navigation wins.
      synchronized (DELIVERY_LOCK) { if (run != generation) return; values.edit().putInt("account", account).putString("token", result.getString("device_token")).putString("endpoint", nextEndpoint).putLong("expires", result.getLong("expires_at")).putLong("cursor", result.getLong("latest_id")).apply(); bound = true; }
    } catch (Exception ignored) {} });
  }
  /**
   * Foreground polling takes over: the ticker restarts at once and the background job is cancelled
   * so the two don't both poll.
   */
  void resume() { active = true; handler.removeCallbacks(ticker); handler.post(ticker); JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE); if (scheduler != null) scheduler.cancel(JOB); }
  /**
   * schedule() registers the job only when a token is stored.
   */
  void pause() { active = false; handler.removeCallbacks(ticker); schedule(context); }
  /**
   * Raising generation makes a running bind drop its results, and the executor stops accepting
   * tasks.
   */
  void destroy() { active = false; generation++; handler.removeCallbacks(ticker); executor.shutdown(); }
  /**
   * Account, token, endpoint, expiry and cursor go while the installation id stays; the job is
   * cancelled too, so background polling stops with the credentials.
   */
  void clear() { bound = false; synchronized (DELIVERY_LOCK) { prefs(context).edit().remove("account").remove("token").remove("endpoint").remove("expires").remove("cursor").apply(); NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); if (manager != null) manager.cancelAll(); } JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE); if (scheduler != null) scheduler.cancel(JOB); }
  /**
   * Re-posts itself every 15 seconds while active even when unbound, so polling starts within one
   * tick after a bind; polls queue on the executor behind any pending bind work.
   */
  private final Runnable ticker = new Runnable() { @Override public void run() { if (!active) return; if (bound) executor.execute(() -> pollStored(context)); handler.postDelayed(this, 15000); } };
  static void schedule(Context context) {
    if (prefs(context).getString("token", "").isEmpty()) return; JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE); if (scheduler == null) return;
    // Periodic every 15 minutes on any network and persisted across reboots.
    scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, NoticeJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).setPersisted(true).build());
  }
  /**
   * static synchronized serializes polls from the ticker and from NoticeJobService on the class
   * lock, so two polls in this process never read the same cursor together. Nothing is requested
   * without a token, a trusted stored endpoint and an unexpired expiry.
   */
  static synchronized void pollStored(Context context) {
    SharedPreferences values = prefs(context); String token = values.getString("token", ""); String endpoint = values.getString("endpoint", ""); int account = values.getInt("account", 0); if (token.isEmpty() || !trusted(Uri.parse(endpoint)) || values.getLong("expires", 0L) <= System.currentTimeMillis() / 1000) return;
    try {
      // Up to three pages; a full page of 20 items means more may be waiting.
      for (int page = 0; page < 3 && !Thread.currentThread().isInterrupted(); ++page) {
        // Device-token requests carry no cookies. A token changed during the request means clear()
        // or re-registration happened, so the result is discarded. A 401 removes only the token,
        // which stops schedule() and makes the next bind register again for the same account.
        long after = values.getLong("cursor", 0); Response response = request(endpoint + "?after=" + after, null, null, "SarlakLezzet/1.4.0", token); if (!token.equals(values.getString("token", ""))) return; if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED) { values.edit().remove("token").apply(); return; } if (response.status != HttpURLConnection.HTTP_OK || !response.json.optBoolean("ok") || response.json.optInt("account_id") != account) return;
        JSONArray items = response.json.getJSONArray("items"); long newest = after;
        // An item is shown only when its id exceeds every id seen so far: with cursor 40 and ids
        // 41, 43, 42, the first two show and 42 is skipped. Token and account are re-read under
        // DELIVERY_LOCK so nothing appears after clear().
        for (int index = 0; index < items.length(); ++index) { JSONObject item = items.getJSONObject(index); long id = item.getLong("id"); if (!token.equals(values.getString("token", ""))) return; synchronized (DELIVERY_LOCK) { if (!token.equals(values.getString("token", "")) || account != values.getInt("account", 0)) return; if (id > newest) display(context, account, item); newest = Math.max(newest, id); } }
        // Comparing with the stored value keeps the cursor from moving backwards; saving after
        // every page keeps progress if a later page throws.
        synchronized (DELIVERY_LOCK) { if (!token.equals(values.getString("token", ""))) return; values.edit().putLong("cursor", Math.max(values.getLong("cursor", 0), newest)).apply(); }
        if (items.length() < 20) return;
      }
    } catch (Exception ignored) {}
  }
  /**
   * Channels exist only from API 26; display() calls this again for the job path, where no
   * instance ran the constructor.
   */
  private static void channel(Context context) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); if (manager != null) { NotificationChannel channel = new NotificationChannel(CHANNEL, "Sarlak Lezzet mesajları", NotificationManager.IMPORTANCE_DEFAULT); channel.setDescription("İşletmeden özel mesajlar ve genel duyurular"); manager.createNotificationChannel(channel); } }
  private static void display(Context context, int account, JSONObject item) throws Exception {
    // Without notification permission on API 33+ the item is dropped silently, yet the caller
    // still moves the cursor past it. The folded id serves as notification id and request code:
    // 2147483650 becomes 3, and a repeated id replaces the earlier notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return; Uri target = Uri.parse(item.getString("url")); if (!trusted(target)) return; channel(context); int id = (int) (item.getLong("id") % Integer.MAX_VALUE);
    // Distinct request codes keep each notification's extras apart under FLAG_UPDATE_CURRENT; the
    // account travels with the url so clickUrl() can reject clicks after an account change.
    PendingIntent pending = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("notification_url", target.toString()).putExtra("notification_account", account), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // VISIBILITY_PRIVATE keeps the message text off the lock screen; the big-text style shows the
    // whole body when expanded.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context); builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(item.getString("title")).setContentText(item.getString("body")).setStyle(new Notification.BigTextStyle().bigText(item.getString("body"))).setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); if (manager != null) manager.notify(id, builder.build());
  }
  /**
   * Returns the url only when it passes the host check and the account extra matches the stored
   * account; the -1 and 0 defaults differ, so a missing extra never matches an empty store.
   */
  static String clickUrl(Context context, Intent intent) { String value = intent.getStringExtra("notification_url"); if (value == null) return null; return trusted(Uri.parse(value)) && intent.getIntExtra("notification_account", -1) == prefs(context).getInt("account", 0) ? value : null; }
  private static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
  /**
   * The body is an empty object when the connection gives no stream.
   */
  private static final class Response { int status; JSONObject json; Response(int s, JSONObject j) { status = s; json = j; } }
  private static Response request(String value, String body, String cookies, String agent, String deviceToken) throws Exception {
    // The host check repeats here, so every address is verified; the thrown exception ends in the
    // caller's catch.
    if (!trusted(Uri.parse(value))) throw new SecurityException("Untrusted notification address"); HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
    // Redirects are not followed, so a 3xx comes back as a non-200 status that callers treat as
    // failure. A body turns the request into a form POST.
    try { connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(7000); connection.setReadTimeout(10000); connection.setRequestProperty("Accept", "application/json"); if (cookies != null) connection.setRequestProperty("Cookie", cookies); if (agent != null) connection.setRequestProperty("User-Agent", agent); if (deviceToken != null) connection.setRequestProperty("X-Sarlak-Device", deviceToken); if (body != null) { connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); } }
      // Error statuses are read from the error stream so a 401 body still reaches the caller.
      int status = connection.getResponseCode(); InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream(); if (input == null) return new Response(status, new JSONObject());
      // The size check runs after each 4 KiB chunk and throws once more than 256 KiB is buffered.
      // The body must be a JSON object, otherwise parsing throws and the caller gives up.
      try (ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] chunk = new byte[4096]; int read; while ((read = input.read(chunk)) != -1) { output.write(chunk, 0, read); if (output.size() > 256 * 1024) throw new IOException("Response too large"); } return new Response(status, new JSONObject(output.toString("UTF-8"))); } finally { if (input != null) input.close(); }
    } finally { connection.disconnect(); }
  }
}
