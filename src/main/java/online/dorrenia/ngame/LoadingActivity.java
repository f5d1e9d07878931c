/*
 * Loading screen. It shows a looping animation, saves a server id, registers on RxBus, and
 * requests storage permission (plus phone-state permission below Android 10) through
 * RuntimeRationale. After that it reacts to bus events. DOWNLOAD_PROGRESS and DOWNLOAD_STATUS
 * update the two text views. GAME_LOAD opens JsLayerActivity with the URL and finishes, and
 * EXIT_LOADING finishes. GAME_LOAD_ERROR shows a dialog offering exit or a retry through
 * DownloadUtils.checkGameUpdate. Back and Home key-downs are consumed.
 */
package online.dorrenia.ngame;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import online.dorrenia.libs.jslayer.db.DbCache;
import online.dorrenia.libs.jslayer.db.DbManager;
import online.dorrenia.ngame.utils.DownloadUtils;
import online.dorrenia.ngame.utils.Reportor;
import online.dorrenia.ngame.utils.ResManager;
import online.dorrenia.ngame.utils.RuntimeRationale;

public class LoadingActivity extends AppCompatActivity {
    AnimationDrawable animationDrawable;
    private TextView tvProgress;
    private TextView tvStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(ResManager.getUiOption());
        setContentView(R.layout.activity_loading);
        Reportor.init();
        initView();
        initServerId();
        RxBus.get().register(this);
        RuntimeRationale runtimeRationale=new RuntimeRationale();
        List<String> permissions=new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        // The permission outcome is handled inside RuntimeRationale; this activity does not react
        // to it directly.
        runtimeRationale.requestPermission(this,permissions.toArray(new String[]{}));
        // Both analytics paths get the same event name, so the check start is counted in each.
        MobclickAgent.onEvent(this,"permission_check_start");
        Reportor.onEvent(this,"permission_check_start");
    }
    private void initView(){
        tvProgress=findViewById(R.id.progress_text);
        tvStatus=findViewById(R.id.status);
    }

    private void initServerId(){
        DbManager dbManager=DbManager.get(this);
        // Saves a fixed value under key serverId each time the activity is created.
        DbCache sc=new DbCache("serverId","YOUR_SERVER_ID");
        dbManager.getCacheDao().save(sc);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ImageView anim=findViewById(R.id.anim);
        anim.setImageResource(R.drawable.anim_loading);
        // Started in onPostCreate; onDestroy stops it.
        animationDrawable= (AnimationDrawable) anim.getDrawable();
        animationDrawable.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so Back cannot close the screen while loading.
        if( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Subscribe(tags = {@Tag(BusEvent.GAME_LOAD)},thread = EventThread.MAIN_THREAD)
    public void loadUrl(String url){
        JsLayerActivity.intentTo(this,url);
        // Called right after starting the next activity so the switch fades; finish then removes
        // the loading screen from the back stack.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        finish();
    }
    @Subscribe(tags = {@Tag(BusEvent.GAME_LOAD_ERROR)},thread = EventThread.MAIN_THREAD)
    public void gameLoadError(Integer errorCode){
        createErrorDialog(errorCode);
    }
    @Subscribe(tags = {@Tag(BusEvent.DOWNLOAD_PROGRESS)},thread = EventThread.MAIN_THREAD)
    public void onProgress(Integer progress){
        // progress is a percentage, so 42 shows as 42%.
        tvProgress.setText(progress+"%");
    }
    @Subscribe(tags = {@Tag(BusEvent.DOWNLOAD_STATUS)},thread = EventThread.MAIN_THREAD)
    public void onStatus(String status){
        tvStatus.setText(status);
    }

    @Subscribe(tags = {@Tag(BusEvent.EXIT_LOADING)},thread = EventThread.MAIN_THREAD)
    public void exit(Integer code){
        finish();
    }

    /**
     * Picks the message by code; for example MSG_DOWNLOAD_FAILED (3) selects the
     * file-permission-or-space text.
     */
    private void createErrorDialog(int errorCode){
        LayoutInflater inflater = LayoutInflater.from(LoadingActivity.this);
        View textEntryView = inflater.inflate(R.layout.tips, null , false);
        TextView text=textEntryView.findViewById(R.id.text);
        if(errorCode==BusEvent.MSG_UNZIP_FAILED){
            text.setText("解压内核失败，请检查系统是否有足够的空间");
        }else if(errorCode==BusEvent.MSG_DOWNLOAD_FAILED){
            text.setText("下载更新游戏内核失败，请检查是否有文件权限或足够的空间");
        }else if(errorCode==BusEvent.MSG_WRITE_FILE_FAILED){
            text.setText("下载更新游戏内核失败，请检查系统是否有足够的空间");
        }else if(errorCode==BusEvent.MSG_CONF_ERROR){
            text.setText("服务器配置解析失败");
        }else if(errorCode==BusEvent.MSG_SERVER_FAILED){
           text.setText("无法链接服务器");
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(LoadingActivity.this)
                .setTitle("游戏初始化失败");
        dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry calls checkGameUpdate again; this activity stays registered, so the new
                // result events arrive here.
                DownloadUtils.checkGameUpdate(LoadingActivity.this);
            }
        });
        dialog.setView(textEntryView);
        AlertDialog ad=dialog.create();
        //显示时暂不获取焦点，以便沿用全屏的系统UI设置
        ad.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ad.show();
        ad.getWindow().getDecorView().setSystemUiVisibility(ResManager.getUiOption());
        // Focus is restored only after the UI option is applied, so the dialog buttons can then
        // take input.
        ad.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops bus events from reaching a destroyed activity.
        animationDrawable.stop();
        RxBus.get().unregister(this);
    }
}
