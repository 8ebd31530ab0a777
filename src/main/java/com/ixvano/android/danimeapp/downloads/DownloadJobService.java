/*
 * Registers a persisted JobScheduler job that needs any network connection, and on each run starts
 * the download service when conditions allow. schedule() builds the job under a fixed id. The
 * system later calls onStartJob, which checks DownloadJobGuard, the SDK level and connectivity,
 * using ConnectivityManager before API 29 and the app's Network helper from 29 on. It then asks
 * DownloadService.canStartDownload() before handing a DownloadService Intent to
 * AnimeDownloadServiceExecutor. Both callbacks return false, so the system treats each run as
 * already finished.
 */
package com.ixvano.android.danimeapp.downloads;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadServiceExecutor;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.network.Network;

import unnamed.DownloadJobGuard;

public class DownloadJobService extends JobService {
    /**
     * With a fixed id, scheduling again replaces the pending job instead of adding a second one.
     */
    private final static int JOB_ID = 1;

    /**
     * ジョブを設定する.
     * @param context コンテキスト
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // If getSystemService returns null, scheduling is skipped without any log entry.
        if (scheduler == null) {
            return;
        }
        Log.v("schedule job.");

        // ベースとなるジョブを作成.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, DownloadJobService.class));
        // 端末再起動後もジョブが復帰されるようにする.
        builder.setPersisted(true);
        // ネットワークの接続ガード (ネットワークに接続されている場合に実行).
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // ジョブスケジューラに登録.
        scheduler.schedule(builder.build());
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        // The guard can veto a run before any other check; false tells the system no work is still
        // in progress.
        if (DownloadJobGuard.INSTANCE.shouldSkip()) {
            return false;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 24) {
            // API 24 未満では何もしない
            return false;
        }
        // ネットワークを確認して、ネットワークが利用可能ならば DownloadService を起動する.
        if(sdkInt < 29) {
            // Below API 29 the NetworkInfo path is used, and a missing manager, no active network
            // or an unconnected network each end the run.
            NetworkInfo info;
            ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            info = manager.getActiveNetworkInfo();
            if (info == null) {
                return false;
            }
            if(!info.isConnected()) {
                return false;
            }
        } else {
            // The helper is created against the application context before getInstance is read, so
            // the instance exists when isNetworkOk is called.
            Network.createInstance(MyApplication.getInstance().getApplicationContext());
            Network networkHelper = Network.getInstance();
            if(!networkHelper.isNetworkOk()) {
                return false;
            }
        }
        Log.i("network connection changed, attempt to start DownloadService");

        // Connectivity alone is not enough; DownloadService decides whether a download may start
        // now.
        if (DownloadService.canStartDownload()) {
            AnimeDownloadServiceExecutor serviceExecutor = new AnimeDownloadServiceExecutor();
            serviceExecutor.execute(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class));
        }
        // Returns false even after starting the executor, because the download runs outside this
        // job and jobFinished is never called.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false here means the system does not reschedule a run it had to stop.
        if (DownloadJobGuard.INSTANCE.shouldSkip()) {
            return false;
        }
        /* NOP */
        return false;
    }
}
