/*
 * Plays short effects through a two-stream SoundPool and one looping background track through a
 * MediaPlayer, both behind a lazily created singleton. Effects are registered with addSound, which
 * maps a caller index to a pool sample ID, and playSound looks that ID up and schedules a stop
 * three seconds later. The mute flag blocks new playback, and onDestroy releases both players and
 * clears the singleton.
 */
package online.dorrenia.libs.jslayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundManager {
    /**
     * Maximum number of effect streams the pool plays at once.
     */
    private static final int MAX_STREAMS = 2;
    /**
     * Delay in milliseconds before playSound stops a stream it started.
     */
    private static final int KILL_AFTER = 3000;

    private static SoundManager mInstance;
    private Context mContext;
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundPoolMap = new HashMap<Integer, Integer>();
    private List<Integer> mAvailibleSounds = new ArrayList<Integer>();
    /**
     * Stream IDs started by playSound whose delayed stop has not yet run.
     */
    private List<Integer> mKillSoundQueue = new ArrayList<Integer>();
    private static MediaPlayer mMusic;
    /**
     * Bound to the looper of the thread that builds the instance, so delayed stops run on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private final String TAG = "SoundManager";

    private boolean mMuted = false;

    private SoundManager(Context context) {
        mContext = context;
        mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        loadSounds(context);
    }

    public static SoundManager getInstance(Context context) {
        // Only the first call's context is kept, and later calls ignore their argument until
        // onDestroy clears the instance.
        if (mInstance == null) {
            mInstance = new SoundManager(context);
            Log.d("SPARTA", "Instanciation");
        }
        return mInstance;
    }


    public void playMusic(String rawPath) {
        if(mMuted) {
            return ;
        }
        // Releases the previous player so only one track is held at a time.
        if(mMusic != null) {
            mMusic.release();
        }
        try {
            AssetFileDescriptor afd = ResManager.getAssetsFd(rawPath);
            mMusic = new MediaPlayer();
            mMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The player keeps its own reference after setDataSource, so the asset descriptor can
            // be closed here.
            afd.close();
            mMusic.setLooping(true);
            // Synchronous prepare blocks the calling thread until the track is ready.
            mMusic.prepare();
            mMusic.start();
        } catch (Exception e) {
            Log.e(TAG, "playBackgroundMusic: error state");
        }
    }


    public void pauseBgm() {
        if(mMusic != null && mMusic.isPlaying()) {
            mMusic.pause();
        }
    }


    public void stopBgm() {
        if(mMusic != null) {
            mMusic.stop();
        }
    }


    private void loadSounds(Context context) {
    }

    public void addSound(Context context, int Index, int SoundID)
    {
        mAvailibleSounds.add(Index);
        // load is asynchronous, so playing this index before loading finishes may give no sound.
        mSoundPoolMap.put(Index, mSoundPool.load(context, SoundID, 1));
    }

    public void playSound(final int key) {
        if(mMuted) {
            return ;
        }
        if (mAvailibleSounds.contains(key)) {
            // Full volume on both channels, priority 1, no loop, normal rate; the returned stream
            // ID is 0 if playback failed.
            final int streamId = mSoundPool.play(mSoundPoolMap.get(key), 1, 1, 1, 0, 1f);
            mKillSoundQueue.add(streamId);
            // stop the sound again after KILL_AFTER milliseconds
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mKillSoundQueue.isEmpty()) {
                        mSoundPool.stop(streamId);
                        // Integer.valueOf makes this remove by value rather than by list position.
                        mKillSoundQueue.remove(Integer.valueOf(streamId));
                    }
                }
            }, KILL_AFTER);
        }
    }

    public static void initStreamTypeMedia(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void setMuted(boolean muted) {
        // Only blocks new playMusic and playSound calls, and audio already playing continues.
        mMuted = muted;
    }

    public void onDestroy(){
        // The pool is unusable afterwards, so the next getInstance call builds a new manager.
        mHandler.removeCallbacksAndMessages(null);
        mSoundPool.release();
        mSoundPool = null;
        if (mMusic != null) {
            mMusic.release();
        }
        mMusic = null;
        mInstance = null;
    }
}
