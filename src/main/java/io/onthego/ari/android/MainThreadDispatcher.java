/*
 * Collects hand-event listeners and error callbacks and re-posts each incoming event or error to a
 * Handler on the main looper. Callers on any thread therefore reach every registered callback on
 * the main thread. The sets are copy-on-write, so registrations from other threads may overlap a
 * loop that a posted task is running.
 */
package io.onthego.ari.android;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.common.collect.Sets;

import io.onthego.ari.event.AriHandEventListener;
import io.onthego.ari.event.EventDispatcher;
import io.onthego.ari.event.HandEvent;

import java.util.Set;

/**
 * Aggregates {@link AriHandEventListener} and {@link Ari.ErrorCallback} callbacks, ensuring
 * they are called on the main thread.
 */
final class MainThreadDispatcher implements Ari.ErrorCallback, HandEvent.Listener {

    /**
     * Copy-on-write lets a posted task iterate while another thread adds, and set semantics keep a
     * repeated add to one entry.
     */
    private final Set<AriHandEventListener> listeners = Sets.newCopyOnWriteArraySet();
    private final Set<Ari.ErrorCallback> errorCallbacks = Sets.newCopyOnWriteArraySet();
    private final Handler handler;

    public MainThreadDispatcher(Context context) {
        // Binding to the context's main looper makes delivery independent of the thread that
        // builds or calls this object.
        handler = new Handler(context.getMainLooper());
    }

    public MainThreadDispatcher addListener(AriHandEventListener listener) {
        listeners.add(checkNotNull(listener));
        return this;
    }

    /**
     * Lets a caller skip producing events when no one would receive them.
     */
    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    @Override
    public void onHandEvent(final HandEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The set is read when the task runs, not when it is posted, so a listener added
                // in between still gets this event.
                for (AriHandEventListener listener: listeners) {
                    EventDispatcher.dispatch(listener, event);
                }
            }
        });
    }

    public MainThreadDispatcher addErrorCallback(Ari.ErrorCallback errorCallback) {
        errorCallbacks.add(checkNotNull(errorCallback));
        return this;
    }

    @Override public void onAriError(final Throwable throwable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Emptiness is checked on the main thread at run time; with no callbacks the error
                // is logged as a warning rather than dropped silently.
                if (errorCallbacks.isEmpty()) {
                    Log.w("MainThreadAriDispatcher", "Ari error, but no error callbacks "
                            + "defined: " + throwable);
                } else {
                    for (Ari.ErrorCallback errorCallback: errorCallbacks) {
                        errorCallback.onAriError(throwable);
                    }
                }
            }
        });
    }
}
