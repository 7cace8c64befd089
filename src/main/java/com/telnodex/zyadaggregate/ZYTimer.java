package com.telnodex.zyadaggregate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.TimerTask;

/**
 * A one-shot timer on the main looper whose countdown pause() stops and resume() continues, so
 * the task runs after its delay of running time.
 */
public class ZYTimer {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Runnable _fire;
    private long _remaining;
    private long _startedAt;
    private boolean _running;

    public void schedule(final TimerTask task, long delay) {
        _fire = new Runnable() {
            @Override
            public void run() {
                // Cleared before the task runs, so the task can schedule itself again on this
                // timer.
                _running = false;
                _fire = null;
                task.run();
            }
        };
        _remaining = delay;
        resume();
    }

    public void pause() {
        if(_running) {
            _handler.removeCallbacks(_fire);
            // Deducts the time already run: a 5000 ms delay paused after 2000 ms resumes with 3000
            // ms left.
            _remaining -= SystemClock.uptimeMillis() - _startedAt;
            _running = false;
        }
    }

    public void resume() {
        if(!_running && _fire != null) {
            _startedAt = SystemClock.uptimeMillis();
            _running = true;
            // Clamped at zero because a pause that comes after the due time leaves a negative
            // remainder.
            _handler.postDelayed(_fire, Math.max(0, _remaining));
        }
    }
}
