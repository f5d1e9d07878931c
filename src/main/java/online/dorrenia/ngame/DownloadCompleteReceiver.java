/*
 * Handles the system download-complete broadcast only for ids kept in
 * DownloadUtils.downloadingTask. It removes the id from that map and queries the download's
 * status. On success it passes the downloaded file to the installer. It then posts EXIT_LOADING so
 * LoadingActivity finishes. Any exception thrown inside is caught and printed.
 */
package online.dorrenia.ngame;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.hwangjr.rxbus.RxBus;

import java.io.File;

import online.dorrenia.ngame.utils.CommonUtils;
import online.dorrenia.ngame.utils.DownloadUtils;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        try {
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                //只处理由本应用发起并仍在记录中的下载任务
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // 0 is the fallback when the extra is absent, and it is treated as no id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(downloadId!=0&&DownloadUtils.downloadingTask.containsKey(downloadId)){
                    // Removing the id first means a repeated broadcast for the same id is ignored.
                    DownloadUtils.downloadingTask.remove(downloadId);
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    // The count check below covers a query that found no row.
                    cursor.moveToFirst();
                    //下载失败时没有可安装的文件，只关闭加载页
                    if (cursor.getCount() > 0 && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        //将下载文件的本地uri转换为文件路径，交给系统安装器安装
                        CommonUtils.startInstaller(context, new File(Uri.parse(uri).getPath()));
                    }
                    cursor.close();
                    RxBus.get().post(BusEvent.EXIT_LOADING, 1);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
