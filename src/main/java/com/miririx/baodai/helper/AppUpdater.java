/*
 * Compares a server-reported version code with the installed one and, when the server's is higher,
 * prompts the user, downloads the APK with a progress dialog and hands the file to the installer.
 * Control runs from checkVersion, to downloadApk when the user confirms, to ApkDownloadTask. The
 * task's callbacks update the progress views and dismiss the dialog that downloadApk stored in
 * instance fields. Because these views live on the singleton, a second downloadApk call replaces
 * the fields a running task is still updating.
 */
package com.miririx.baodai.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.FileUtils;
import com.miririx.baodai.AppConfig;
import com.miririx.baodai.R;
import com.miririx.baodai.api.ApiClient;
import com.miririx.baodai.entity.VersionResEntity;
import com.miririx.commonlib.util.ToastUtils2;
import com.miririx.commonlib.widget.CommonDialog;
import com.miririx.commonlib.widget.NumberProgressBar;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class AppUpdater {

    private volatile static AppUpdater instance;
    private CommonDialog progressDialog;

    private DecimalFormat df = new DecimalFormat("######0.00MB");
    private NumberProgressBar progressBar;
    private TextView downloadedText;
    private TextView totalText;
    /**
     * Set by the background task to the file it is writing.
     */
    private File apkFile;

    private AppUpdater() {

    }

    /**
     * Lazily creates the single shared instance on first use.
     */
    public static AppUpdater getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                instance = new AppUpdater();
            }
        }
        return instance;
    }

    /**
     * versionRes.getVersion must be an integer string; anything else makes parseInt throw
     * NumberFormatException. Equal or older remote versions return early: local 12 against remote
     * 12 shows nothing, while local 11 against 12 shows the prompt.
     */
    public void checkVersion(Context context, VersionResEntity versionRes) {
        if (context == null) {
            return;
        }
        int remoteVersion = Integer.parseInt(versionRes.getVersion());

        if (AppUtils.getAppVersionCode() >= remoteVersion) { //本地版本号 >= 远程版本号
            return;
        }

        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("版本更新提示");
        builder.setShowTitle(true);

        builder.setMessage(versionRes.getUpdateMess());

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(DialogInterface dialog, int which) {
                downloadApk(context, versionRes.getDownloadUrl());
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
        });

        // Type "1" leaves out the cancel button, and since the dialog is also made non-cancelable
        // below, confirming is the only way out. Any other type, including null, gets a cancel
        // button that only closes the dialog.
        if (!"1".equals(versionRes.getType())) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(DialogInterface dialog, int which) {
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                }
            });
        }

        Dialog dialog = builder.create();
        dialog.show();
        // Turned off after show, so neither an outside tap nor the back key can close the prompt;
        // only its buttons can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    /**
     * Inflates the progress layout and keeps its bar and two labels in fields for ApkDownloadTask.
     * It then shows a dialog with no buttons that cannot be cancelled. The dialog stays up until
     * onPostExecute dismisses it, whatever the outcome.
     */
    public void downloadApk(Context context, String url) {
        if (context == null) {
            return;
        }
        View progressView = LayoutInflater.from(context).inflate(R.layout.f_progress_bar_view, null, false);
        progressBar = progressView.findViewById(R.id.download_progress);
        downloadedText = progressView.findViewById(R.id.downloaded);
        totalText = progressView.findViewById(R.id.total);

        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setContentView(progressView);
        progressDialog = builder.create();
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        new ApkDownloadTask().execute(url);
    }

    /**
     * Runs the download off the main thread and reports progress as three truncated ints: percent
     * done, downloaded MB and total MB.
     */
    class ApkDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the percentage, values[1] the downloaded amount and values[2] the
            // total, both in whole MB.
            totalText.setText(values[2] + "MB");
            progressBar.setMax(100);
            downloadedText.setText(values[1] + "MB");
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            totalText.setText("0.00MB");
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream instream = null;
            FileOutputStream outstream = null;
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                instream = connection.getInputStream();

                // getContentLength returns -1 when the server sends no length. It is held as a
                // float so that the percentage division below is not integer division.
                float total = connection.getContentLength();

                float downloaded = 0;
                File apkDir = new File(AppConfig.APK_DIR);
                // The APK directory is deleted and recreated on every download, so files from
                // earlier downloads do not remain.
                FileUtils.delete(apkDir);
                apkDir.mkdirs();

                apkFile = new File(AppConfig.APK_DIR + "/ccic-bd.apk");

                outstream = new FileOutputStream(apkFile);

                byte[] data = new byte[1024];
                int len = -1;

                while (true) {
                    len = instream.read(data);

                    // read returns -1 at end of stream; a zero-length read also ends the loop.
                    if (len <= 0) {
                        break;
                    }
                    downloaded = downloaded + len;

                    // an unknown length (-1) gives no progress to show
                    if (total > 0) {
                        // Example: 5,242,880 of 10,485,760 bytes gives 0.5 × 100 = 50 percent, 5
                        // MB downloaded and 10 MB total. Progress is published before the chunk is
                        // written.
                        publishProgress((int) (downloaded / total * 100), (int)(downloaded/(1024 * 1024)), (int)(total/(1024 * 1024)));
                    }
                    outstream.write(data, 0, len);
                }

                // "ok" marks success. Any exception falls through to the empty string, which
                // onPostExecute treats as a failure.
                return "ok";

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseUtils.closeIOQuietly(instream, outstream);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress dialog is dismissed on success and on failure alike.
            progressDialog.dismiss();

            if (TextUtils.isEmpty(s)) {
                ToastUtils2.show("下载异常");
            } else {
                ToastUtils2.show("下载完成");
                AppUtils.installApp(AppConfig.APK_DIR+ "ccic-bd.apk");
            }
        }
    }
}
