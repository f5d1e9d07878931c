/*
 * Plays short sound effects through a SoundPool and one looping background track through a
 * MediaPlayer, shared as a single instance. Each file is taken from the downloaded copy under
 * ResManager.getExtDir() when it exists, and from the "game/" assets otherwise, so ResManager.init
 * must run first. Effects are loaded by file name into a map, played by that name and stopped
 * again after a fixed delay. The muted flag only blocks new playback. onDestroy releases both
 * players and clears the instance, so the next getInstance builds a fresh one.
 */
package online.dorrenia.ngame.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundManager {
    private final String TAG = "SoundManager";
    /**
     * The pool plays at most two effect streams at the same time.
     */
    private static final int MAX_STREAMS = 2;
    /**
     * Delay in milliseconds after which playSound stops the stream it started, so every effect is
     * cut off after 3 seconds.
     */
    private static final int KILL_AFTER = 3000;
    private static SoundManager mInstance;
    private SoundPool mSoundPool;
    private MediaPlayer mMusic;
    /**
     * Keys are bare file names, not paths, mapped to the sound IDs returned by load.
     */
    private HashMap<String, Integer> mSoundPoolMap = new HashMap<String, Integer>();
    private List<Integer> mKillSoundQueue = new ArrayList<Integer>();
    private Handler mHandler = new Handler();
    private boolean isMusicPause;
    private boolean mMuted = false;// 设置开关
    private Context mContext;
    private String playingMusic = "";// 当前播放的音乐

    private SoundManager(Context c) {
        mContext = c;
        mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Only the first call's context is stored; later contexts are ignored until onDestroy clears
     * the instance.
     */
    public static SoundManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new SoundManager(ctx);
            Log.d("SPARTA", "Instanciation");
        }
        return mInstance;
    }

    public void playMusic(String fileName) {
        if(mMuted){
            return;
        }
        if (mMusic == null) {
            mMusic = new MediaPlayer();
        }

        try {
            // Resuming needs both the paused flag and the same file name; any other case prepares
            // the track again from the start.
            if (isMusicPause && playingMusic.equals(fileName)) {
                mMusic.start();// 继续播放
                isMusicPause = false;
            } else {
                // stop and reset return the player to idle so a new data source can be set; for
                // example, playMusic("a") while "a" is playing restarts "a" from the beginning.
                if(mMusic.isPlaying() || !playingMusic.equals(fileName)){
                    stopMusic();
                }

                String path = ResManager.getMusicFilePath(fileName);
                String downLoadPath = ResManager.getExtDir() + path;
                // Example: for "bg.mp3" the downloaded path is extDir +
                // "resource/game/ngame/music/bg.mp3", and the asset fallback is
                // "game/resource/game/ngame/music/bg.mp3".
                if(new File(downLoadPath).exists()){
                    mMusic.setDataSource(downLoadPath);
                    Log.e(TAG, "播放下载的音乐");
                }else {
                    AssetFileDescriptor fd = ResManager.getAssetsFd("game" + File.separator + path);
                    mMusic.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    // MediaPlayer keeps its own reference once setDataSource returns, so the asset
                    // descriptor can be closed here.
                    fd.close();
                    Log.e(TAG, "播放assets音乐");
                }
                mMusic.setLooping(true);
                // prepare() is synchronous, so the call blocks until the track is ready to start.
                mMusic.prepare();
                playingMusic = fileName;
                mMusic.start();
                isMusicPause = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "playBackgroundMusic: error state");
            e.printStackTrace();
        }
    }

    /**
     * Setting isMusicPause lets the next playMusic with the same file name continue from the
     * paused position.
     */
    public void pauseMusic() {

        if (mMusic != null && mMusic.isPlaying()) {
            mMusic.pause();
            isMusicPause = true;
        }
    }

    public void stopMusic() {
        if (mMusic != null) {
            mMusic.stop();
            mMusic.reset();
        }
    }

    /**
     * Downloaded effects load first and assets second, so a downloaded file replaces the asset of
     * the same name.
     */
    public void loadSounds() {
        String soundPath = ResManager.getSoundPath();
        /** 加载下载的声音资源 */
        String dirPath = ResManager.getExtDir()  + soundPath +File.separator;
        File dir = new File(dirPath);
        if(dir.exists()){
            Log.e(TAG, "加载下载的音效");
            for (String s : dir.list()) {
                String path = dirPath + s;
                Log.e(TAG, "sound file path: " + path);
                int pid = mSoundPool.load(path, 1);
                // SoundPool.load returns 0 on failure, so only successful downloaded loads enter
                // the map.
                if(pid!=0){
                    mSoundPoolMap.put(s, pid);
                }
            }
        }


        /** assets 目录下的资源 */
        try {
            Log.e(TAG, "加载assets音效");
            String assetDir = "game" + File.separator + soundPath;
            String[] list = ResManager.assetManager.list(assetDir);
            if(list.length>0){
                for (String s : list) {
                    // Skips asset names that a downloaded file already supplied.
                    if(!mSoundPoolMap.containsKey(s)){
                        String path = assetDir + File.separator + s;
                        AssetFileDescriptor fd = ResManager.getAssetsFd(path);
                        Log.e(TAG, "sound file path: " + path);
                        mSoundPoolMap.put(s, mSoundPool.load(fd, 1));
                        if(fd != null){
                            fd.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Plays once at full left and right volume, priority 1, no loop and normal rate, then
     * schedules the stream to be stopped after KILL_AFTER.
     */
    public void playSound(final String key) {
        if(mMuted) return;
        if (mSoundPoolMap.containsKey(key)) {
            final int stream = mSoundPool.play(mSoundPoolMap.get(key), 1, 1, 1, 0, 1f);
            mKillSoundQueue.add(stream);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // The pool null check matters because onDestroy sets mSoundPool to null, even
                    // though it also removes pending callbacks.
                    if (!mKillSoundQueue.isEmpty() && null != mSoundPool) {
                        mSoundPool.stop(stream);
                        mKillSoundQueue.remove(Integer.valueOf(stream));
                    }
                }
            }, KILL_AFTER);
        }
    }

    // 使用music流
    public static void initStreamTypeMedia(Activity activity) {
        // Lets the hardware volume keys control the music stream, which is the stream the
        // SoundPool is created with.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Muting blocks later playMusic and playSound calls but leaves sounds that are already playing
     * running.
     */
    public void setMuted(boolean isMute){
        mMuted = isMute;
    }

    public void onDestroy(){
        if(mSoundPool!=null){
            mSoundPool.release();
            mSoundPool = null;
        }
        if(mMusic!=null){
            mMusic.release();
            mMusic = null;
        }
        // Removes pending stop callbacks so none of them runs against the released pool.
        mHandler.removeCallbacksAndMessages(null);
        mInstance = null;
    }
}
