/*
 * Handles two kinds of update. checkGameUpdate fetches a JSON config over HTTP and, inside
 * doInBackgroud, chooses one of three outcomes. When nativeVersion is above 1211 it returns the
 * APK url. When the md5 matches neither the built-in bundle nor the saved one, it downloads,
 * checks and unzips the new game bundle. Otherwise it loads the current bundle. It reports each
 * outcome as an RxBus message. downAPK queues an APK download through the system DownloadManager
 * into the app's external downloads folder, or starts the installer if the file is already there;
 * downloadingTask records queued downloads so downApkWithouDowning can skip a name that is already
 * queued.
 */
package online.dorrenia.ngame.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.Window;
import android.widget.Toast;

import com.hwangjr.rxbus.RxBus;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import online.dorrenia.libs.network.AsyncRespHandlerCallback;
import online.dorrenia.libs.network.HttpUtil;
import online.dorrenia.libs.rx.RxAsync;
import online.dorrenia.libs.rx.RxAsyncCallback;
import online.dorrenia.ngame.BusEvent;
import online.dorrenia.ngame.MainApplication;
import online.dorrenia.ngame.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

public class DownloadUtils {

    public static final String MD5 = "ad15f9f581aa27de61e78a1b09156f25";

    public static void checkUpdate(Activity act){
    }


    /**
     * Maps DownloadManager ids to the apkName passed in, not to the resolved file name; this class
     * only ever adds entries.
     */
    public static Map<Long, String> downloadingTask = new HashMap<>();

    /**
     * Matches by value. checkGameUpdate always passes "", so after its first enqueue every later
     * "" request returns false and downloads nothing.
     */
    public static boolean downApkWithouDowning(String url, String file){
        boolean downing = downloadingTask.containsValue(file);
        if(!downing){
            // Uses the application context, shows toasts and hides the notification.
            DownloadUtils.downAPK(url, file, MainApplication.getAppCtx(), true, false);
            return true;
        }
        return false;
    }

    public static void downAPK(String url, String apkName, Context context,
                               boolean showToast, boolean showNotification) {


        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            try {
                // A null url throws here and ends in the catch below.
                url = url.trim();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                // Limited to Wi-Fi; on mobile data DownloadManager holds the request until Wi-Fi
                // is available.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                // When this flag is not set, DownloadManager shows its default notification, which
                // is visible only while the download runs.
                if (showNotification)
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);


                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    // App-specific external folder; it can be null, which is handled below.
                    File storeFile = context
                            .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                    if (storeFile != null) {
                        String fileName = apkName;
                        // A blank name produces a file named after the url's md5, so each distinct
                        // APK url gets its own file.
                        if(StringUtils.isBlank(fileName)){
                            //按下载地址命名，新版本的安装包不会被旧版本留下的同名文件顶替
                            fileName = "recommend_" + MD5Utils.getStringMD5(url) + ".apk";
                        }else{
                            // Uses contains, not endsWith: "game" becomes "game.apk", while
                            // "game.apk.old" is kept unchanged.
                            if(!fileName.contains(".apk")){
                                fileName = fileName + ".apk";
                            }
                        }
                        File file = new File(storeFile, fileName);
                        // An existing file is treated as a finished download. It is installed
                        // directly, EXIT_LOADING is posted, and nothing is queued or recorded.
                        if (file.exists()) {
                            CommonUtils.startInstaller(context, file);
                            RxBus.get().post(BusEvent.EXIT_LOADING, 1);
                            return;
                        }
                        request.setDestinationUri(Uri.fromFile(file));
                        long downloadid = downloadManager.enqueue(request);
                        // Stored under the caller's name, which may be blank.
                        downloadingTask.put(downloadid, apkName);
                        if (showToast)
                            Toast.makeText(context, "开始下载...", Toast.LENGTH_LONG).show();
                    } else {
                        if (showToast)
                            Toast.makeText(context, "检测不到SD卡存在，请确认",
                                    Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (showToast)
                        Toast.makeText(context, "检测不到SD卡存在，请确认",
                                Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Any failure lands here, e.g. a url that DownloadManager.Request rejects because
                // it is not http or https.
                e.printStackTrace();
                if (showToast) {
                    Toast.makeText(context, "下载失败请稍后再试", Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Posts a status text, then requests the GAME_PACK_INFO_URL meta-data url; an HTTP failure
     * posts only GAME_LOAD_ERROR with MSG_SERVER_FAILED.
     */
    public static void checkGameUpdate(final Activity activity){
        RxBus.get().post(BusEvent.DOWNLOAD_STATUS, "服务器连接中...");
        new HttpUtil.Builder(ManifestMetaData.getString(activity, "GAME_PACK_INFO_URL"))
                .successCallback(new AsyncRespHandlerCallback() {
                    @Override
                    public void call(final String... strings) {

                        // doInBackgroud does the parsing, download and unzip. Its return value
                        // goes to onPost: the apk url when the client needs updating, null if the
                        // config has no apk key, and "" in every other case.
                        RxAsync.run(new RxAsyncCallback<String>() {
                            @Override
                            public String doInBackgroud() {
                                try {
                                    JSONObject json = new JSONObject(strings[0]);

                                    // Example: nativeVersion 1300 skips all bundle handling and
                                    // returns the apk url, which onPost turns into the
                                    // client-update dialog; 1211 goes on to the md5 checks.
                                    if(json.getInt("nativeVersion") > 1211){
                                        return JsonUtils.getString(json, "apk");
                                    }

                                    String gameMd5 = PrefsUtils.getGameMd5();
                                    // Before any bundle has been saved, this falls back to the
                                    // built-in md5, so both checks below then test against the
                                    // same value.
                                    if(StringUtils.isBlank(gameMd5)) gameMd5 = MD5;

                                    final String md5 = json.getString("md5");
                                    // Downloads only when the server md5 differs from both the
                                    // built-in and the saved md5; a match with either goes to the
                                    // else branch.
                                    if(!MD5.equals(md5) && !gameMd5.equals(md5)){

                                        MobclickAgent.onEvent(MainApplication.getAppCtx(), "hot_update_start");
                                        Reportor.onEvent(MainApplication.getAppCtx(), "hot_update_start");

                                        RxBus.get().post(BusEvent.DOWNLOAD_STATUS, "更新游戏内核中...");
                                        String url = json.getString("url");

                                        // The external dir is joined without a separator, here and
                                        // for index.html below, so the value it returns must
                                        // already end in one.
                                        String output = ResManager.getExtDir() + md5 + ".zip";

                                        InputStream is = null;
                                        // The whole bundle is held in memory and written to disk
                                        // only after the download finishes.
                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                                        try {
                                            Request request = new Request.Builder().url(url).build();
                                            // execute blocks until the response arrives; the body
                                            // is then read chunk by chunk in the loop.
                                            Response response = HttpUtil.getClient().newCall(request).execute();

                                            if(response.isSuccessful()){
                                                byte[] buf = new byte[2048];
                                                int len;
                                                is = response.body().byteStream();
                                                // OkHttp returns -1 when the server sends no length,
                                                // and then no progress is posted.
                                                long total = response.body().contentLength();
                                                long current =0;
                                                while ((len=is.read(buf))!=-1) {
                                                    bos.write(buf, 0, len);
                                                    current+=len;
                                                    // Progress is a percentage of the declared length;
                                                    // e.g. 512 KB read out of 2048 KB posts 25.
                                                    if(total > 0)
                                                        RxBus.get().post(BusEvent.DOWNLOAD_PROGRESS, (int)((float)current/total * 100));
                                                }

                                                //内核包须与服务器配置的md5一致才解压
                                                if(FileUtils.writeFile(bos.toByteArray(), output) && MD5Utils.check(new File(output), md5)){

                                                    RxBus.get().post(BusEvent.DOWNLOAD_STATUS, "解压内核中...");
                                                    try {
                                                        // Unzips over the existing external dir without
                                                        // clearing it first, so files from an older bundle
                                                        // that are missing from the new zip stay in place.
                                                        FileUtils.unZipFolder(output, ResManager.getExtDir());
                                                        // The only success check is whether index.html
                                                        // exists. The md5 is saved only after that check, so
                                                        // a failed unzip keeps the old md5 and the next
                                                        // check downloads again.
                                                        if(new File(ResManager.getExtDir() + "index.html").exists()){


                                                            PrefsUtils.saveGameMd5(md5);

                                                            Uri uri =  Uri.parse("file://" + ResManager.getExtDir() + "index.html");
                                                            String gameUrl = uri.toString();

                                                            RxBus.get().post(BusEvent.GAME_LOAD,gameUrl);
                                                            MobclickAgent.onEvent(MainApplication.getAppCtx(), "hot_update_finish");
                                                            Reportor.onEvent(MainApplication.getAppCtx(), "hot_update_finish");

                                                            //解压完之后删除Zip文件
                                                            File zipFile = new File(output);
                                                            if(zipFile.exists()){
                                                                // The zip is deleted only on success; on a failed
                                                                // unzip or md5 mismatch it is left at output.
                                                                zipFile.delete();
                                                            }
                                                        }else{
                                                            RxBus.get().post(BusEvent.GAME_LOAD_ERROR, BusEvent.MSG_UNZIP_FAILED);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        RxBus.get().post(BusEvent.GAME_LOAD_ERROR, BusEvent.MSG_UNZIP_FAILED);
                                                    }
                                                }else{
                                                    RxBus.get().post(BusEvent.GAME_LOAD_ERROR, BusEvent.MSG_WRITE_FILE_FAILED);
                                                }
                                            }else{
                                                // The body is not read on this path, so the response
                                                // is closed here.
                                                response.close();
                                                RxBus.get().post(BusEvent.GAME_LOAD_ERROR, BusEvent.MSG_DOWNLOAD_FAILED);
                                            }
                                        } catch (Exception e) {
                                            // Network and read errors all map to
                                            // MSG_DOWNLOAD_FAILED, including errors after part of
                                            // the body has arrived.
                                            RxBus.get().post(BusEvent.GAME_LOAD_ERROR, BusEvent.MSG_DOWNLOAD_FAILED);
                                        }finally {
                                            FileUtils.closeInputStream(is);
                                            FileUtils.closeOutputStream(bos);
                                        }
                                    }else{
                                        String type = "加载包外游戏";
                                        // When the server md5 equals both the built-in and the
                                        // saved md5, the built-in asset copy wins.
                                        if(MD5.equals(md5)){
                                            RxBus.get().post(BusEvent.GAME_LOAD, "file:///android_asset/game/index.html");
                                            type = "加载包内游戏";
                                        }else{
                                            Uri uri =  Uri.parse("file://" + ResManager.getExtDir() + "index.html");
                                            String url = uri.toString();
                                            RxBus.get().post(BusEvent.GAME_LOAD,url);
                                        }
                                        MobclickAgent.onEvent(MainApplication.getAppCtx(), "hot_update_no_need", type);
                                        Reportor.onEvent(MainApplication.getAppCtx(), "hot_update_no_need", type);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A missing or mistyped key, such as a config without md5 or
                                    // without an int nativeVersion, ends here with MSG_CONF_ERROR.
                                    RxBus.get().post(BusEvent.GAME_LOAD_ERROR, BusEvent.MSG_CONF_ERROR);
                                }

                                return "";
                            }

                            @Override
                            public void onPost(final String apk) {
                                // Blank also covers null, so a config without an apk key shows no
                                // dialog.
                                if (!StringUtils.isBlank(apk)) {
                                    AlertDialog dialog = new AlertDialog.Builder(activity).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Declining the client update finishes the activity.
                                            activity.finish();
                                        }
                                    }).setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Passes a blank name, so downAPK names the file after
                                            // the url's md5.
                                            downApkWithouDowning(apk, "");
                                            new LoadingDialog(activity).show();
                                        }
                                    }).create();
                                    dialog.setTitle("需要更新客户端");

                                    Window window = dialog.getWindow();
                                    // A common immersive-mode pattern: the window is kept
                                    // non-focusable while it is shown and the system UI flags from
                                    // ResManager.getUiOption are applied, then it is made
                                    // focusable again, so showing the dialog does not bring the
                                    // system bars back.
                                    window.setFlags(
                                            FLAG_NOT_FOCUSABLE,
                                            FLAG_NOT_FOCUSABLE);

                                    dialog.show();
                                    dialog.getWindow().getDecorView().setSystemUiVisibility(ResManager.getUiOption());
                                    window.clearFlags(FLAG_NOT_FOCUSABLE);

                                }
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    }
                })
                .failureCallback(new AsyncRespHandlerCallback() {
                    @Override
                    public void call(String... strings) {
                        // Every HTTP failure maps to one message, MSG_SERVER_FAILED.
                        RxBus.get().post(BusEvent.GAME_LOAD_ERROR, BusEvent.MSG_SERVER_FAILED);
                    }
                })
                .build().get();
    }
}
