/*
 * Runs JobScheduler job 1, either once the device is charging or after a short deadline, and uses
 * it to signal DownloadController. onStartJob registers a job-finished receiver, asks the
 * controller to start job 1 and keeps the job open until the receiver closes it through
 * jobFinished. The receiver field is the shared state: onStopJob, onDestroy and finishJob all
 * unregister it through releaseReceiver, which does nothing when it is already null.
 */
package valnonix.apps.vd.dm.job;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.RequiresApi;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.job.JobFinishedReceiver;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OnBatteryChargedJobService extends JobService {

  private static final String TAG = OnBatteryChargedJobService.class.getSimpleName() + "_DM";
  private ChargingReceiver receiver;

  public static int getJobId() {
    return 1;
  }

  public static void scheduleWhenCharging() {
    Logger.debug(TAG);
    // Both schedule methods use id 1, so calling either replaces any pending job 1 that the other
    // scheduled.
    JobInfo.Builder jobInfo =
        new JobInfo.Builder(1,
            new ComponentName(MyApplication.getInstance(), OnBatteryChargedJobService.class));
    jobInfo.setRequiresCharging(true);

    ((JobScheduler) MyApplication.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE))
        .schedule(jobInfo.build());
  }

  public static void scheduleWithDeadline() {
    Logger.debug(TAG);
    // setOverrideDeadline takes milliseconds, so with no other constraint set the job runs within
    // about half a second.
    final int JOB_DEADLINE_TIME = 500;
    JobInfo.Builder jobInfo =
        new JobInfo.Builder(1,
            new ComponentName(MyApplication.getInstance(), OnBatteryChargedJobService.class));
    jobInfo.setOverrideDeadline(JOB_DEADLINE_TIME);

    ((JobScheduler) MyApplication.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE))
        .schedule(jobInfo.build());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.debug(TAG);
    releaseReceiver();
  }

  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    Logger.debug(TAG);
    // A second start while a receiver is still registered keeps the old receiver and only logs a
    // warning, but still sends the start request.
    if (receiver == null) {
      receiver = new ChargingReceiver(jobParameters);
      registerReceiver(receiver, new IntentFilter(DownloadActions.ACTION_DOWNLOAD_JOB_FINISHED_IND));
    } else {
      Logger.warning(TAG);
    }
    DownloadController downloadController = new DownloadController();
    downloadController.sendScheduledJobStart(1);
    // True keeps the job running after return; it ends only when finishJob calls jobFinished or
    // the system stops it.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    Logger.debug(TAG);
    releaseReceiver();
    DownloadController downloadController = new DownloadController();
    downloadController.sendScheduledJobShutdown(1);
    return false;
  }

  private void releaseReceiver() {
    if (receiver != null) {
      unregisterReceiver(receiver);
      receiver = null;
    }
  }

  final class ChargingReceiver extends JobFinishedReceiver {
    public ChargingReceiver(JobParameters parameters) {
      super(parameters);
    }
    @Override
    public final String getJobName() {
      return "OnBatteryCharged";
    }

    @Override
    public final int resolveJobId(Intent intent) {
      return intent.getExtras().getInt("SCHEDULED_JOB_ID_PARAM", -1);
    }

    @Override
    public final void finishJob(JobParameters params) {
      // False asks the system not to reschedule; the receiver is then unregistered so this service
      // stops reacting to job-finished broadcasts.
      jobFinished(params, false);
      releaseReceiver();
    }

    @Override
    public final String getTag() {
      return TAG;
    }
  }
}
