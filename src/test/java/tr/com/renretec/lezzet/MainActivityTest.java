/*
 * The start and the permission walk-through, through the real MainActivity in Robolectric, with the
 * stand-in shop server of stubs/.
 */
package tr.com.renretec.lezzet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.ShopServer;

/**
 * Each test drives the real MainActivity under Robolectric and reads only the latest AlertDialog,
 * so assertions see just the permission step now on screen.
 */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
  /**
   * Gives null once the latest dialog is dismissed, which the tests read as no permission step
   * showing.
   */
  private static String title() { return dialog().isShowing() ? shadowOf(dialog()).getTitle().toString() : null; }
  /**
   * Idles the main looper after the click so whatever the button posted, such as the next dialog
   * or a system request, has run before the next assertion.
   */
  private static void click(int button) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
  /** Answers a system permission request as the system does, through the activity's result dispatch. */
  private static void answer(MainActivity activity, int code) { shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, null); }

  @Test public void startsOnTheShopPageWithTheFirstPermissionDialogAndLinks() throws Exception {
    // setup() runs create, start and resume; with no notification in the launch intent, the
    // default shop URL is the one loaded.
    String cookie = ShopServer.start().signIn(1); MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get(); WebView web = (WebView) shadowOf(activity).getContentView();
    assertEquals("https://shop.example/", shadowOf(web).getLastLoadedUrl()); assertEquals("1 / 5 · Bildirim izni", title());
    // Feeds the signed-in cookie through the page callbacks and waits until the stored account
    // becomes 1.
    NativeNoticesTest.load(web, "https://shop.example/", cookie); NativeNoticesTest.await(() -> NativeNoticesTest.prefs().getInt("account", 0) == 1);
  }

  @Test public void walksThroughTheFiveStepsAcrossLaunches() {
    // CAMERA is granted before the first launch; later, declining step 3 goes straight to step 5.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA"); MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(AlertDialog.BUTTON_POSITIVE); assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]); answer(activity, 7200);
    assertEquals("2 / 5 · Konum izni", title()); click(AlertDialog.BUTTON_NEGATIVE); assertEquals("3 / 5 · Galeri / resim izni", title());
    // A fresh launch, not a recreation, shows the step reached so far again instead of restarting
    // at step 1.
    Robolectric.buildActivity(MainActivity.class).setup(); assertEquals("3 / 5 · Galeri / resim izni", title());
    click(AlertDialog.BUTTON_NEGATIVE); assertEquals("5 / 5 · Mikrofon izni", title()); click(AlertDialog.BUTTON_NEGATIVE); assertEquals(null, title());
    // Once the last step is declined, later launches show no dialog at all.
    Robolectric.buildActivity(MainActivity.class).setup(); assertEquals(null, title());
  }

  @Test public void aPendingRequestSurvivesOnlyARecreation() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup(); click(AlertDialog.BUTTON_POSITIVE);
    // Right after recreation no dialog shows, because the request is still pending; answering it
    // then moves on to step 2.
    controller.recreate(); assertEquals(null, title()); answer(controller.get(), 7200); assertEquals("2 / 5 · Konum izni", title());
    click(AlertDialog.BUTTON_POSITIVE); answer(controller.get(), 7205);
    // A new launch after step 2's request was answered shows step 2 again.
    Robolectric.buildActivity(MainActivity.class).setup(); assertEquals("2 / 5 · Konum izni", title());
  }
}
