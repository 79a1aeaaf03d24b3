/*
 * Runs one stored-token poll per scheduled job on its own thread and reports completion to the
 * scheduler.
 */
package tr.com.renretec.lezzet;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class NoticeJobService extends JobService {
  private volatile boolean stopped; private Thread worker;
  /**
   * Returning true keeps the job open until jobFinished; a stopped job skips that call because
   * onStopJob already answered.
   */
  @Override public boolean onStartJob(JobParameters parameters) { stopped = false; worker = new Thread(() -> { NativeNotices.pollStored(getApplicationContext()); if (!stopped) jobFinished(parameters, false); }, "sarlak-notifications"); worker.start(); return true; }
  @Override public boolean onStopJob(JobParameters parameters) { stopped = true; Thread current = worker; if (current != null) current.interrupt(); return true; }
}
