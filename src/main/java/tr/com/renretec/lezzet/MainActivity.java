/*
 * The app's start: shows the shop's site, or the page of a tapped notification, in a WebView and
 * joins NativeNotices and PermissionFlow to the page and the activity lifecycle. Notifications
 * reopen a running instance through onNewIntent.
 */
package tr.com.renretec.lezzet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
  private WebView web; private NativeNotices notices; private PermissionFlow permissions;
  /**
   * A pending system request only survives a recreation from saved state; a new launch shows the
   * current step again.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state); notices = new NativeNotices(this); permissions = new PermissionFlow(this); web = new WebView(this); web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { notices.navigating(); }
      @Override public void onPageFinished(WebView view, String url) { notices.bind(url, CookieManager.getInstance().getCookie(url), view.getSettings().getUserAgentString()); }
    });
    setContentView(web); String url = NativeNotices.clickUrl(this, getIntent()); web.loadUrl(url != null ? url : "https://shop.example/"); permissions.start(state != null);
  }
  @Override protected void onResume() { super.onResume(); notices.resume(); }
  @Override protected void onPause() { notices.pause(); super.onPause(); }
  @Override protected void onDestroy() { notices.destroy(); super.onDestroy(); }
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); String url = NativeNotices.clickUrl(this, intent); if (url != null) web.loadUrl(url); }
  @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) { permissions.result(request); }
}
