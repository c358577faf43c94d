/*
 * Shares a tracked state among listeners, starting tracking when the first listener arrives and
 * stopping when the last one leaves. Subclasses supply computeInitialState, onStart and onStop.
 * Adding, removing and setting state all hold the same lock. setState delivers the new state to a
 * snapshot of the listeners on the background executor, while addListener calls the new listener
 * directly on the caller's thread.
 */
package app.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import callbacks.StateListener;
import executor.TaskExecutor;
import logging.Logger;

public abstract class ConstraintTracker {
    private static final String TAG = Logger.tag("ConstraintTracker");
    private final Object lock = new Object();
    private final Set<StateListener> listeners = new LinkedHashSet<>();
    protected final Context appContext;
    protected final TaskExecutor taskExecutor;

    /**
     * Stays unset until the first listener arrives. From then on it holds the last value from
     * computeInitialState or setState.
     */
    Object state;

    public abstract Object computeInitialState();

    public abstract void onStart();

    public abstract void onStop();

    public void addListener(StateListener listener) {
        synchronized (this.lock) {
            if (this.listeners.add(listener)) {
                // the first listener starts tracking and reads the initial state
                if (this.listeners.size() == 1) {
                    this.state = computeInitialState();
                    Logger logger = Logger.get();
                    String format = String.format("%s: initial state = %s", new Object[]{getClass().getSimpleName(), this.state});
                    logger.debug(TAG, format);
                    onStart();
                }
                // Every newly added listener gets the current state at once. A listener that is
                // already registered makes add return false and receives nothing.
                listener.onState(this.state);
            }
        }
    }

    public void removeListener(StateListener listener) {
        synchronized (this.lock) {
            // onStop runs only when this removal empties the set. Removing a listener that is not
            // registered does nothing.
            if (this.listeners.remove(listener) && this.listeners.isEmpty()) {
                onStop();
            }
        }
    }

    public void setState(Object newState) {
        synchronized (this.lock) {
            // Identical references are skipped first. Then equals decides, so a null newState
            // replaces a non-null state, and an equal value causes no notification.
            if (this.state != newState) {
                if (this.state == null || !this.state.equals(newState)) {
                    this.state = newState;
                    // The copy fixes the recipients now, so listeners added or removed before the
                    // task runs do not change this delivery.
                    final List<StateListener> currentListeners = new ArrayList<>(this.listeners);
                    this.taskExecutor.getBackgroundExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            for (StateListener onState : currentListeners) {
                                // The field is read when the task runs, so if setState is called
                                // again before then, listeners may see the newer value.
                                onState.onState(ConstraintTracker.this.state);
                            }
                        }
                    });
                }
            }
        }
    }

    ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        // Only the application context is kept, not the context passed in.
        this.appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }
}
