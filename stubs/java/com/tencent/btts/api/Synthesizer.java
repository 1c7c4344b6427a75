// Stand-in for the btts speech synthesizer SDK: Synthesizer, the text-to-speech engine. The real
// engine is native and turns text into PCM; this one has no voice, so each request is reported to
// the observers from a worker thread as done, in one chunk of empty audio (first and last at once).
// Requests are handled in order, cancelled ones are dropped, and nothing is synthesized before
// initialize or after destroy.
package com.tencent.btts.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Synthesizer {
    /** Returned by initialize for a missing key and reported by synthesize before initialize. */
    private static final int ERROR_NOT_INITIALIZED = -1;

    private static final Synthesizer INSTANCE = new Synthesizer();

    private final CopyOnWriteArrayList<SynthesizerObserver> observers = new CopyOnWriteArrayList<>();
    /** Request ids queued and not yet reported or cancelled. */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private ExecutorService worker;

    private Synthesizer() {
    }

    public static Synthesizer getInstance() {
        return INSTANCE;
    }

    /** Returns 0 once the engine runs; a missing key is refused with -1. */
    public synchronized int initialize(String key) {
        if (key == null || key.isEmpty()) {
            return ERROR_NOT_INITIALIZED;
        }
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "btts-synthesizer");
                t.setDaemon(true);
                return t;
            });
        }
        return 0;
    }

    /** Engine tuning switches; an engine without a voice has nothing to tune. */
    public void setParams(int param, int value) {
    }

    public void registerObserver(SynthesizerObserver observer) {
        observers.addIfAbsent(observer);
    }

    public void unRegisterObserver(SynthesizerObserver observer) {
        observers.remove(observer);
    }

    public synchronized void synthesize(String text, int type, String voice, int speed, int volume, String requestId) {
        if (worker == null) {
            for (SynthesizerObserver observer : observers) {
                observer.onErrorRet(ERROR_NOT_INITIALIZED, text, requestId);
            }
            return;
        }
        pending.add(requestId);
        worker.execute(() -> {
            if (!pending.remove(requestId)) {
                return;
            }
            for (SynthesizerObserver observer : observers) {
                observer.onDataRet(new byte[0], true, true, requestId);
            }
        });
    }

    public void cancel(String requestId) {
        pending.remove(requestId);
    }

    public synchronized void destroy() {
        pending.clear();
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }
}
