/*
 * Singleton consumer thread that turns queued NavTTSInfo items into engine synthesis requests.
 * enqueue appends under lock and notifies, while run waits on that lock whenever the queue is
 * empty. run then picks an item, requests audio focus, optionally plays a beep and hands the text
 * to the engine without waiting for it to finish. Engine begin and end events fan out to
 * registered TTSPlayListeners, and every end abandons audio focus. shutdown stops the loop, after
 * which the engine is released and the singleton slot cleared.
 */
package com.tencent.navix.tts.internal;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.tencent.navix.api.model.NavTTSInfo;
import com.tencent.navix.tts.api.TTSPlayListener;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class TTSPlayQueue extends Thread {
    private static final String TAG = "tts";

    private final TTSEngine engine;
    private boolean running;
    private final byte[] lock = new byte[0];

    private ArrayList<NavTTSInfo> queue = new ArrayList<>();
    private float volume = 1.0f;

    private CopyOnWriteArrayList<TTSPlayListener> playListeners = new CopyOnWriteArrayList<>();
    private SoundEffectPlayer soundEffectPlayer;

    private AudioManager audioManager;
    /**
     * Focus changes are ignored; the listener only identifies this queue when focus is requested
     * and abandoned.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };

    private void requestAudioFocus(){
        if(audioManager != null){
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    private void abandonAudioFocus(){
        if(audioManager != null){
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Notifying under lock wakes a run loop blocked in wait so it sees running is false and exits;
     * engine release follows in run after its 2 second pause. Clearing instance lets the next
     * getInstance build a fresh queue and thread.
     */
    public void shutdown(){
        synchronized (lock){
            running = false;
            lock.notify();
        }
        audioManager = null;
        soundEffectPlayer.release();
        synchronized (TTSPlayQueue.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Holding lock keeps run from taking an item between the engine stop and the clear.
     */
    public void stopPlayback(){
        synchronized (lock){
            engine.stop();
            queue.clear();
        }
    }

    @Override
    public void run() {
        NavTTSInfo curInfo;

        while (running) {
            curInfo = null;
            synchronized (lock) {
                if (!queue.isEmpty()) {
                    curInfo = queue.remove(0);
                    // Keeps replacing the current item while the next head has a smaller priority
                    // value, discarding those passed over. For example, priorities [3, 1, 2] yield
                    // the 1, drop the 3 and leave [2].
                    while (!queue.isEmpty() && curInfo.getPriority() > queue.get(0).getPriority()){
                        curInfo = queue.remove(0);
                    }
                } else if (running) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
            if(null != curInfo) {
                final String content = curInfo.getContent();
                // Empty text is dropped before focus is requested or a beep played.
                if(TextUtils.isEmpty(content)){
                    continue;
                }
                requestAudioFocus();
                if(curInfo.getBeepType() == NavTTSInfo.BeepType.Beep) {
                    soundEffectPlayer.play("nav_beep.wav", this.volume);
                }
                this.engine.synthesize2(content);
            }
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.engine.release();
    }

    //single instance
    private volatile static TTSPlayQueue instance;
    /**
     * Fields, engine and listener are all set before start, so the thread begins with a ready
     * engine.
     */
    private TTSPlayQueue(Context context) {
        soundEffectPlayer = new SoundEffectPlayer(context.getApplicationContext());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.running = true;
        this.engine = new BttsTTSEngine(context.getApplicationContext());
        this.engine.init();
        this.engine.setListener(new TTSEngine.TTSEngineListener() {
            @Override
            public void onBegin(int id, String text) {
                for (TTSPlayListener playListener : playListeners) {
                    playListener.onBegin(id, text);
                }
            }

            @Override
            public void onEnd(int id, String text, boolean isInterrupt) {
                for (TTSPlayListener playListener : playListeners) {
                    playListener.onEnd(id, text, isInterrupt);
                }
                abandonAudioFocus();
            }
        });
        this.start();
    }

    public static TTSPlayQueue getInstance(Context context) {
        // Double-checked locking on the volatile field builds at most one queue; the context
        // passed to later calls is ignored.
        if (null == instance) {
            synchronized (TTSPlayQueue.class) {
                if (null == instance)
                    instance = new TTSPlayQueue(context);
            }
        }
        return instance;
    }

    public boolean isPlaying(){
       return this.engine.isPlaying();
    }

    public void addPlayListener(TTSPlayListener playListener) {
        playListeners.add(playListener);
    }

    public void removePlayListener(TTSPlayListener playListener){
        playListeners.remove(playListener);
    }

    public void enqueue(NavTTSInfo navTTSInfo, boolean insertFront){
        synchronized (lock) {
            // The front insert clears only when the engine is playing, and engine.stop reports
            // each unfinished id as interrupted. While idle, the item is simply appended behind
            // any waiting ones.
            if(insertFront && engine.isPlaying()){
                engine.stop();
                queue.clear();
            }
            queue.add(navTTSInfo);

            lock.notify();
        }
    }

    public void setVolume(float v){
        // Kept so beeps played in run use the same volume as speech.
        this.volume = v;
        engine.setVolume(volume);
    }
}
