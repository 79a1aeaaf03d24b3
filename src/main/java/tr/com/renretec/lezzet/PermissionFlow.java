/*
 * Walks the user through five permission prompts in a fixed order: notifications, location,
 * images, camera, microphone. The current step and a pending flag live in private preferences, so
 * the sequence resumes where it stopped across launches. next() shows an explanatory dialog per
 * step; every choice ends in advance(), directly or through result() once the system request
 * returns, and advance() chains to the next step.
 */
package tr.com.renretec.lezzet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

final class PermissionFlow {
  /**
   * BASE offsets request codes, so step 2 asks with BASE + 2 and result() maps it back; showing
   * blocks a second dialog while one is open.
   */
  private static final int BASE = 7200; private final Activity activity; private final SharedPreferences prefs; private boolean showing;
  PermissionFlow(Activity value) { activity = value; prefs = activity.getSharedPreferences("sarlak_permissions", Activity.MODE_PRIVATE); }
  /**
   * Below API 33 the notification step has nothing to request and returns an empty array; any step
   * above 3 falls through to the microphone.
   */
  private String[] permissions(int step) { if (step == 0) return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0]; if (step == 1) return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}; if (step == 2) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return new String[]{Manifest.permission.READ_MEDIA_IMAGES}; return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}; } if (step == 3) return new String[]{Manifest.permission.CAMERA}; return new String[]{Manifest.permission.RECORD_AUDIO}; }
  /**
   * pending marks a system request in flight; a non-fresh start discards it and shows the current
   * step again, while a fresh start waits for result() if one is pending.
   */
  void start(boolean fresh) { if (!fresh) prefs.edit().remove("pending").apply(); if (!prefs.getBoolean("pending", false)) next(); }
  private void next() {
    // A stored step of 5 or more means the flow is finished.
    if (showing || activity.isFinishing()) return; int step = prefs.getInt("step", 0); if (step >= 5) return;
    String[] titles = {"Bildirim izni", "Konum izni", "Galeri / resim izni", "Kamera izni", "Mikrofon izni"};
    String[] messages = {"İşletmenin sana özel mesajlarını ve genel duyurularını bildirim olarak almak için izin verebilirsin.", "Teslimat konumunu seçerken konumunu kullanabilirsin.", "QR fotoğrafı ve diğer resimleri seçmek için izin verebilirsin. Android sürümüne göre yalnızca seçtiğin fotoğraflara erişim de verebilirsin.", "İşletmenin ödeme QR'ını kamerayla okumak için izin verebilirsin.", "Mikrofon erişimine izin verebilirsin. QR ile ödeme mikrofon kullanmaz."};
    // A step whose permissions are already granted is skipped; location and partial media access count when any one is granted.
    String[] required = permissions(step); boolean granted = required.length > 0;
    if (step == 1) granted = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    else if (step == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) granted = activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
    else for (String permission : required) granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    // Titles number steps from one, so step 2 reads 3 / 5.
    if (granted) { advance(step); return; } showing = true;
    // Not cancelable, so only the buttons end it: skipping advances at once, an empty request
    // advances too, and otherwise pending is saved before the system request.
    new AlertDialog.Builder(activity).setTitle((step + 1) + " / 5 · " + titles[step]).setMessage(messages[step] + "\n\nİzin vermeden de uygulamaya devam edebilirsin.").setCancelable(false).setNegativeButton("Şimdilik geç", (dialog, which) -> { showing = false; advance(step); }).setPositiveButton(required.length == 0 ? "Devam et" : "İzin ver", (dialog, which) -> { showing = false; if (required.length == 0) advance(step); else { prefs.edit().putBoolean("pending", true).apply(); activity.requestPermissions(required, BASE + step); } }).show();
  }
  /**
   * Saving step + 1 with pending cleared lets a later start() continue from here; next() then runs
   * on the UI thread, where the dialog is built.
   */
  private void advance(int step) { prefs.edit().putInt("step", step + 1).putBoolean("pending", false).apply(); activity.runOnUiThread(this::next); }
  /**
   * Codes outside BASE to BASE + 4 belong elsewhere and return false; any answer, granted or
   * denied, moves to the next step.
   */
  boolean result(int request) { if (request < BASE || request >= BASE + 5) return false; showing = false; advance(request - BASE); return true; }
}
