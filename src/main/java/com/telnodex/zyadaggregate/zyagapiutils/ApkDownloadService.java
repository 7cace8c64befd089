/*
 * Downloads an APK through the system DownloadManager, opens the installer for it, then launches
 * the installed app and stops. A start intent supplies the URL, the file name and a tag.
 * onStartCommand builds the target path and, when that path lies inside the service's download
 * folder, enqueues the download on a new thread. A completion broadcast leads to installApk, and a
 * package broadcast naming the archive's package leads to openApk, which calls stopSelf so that
 * onDestroy unregisters both receivers. A static map of listeners, keyed by tag, is told of each
 * stage, and a later start command overwrites the fields of an earlier one.
 */
package com.telnodex.zyadaggregate.zyagapiutils;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ApkDownloadService extends Service {

//region 自己
    public static final String KEY_DOWNLOAD_URL = "download_url"; //下载链接key
    public static final String KEY_APK_NAME = "apk_name"; //apk名称key
    public static final String KEY_NOTIF_TAG = "notif_tag"; //通知公告key
    //下载路径
    private String _downloadFolderPath;
    private String _apkPath; //apk路径（带名称）
    private String _apkName; //apk名称
    private String _downloadUrl; //下载链接
    private String _tag; //通知公告
    private String _apkPackageName; //下载apk的包名
    private BroadcastReceiver _downloadCompleteReceiver; //下载完成广播
    private BroadcastReceiver _installReceiver; //安装完成广播

    /**
     * Static, so every instance in the process shares it; each tag maps to one listener, and
     * putting the same tag again replaces the earlier listener.
     */
    private static HashMap<String, Listener> _listeners = new HashMap<String, Listener>();

    /**
     * 添加监听器
     * @param tag 通知公告标志
     * @param listener 监听实现
     */
    public static void addListener(String tag, Listener listener) {
        _listeners.put(tag, listener);
    }

    /**
     * 移除监听器
     * @param tag 通知公告标志
     */
    public static void removeListener(String tag) {
        if (_listeners.containsKey(tag)) {
            _listeners.remove(tag);
        }
    }

    /**
     * 监听接口，记录apk下载安装状态，其中通知公告
     */
    public interface Listener {
        /**
         * 开始下载
         * @param apkName apk名称
         */
        void onStartDownload(String apkName);

        /**
         * 完成下载
         * @param apkName apk名称
         */
        void onFinishDownload(String apkName);

        /**
         * 完成安装
         * @param packageName 包名
         */
        void onInstallApk(String packageName);

        /**
         * 打开apk
         */
        void onOpenApk();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all work.
        if (intent != null) {
            //下载链接
            _downloadUrl = intent.getExtras().getString(KEY_DOWNLOAD_URL);
            _tag = intent.getExtras().getString(KEY_NOTIF_TAG);
            //下载路径
            _downloadFolderPath = getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/zyag_download";
            _apkName = intent.getExtras().getString(KEY_APK_NAME); //apk名称
            // The path is built by joining strings, so a name such as "sub/../a.apk" still
            // resolves inside the folder, while "../a.apk" resolves to the parent folder and is
            // rejected below.
            _apkPath = _downloadFolderPath + "/" + _apkName;

            // The download starts only when there is a URL and the resolved path stays under the
            // folder; otherwise nothing more happens and the service keeps running.
            if (_downloadUrl != null && isInDownloadFolder(_apkPath)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadApk(); //下载apk
                    }
                }).start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 判断路径是否位于下载目录内
     * @param path 文件路径
     */
    private boolean isInDownloadFolder(String path) {
        try {
            String base = new File(_downloadFolderPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links before the comparison. Appending the
            // separator makes a sibling such as "zyag_download2/a.apk" fail the test, even though
            // its text starts with the folder path.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // An I/O error while resolving either path counts as outside the folder.
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the listener for the current tag is removed; listeners for other tags stay in the
        // static map.
        if(_listeners.containsKey(_tag)){
            _listeners.remove(_tag); //移除listener
        }
        //注销广播
        if (_downloadCompleteReceiver != null) {
            unregisterReceiver(_downloadCompleteReceiver);
        }
        if (_installReceiver != null) {
            unregisterReceiver(_installReceiver);
        }
    }

//endregion

//region 下载apk
    /**
     * 下载apk
     */
    private void downloadApk(){
        // The receiver is registered once per service instance, before enqueueing, so the
        // completion broadcast cannot arrive before anything is listening.
        if (_downloadCompleteReceiver == null) {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            _downloadCompleteReceiver = new DownloadCompleteReceiver(); //广播监听下载管理资源下载完毕
            registerReceiver(_downloadCompleteReceiver, filter);
        }

        File downloadFolder = new File(_downloadFolderPath);
        if (!downloadFolder.exists() || !downloadFolder.isDirectory()) {
            downloadFolder.mkdirs();
        }
        //下载apk
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The destination is the checked path, which is also the path that installApk later reads.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_downloadUrl))
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationUri(Uri.fromFile(new File(_apkPath)))
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setTitle(_apkName + "正在下载")
                .setVisibleInDownloadsUi(true)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.allowScanningByMediaScanner();
        manager.enqueue(request);
        // The listener is called on the worker thread that runs this method, not on the main
        // thread.
        if(_listeners.containsKey(_tag)) {
            _listeners.get(_tag).onStartDownload(_apkName); //开始下载
        }
    }

    class DownloadCompleteReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ID is taken from the broadcast and its status is looked up; a missing extra
            // gives -1.
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                DownloadManager manager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(completeDownloadId);
                Cursor cursor = manager.query(query);
                // Only a successful status continues. Any other status, or an empty cursor, ends
                // the handling without a callback.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL://下载成功
                            int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            // Registers the finished file in the system Downloads list as
                            // media-scannable and shows a completion notification, using the name
                            // as both title and description.
                            manager.addCompletedDownload(_apkName, _apkName, true, "application/vnd.android.package-archive", _apkPath, totalBytes, true);

                            onDownloadComplete(); //完成下载
                            break;
                    }
                }
                cursor.close();

            }

        }

    }

    /**
     * 完成下载返回并安装
     */
    private void onDownloadComplete() {
        if (_listeners.containsKey(_tag)) {
            _listeners.get(_tag).onFinishDownload(_apkName);
        }

        installApk(_apkPath); //安装apk

    }

//endregion

//region 安装apk
    /**
     * 安装apk
     * @param apkPath apk路径
     */
    private void installApk(String apkPath) {
        //添加apk安装监听广播
        PackageInfo apkInfo = getPackageManager().getPackageArchiveInfo(apkPath, 0);
        // The package name is read from the archive itself. If the archive cannot be parsed, the
        // name stays null, no install broadcast matches it, and the flow never reaches openApk.
        _apkPackageName = apkInfo != null ? apkInfo.packageName : null;
        if (_installReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
            intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
            intentFilter.addAction("android.intent.action.PACKAGE_FIRST_LAUNCH");
            intentFilter.addDataScheme("package");
            _installReceiver = new ApkInstallReceiver();
            registerReceiver(_installReceiver, intentFilter);
        }
        File apkFile = new File(apkPath);
        Intent installIntent = new Intent("android.intent.action.VIEW");
        // NEW_TASK is required to start an activity from a Service context.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//7.0以上要添加
            Uri contentUri = FileProvider.getUriForFile(this, "com.telnodex.zyadaggregate.zyagapiutils.installapk", apkFile);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        // The method returns without waiting; the flow resumes in ApkInstallReceiver.
        startActivity(installIntent); //安装apk
        //接下来等待安装监听广播后面操作
    }

    class ApkInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //获取到安装完成的应用包名,只有下载的apk安装完成时再根据包名打开应用
            String packageName = intent.getData().getSchemeSpecificPart(); //返回包名名称
            // Broadcasts for other packages are ignored, and because the comparison is called on
            // the received name, a null expected name never matches.
            if (packageName.equals(_apkPackageName)) {
                onInstallComplete(packageName); //完成安装，打开APK
            }
        }

    }

    /**
     * 完成安装后打开apk
     */
    private void onInstallComplete(String packageName) {
        if (_listeners.containsKey(_tag))
            _listeners.get(_tag).onInstallApk(packageName); //安装成功

        openApk(packageName); //打开APK
    }

//endregion

//region 打开apk
    /**
     * 打开apk
     * @param packageName 包名
     */
    //启动下载的apk程序
    private void openApk(String packageName) {
        // The listener is told before any launch is attempted, so it is called even for an app
        // with no launchable activity.
        if (_listeners.containsKey(_tag))
            _listeners.get(_tag).onOpenApk(); //打开APK
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) { //没有启动界面的应用不打开
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent); //启动应用
        }
        // Stopping here triggers onDestroy, which removes the listener and unregisters both
        // receivers.
        stopSelf(); //打开apk后停止服务
    }
//endregion
}
