/*
 * Builds and sends broadcast intents through the held context: one per download response, carrying
 * the result name and download id, and one job-finished indication carrying a scheduled job id,
 * which the job services listen for.
 */
package valnonix.apps.vd.dm.status;

import android.content.Context;
import android.content.Intent;

import valnonix.apps.vd.download.DownloadActions;

public final class DownloadBroadcaster {

  public Context context;

  public DownloadBroadcaster(Context context) {
    this.context = context;
  }

  public final void sendStarted(DownloadActions.ResultCode result, long downloadId) {
    // Each send method broadcasts under its own fixed action, and receivers filter by action.
    context.sendBroadcast(createDownloadIntent(DownloadActions.ACTION_DOWNLOAD_START_RESP, result, downloadId));
  }

  public final void sendRestarted(DownloadActions.ResultCode result, long downloadId) {
    context.sendBroadcast(createDownloadIntent(DownloadActions.ACTION_DOWNLOAD_RESTART_RESP, result, downloadId));
  }

  public final void sendPaused(DownloadActions.ResultCode result, long downloadId) {
    context.sendBroadcast(createDownloadIntent(DownloadActions.ACTION_DOWNLOAD_PAUSE_RESP, result, downloadId));
  }

  public final void sendResumed(DownloadActions.ResultCode result, long downloadId) {
    context.sendBroadcast(createDownloadIntent(DownloadActions.ACTION_DOWNLOAD_RESUME_RESP, result, downloadId));
  }


  public final void sendRemoved(DownloadActions.ResultCode result, long downloadId) {
    context.sendBroadcast(createDownloadIntent(DownloadActions.ACTION_DOWNLOAD_REMOVE_RESP, result, downloadId));
  }

  /**
   * Sends the job-finished action with SCHEDULED_JOB_ID_PARAM; the job receivers read it back with
   * -1 as the default.
   */
  public final void sendJobScheduled(int jobId) {
    context.sendBroadcast(createJobIntent(jobId));
  }

  private static Intent createDownloadIntent(String action, DownloadActions.ResultCode result,
                                             long downloadId) {
    Intent intent = createStatusIntent(action, result);
    // Stores the download id as a long, so readers must fetch it with a long getter.
    intent.putExtra("DOWNLOAD_ID_PARAM", downloadId);
    return intent;
  }

  private static Intent createJobIntent(int jobId) {
    // Carries no status extra, unlike the download responses.
    Intent intent = new Intent(DownloadActions.ACTION_DOWNLOAD_JOB_FINISHED_IND);
    intent.putExtra("SCHEDULED_JOB_ID_PARAM", jobId);
    return intent;
  }

  public static Intent createStatusIntent(String action, DownloadActions.ResultCode result) {
    Intent intent = new Intent(action);
    // The result travels as its enum constant name string, so renaming a ResultCode constant
    // changes what receivers see.
    intent.putExtra("RESPONSE_STATUS_PARAM", result.name());
    return intent;
  }
}
