/*
 * Drives a forced app update. showDialog offers to open mDownloadUrl in a browser or to download
 * it in-app. The in-app path stops a running download service. It installs at once when the APK
 * already exists in the game directory; otherwise it runs DownTask. DownTask streams the file into
 * a ".temp" file while updating a modal progress dialog and a status-bar notification. A finished
 * temp file of at least 1 MB is renamed and handed to the package installer. Any exception sets
 * isTimeout, which makes onPostExecute post to MyHandler, and MyHandler shows a retry dialog. The
 * constructor must run first to set the service and broadcast names and create mHandler.
 */
package com.lanmera.common.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaza.dpfs.huanli.R;
import com.dorvaza.xgame.Globals;
import com.dorvaza.xgame.Xgame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadApk {
    /**
     * Update URL, set by the listener registered in the constructor or by setDownloadUrl; while
     * empty, both update buttons do nothing.
     */
    public static String mDownloadUrl = "";
    /**
     * Full local path of the APK, built in download and read later by DownTask, the retry dialog
     * and installApk.
     */
    public static String mFileName = "";
    public static String BORADCAST_ACTION_NAME = "";
    private static String serviceName = "";
    /**
     * Set on the first back press during a download so the exit dialog is shown only once; nothing
     * here resets it.
     */
    public static boolean ISSHOWINGDIALOG = false;
    /**
     * Written on the background thread in doInBackground, then read and reset to false in
     * onPostExecute.
     */
    private static boolean isTimeout = false;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that constructs
     * DownloadApk.
     */
    private static MyHandler mHandler;

    public DownloadApk() {
        DownloadApk.serviceName = FileUtils.getPackageName() + ".DownloadService";
        DownloadApk.BORADCAST_ACTION_NAME = FileUtils.getPackageName() + ".DownloadApk";
        mHandler = new MyHandler();

        // Each URL that FileUtils posts replaces mDownloadUrl.
        FileUtils.setDownloadListener(new DownloadListener() {

            @Override
            public void postUrl(String pUrl) {
                mDownloadUrl = pUrl;
            }
        });

    }

    /**
     * Stops any running download service first so it and DownTask do not both fetch the update.
     */
    private static void download(String pUrl) {
        if (DownloadApk.serviceIsWorked(DownloadApk.serviceName)) {
            Intent service = new Intent(DownloadApk.serviceName);
            Globals.getContext().stopService(service);
        }

        String path = FileUtils.getGamePath();
        File mPath = new File(path);
        if (!mPath.exists()) {
            mPath.mkdirs();

        }
		/*
		 * 装载app名到我放app的路径
		 */
        mFileName = path + pUrl.substring(pUrl.lastIndexOf("/"));

        File aFile = new File(mFileName);

        // 判断文件是否已经存在，
        if (aFile.exists()) {

            FileUtils.prints("+++++" + mFileName + "<exit>");
            DownloadApk.installApk();
        } else {
            DownTask dt = new DownTask(Globals.getContext());
            dt.execute(pUrl);

        }
    }

    public static String getBoradcastName() {
        return BORADCAST_ACTION_NAME;
    }

    /**
     * Opens the downloaded file with the APK MIME type, which hands it to the system package
     * installer; FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
     */
    private static void installApk() {
        FileUtils.prints("install file name = " + mFileName);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + mFileName), "application/vnd.android.package-archive");

        Globals.getContext().startActivity(intent);
    }

    /**
     * Looks at no more than 30 running services and matches the class name exactly; a later match
     * does not undo an earlier one.
     */
    private static boolean serviceIsWorked(String className) {
        boolean isWorked = false;

        ActivityManager activityManager = (ActivityManager) Globals.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(30);

        int index = 0;

        while (true) {
            if (index < services.size()) {
                if (services.get(index).service.getClassName().equals(className)) {
                    isWorked = true;
                }

            } else {
                return isWorked;
            }
            index++;
        }

    }

    public static void setDownloadUrl(String pUrl) {
        mDownloadUrl = pUrl;
    }

    /**
     * Must be called on the main thread, as it builds and shows an AlertDialog. The manual button
     * opens the browser and closes the dialog. The automatic button starts download and leaves the
     * dialog open.
     */
    public static void showDialog() {

        final AlertDialog.Builder mBox = new AlertDialog.Builder(Globals.getContext());
        mBox.setTitle("更新应用");
        mBox.setMessage("必须更新应用才可以使用！");

        mBox.setPositiveButton("手动更新", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!DownloadApk.mDownloadUrl.equals("")) {
                    DownloadApk.webDownload(DownloadApk.mDownloadUrl);
                }

                dialog.cancel();
            }
        });

        mBox.setNegativeButton("自动更新", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!DownloadApk.mDownloadUrl.equals("")) {
                    DownloadApk.download(DownloadApk.mDownloadUrl);
                }

            }
        });

        mBox.show();

    }

    /**
     * The retry button closes the dialog and, 100 ms later on the Globals handler, starts a new
     * DownTask with the same mDownloadUrl and the mFileName set by the earlier download.
     */
    private static void showTimeOutDialog() {
        final AlertDialog.Builder mBox = new AlertDialog.Builder(Globals.getContext());
        mBox.setTitle("连接超时");
        mBox.setMessage("请点击重新连接！");

        mBox.setPositiveButton("重新连接", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

                Globals.getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        DownTask dt = new DownTask(Globals.getContext());
                        dt.execute(mDownloadUrl);
                    }
                }, 100);

            }
        });

        mBox.show();
    }

    /**
     * Leaves the download to whatever app handles ACTION_VIEW for the URL, usually a browser.
     */
    private static void webDownload(String url) {
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        browserIntent.setData(content_url);
        Globals.getContext().startActivity(browserIntent);
    }

    public void handleMessage(Message msg) {
        showTimeOutDialog();
    }

    /**
     * Runs one download; its progress dialog and notification appear as soon as it is constructed,
     * before execute is called.
     */
    private static class DownTask extends AsyncTask<String, Integer, String> {
        private int notifiId = 0;
        private Notification notification;
        private NotificationManager myNotiManager;
        private TextView contentText;
        private Dialog pdialog;

        private ProgressBar prog;
        private TextView percentText;

        public DownTask(Context context) {
            this.notifiId = 10580770;
            final LayoutInflater layoutInflater = LayoutInflater.from(Globals.getContext());
            final View pv = layoutInflater.inflate(R.layout.xgame_download, null);

            pdialog = new Dialog(context, R.style.MyDialog);
            pdialog.setContentView(pv);

            prog = (ProgressBar) pv.findViewById(R.id.mprogress);
            percentText = (TextView) pv.findViewById(R.id.percent);
            prog.setProgress(0);
            contentText = (TextView) pv.findViewById(R.id.content);
            contentText.setText(String.format("《%s》，2D武侠ARPG标杆之作。引人入胜的电影式剧情；各种暴爽PK设计，满足你征服的欲望；所有战力资源完全游戏产出，真正公平、免费、刺激。", FileUtils.getAppName()));
            // The first back press shows the game's exit dialog; returning false leaves the key
            // event unconsumed.
            pdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (!ISSHOWINGDIALOG) {
                            Globals.getContext().showExitDialog();
                        }
                        ISSHOWINGDIALOG = true;
                    }
                    return false;
                }
            });
            pdialog.setCancelable(false);
            pdialog.show();
            iniNotification(0);

            // Clears the progress notification if the game is destroyed while the download is
            // running.
            Globals.getContext().setDestroyGameListener(new Xgame.OnDestroyListener() {

                @Override
                public void destroyGame() {
                    myNotiManager.cancel(notifiId);
                }

            });

        }

        /**
         * Posts the notification with a custom progress layout at imax out of 100. Tapping it
         * brings Xgame back; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same
         * request code.
         */
        private void iniNotification(int imax) {

            myNotiManager = (NotificationManager) Globals.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            int _icoId = R.drawable.icon;
            CharSequence _tickerText = "下载应用";
            long _when = System.currentTimeMillis();
            notification = new Notification(_icoId, _tickerText, _when);
            notification.flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            notification.tickerText = "下载中...";
            Intent notificationIntent = new Intent(Globals.getContext().getApplicationContext(), Xgame.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent intent01 = PendingIntent.getActivity(Globals.getContext().getApplicationContext(), notifiId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            notification.contentView = new RemoteViews(FileUtils.getPackageName(), R.layout.xgame_notification);
            notification.contentView.setProgressBar(R.id.progress, 100, imax, false);
            notification.contentIntent = intent01;
            myNotiManager.notify(notifiId, notification);
        }

        /**
         * Always returns null; onPostExecute learns the outcome from isTimeout and from the temp
         * file. Connecting times out after 5 s and each read after 10 s.
         */
        @Override
        protected String doInBackground(String... pParams) {

            FileOutputStream out = null;
            try {
                int mUpdateCount = 0;
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);

                HttpClient client = new DefaultHttpClient();

                HttpGet get = new HttpGet(pParams[0]);

                get.setParams(httpParameters);

                HttpResponse execute = client.execute(get);

                HttpEntity entity = execute.getEntity();

                long contentLength = entity.getContentLength();
                InputStream inputStream = entity.getContent();

                // A null stream returns without setting isTimeout, so onPostExecute still checks
                // for a temp file.
                if (inputStream == null) {

                    return null;
                }
                try {

                    out = new FileOutputStream(mFileName + ".temp");
                    byte buf[] = new byte[1024];
                    int numread = 0;
                    int liStep = 0;
                    // Progress is published only when the integer percent changes, e.g. 2,500,000
                    // of 10,000,000 bytes → 25, and reads that stay at 25 publish nothing. When
                    // the length is unknown (≤ 0), no progress is published.
                    while ((numread = inputStream.read(buf)) != -1) {

                        out.write(buf, 0, numread);
                        mUpdateCount += numread;
                        if (contentLength > 0) {

                            int li = Double.valueOf(100.0 * mUpdateCount / contentLength).intValue();

                            if (liStep != li) {
                                liStep = li;
                                this.publishProgress(li);

                            }

                        }

                    }

                    if (inputStream != null) {

                        inputStream.close();

                    }

                    return null;

                } catch (Exception e) {
                    // Any read or write failure is treated as a timeout; the finally block still
                    // closes the output file.
                    isTimeout = true;
                    FileUtils.prints("is download wrong");
                    return null;
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            } catch (Exception e) {
                // Catches connection failures and also an IOException thrown while closing the
                // output in the inner finally.
                isTimeout = true;
                FileUtils.prints("is time out");
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the main thread. A temp file under 1,048,576 bytes is reported as a bad download
         * and left in place. A larger one is renamed to mFileName and installed. If there is no
         * temp file, nothing is installed.
         */
        @Override
        protected void onPostExecute(String result) {

            if (!isTimeout) {

                File aFile = new File(mFileName + ".temp");

                if (aFile.exists()) {
                    FileUtils.prints("+++++" + mFileName + ".temp<exit>");
                    long fileLength = aFile.length();
                    FileUtils.prints(" now fileLength = " + fileLength);
                    if (fileLength < (1024 * 1024)) {
                        FileUtils.prints("  >>>> >>>> down wrong file");
                        Toast.makeText(Globals.getContext(), "下载的文件出错，请重启程序！", Toast.LENGTH_LONG).show();
                    } else {
                        aFile.renameTo(new File(mFileName));
                        DownloadApk.installApk();

                    }

                }

            } else {
                mHandler.sendEmptyMessage(0);

            }
            // Resetting the flag lets a retried DownTask start clean; the notification and dialog
            // are removed on every outcome.
            isTimeout = false;
            myNotiManager.cancel(notifiId);
            pdialog.dismiss();
            this.cancel(true);

        }

        @Override
        protected void onPreExecute() {

        }

        // 这里走Task的时候的进度 Task进度走多少就刷新多少
        @Override
        protected void onProgressUpdate(Integer... values) {

            // 刷新状态栏进度
            notification.contentView.setProgressBar(R.id.progress, 100, values[0], false);
            // Notifying again with the same ID is what pushes the changed RemoteViews to the
            // status bar.
            myNotiManager.notify(notifiId, notification);
            percentText.setText(values[0] + "%");
            prog.setProgress(values[0]);

        }
    }

    /**
     * Any message, whatever its content, shows the retry dialog on the Looper the handler was
     * created on.
     */
    static class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            DownloadApk.showTimeOutDialog();
            super.handleMessage(msg);
        }

    }

}
