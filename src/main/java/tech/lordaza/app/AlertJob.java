/*
 * Runs the alert check as a scheduled job and keeps the job open until the check's callback
 * reports it finished, with no reschedule.
 */
package tech.lordaza.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class AlertJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        DeviceAlerts.check(this, () -> jobFinished(parameters, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return true;
    }
}
