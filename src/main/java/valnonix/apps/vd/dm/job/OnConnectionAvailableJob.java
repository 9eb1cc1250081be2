/*
 * Runs JobScheduler job 0, constrained only by network type, and when it starts tells
 * DownloadController to start scheduled job 0 while a job-finished receiver waits to close it. It
 * keeps the same receiver lifecycle as the charging job: register on start, release on stop,
 * destroy or finish.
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
import valnonix.apps.vd.util.NetworkChecker;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OnConnectionAvailableJob extends JobService {

  private static final String TAG = OnConnectionAvailableJob.class.getSimpleName() + "_DM";
  private ConnectionReceiver receiver;

  public static int getJobId() {
    return 0;
  }

  public static void scheduleOnConnection() {
    Logger.debug(TAG);
    JobInfo.Builder jobInfo =
        new JobInfo.Builder(0,
            new ComponentName(MyApplication.getInstance(), OnConnectionAvailableJob.class));
    // The policy is read once, at scheduling time: if any network is allowed the job waits for any
    // connection, otherwise only for an unmetered one, so a later policy change needs a new
    // schedule call.
    jobInfo.setRequiredNetworkType(NetworkChecker.isAnyNetworkAllowed() ?
        JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED);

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
    if (receiver == null) {
      receiver = new ConnectionReceiver(jobParameters);
      registerReceiver(receiver, new IntentFilter(DownloadActions.ACTION_DOWNLOAD_JOB_FINISHED_IND));
    } else {
      Logger.warning(TAG);
    }
    DownloadController downloadController = new DownloadController();
    downloadController.sendScheduledJobStart(0);
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    Logger.debug(TAG);
    releaseReceiver();
    DownloadController downloadController = new DownloadController();
    downloadController.sendScheduledJobShutdown(0);
    // Returning false tells the system not to retry this run; the controller is sent the shutdown
    // for job 0 instead.
    return false;
  }

  private void releaseReceiver() {
    if (receiver != null) {
      unregisterReceiver(receiver);
      receiver = null;
    }
  }

  final class ConnectionReceiver extends JobFinishedReceiver {
    public ConnectionReceiver(JobParameters parameters) {
      super(parameters);
    }
    @Override
    public final String getJobName() {
      return "OnConnectionAvailableJob";
    }

    @Override
    public final int resolveJobId(Intent intent) {
      // Reads the id that DownloadBroadcaster.createJobIntent stores, with -1 when the extra is
      // absent, which matches neither job id 0 nor 1.
      return intent.getExtras().getInt("SCHEDULED_JOB_ID_PARAM", -1);
    }

    @Override
    public final void finishJob(JobParameters params) {
      jobFinished(params, false);
      releaseReceiver();
    }

    @Override
    public final String getTag() {
      return TAG;
    }
  }
}
