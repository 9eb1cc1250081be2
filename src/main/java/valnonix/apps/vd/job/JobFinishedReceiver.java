/*
 * Broadcast receiver that finishes one scheduled job when a matching broadcast arrives. Subclasses
 * supply how the job id is read from the intent, the log tag, the job name and the finishing
 * action. onReceive compares the extracted id with the id in the stored JobParameters.
 */
package valnonix.apps.vd.job;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import valnonix.apps.libcommon.log.Logger;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class JobFinishedReceiver extends BroadcastReceiver {

	private JobParameters jobParameters;

	public JobFinishedReceiver(JobParameters jobParameters) {
		super();
		this.jobParameters = jobParameters;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts carrying any other job id are ignored, so each instance reacts only for the
		// job it was built with.
		if (resolveJobId(intent) == jobParameters.getJobId()) {
			String tag = getTag();
			// the message is built but only the tag is logged
			new StringBuilder("Received ").append(getJobName()).append(" finished indication");
			Logger.debug(tag);
			finishJob(jobParameters);
		}
	}

	protected abstract int resolveJobId(Intent intent);

	protected abstract String getTag();

	protected abstract String getJobName();

	protected abstract void finishJob(JobParameters jobParameters);

}
