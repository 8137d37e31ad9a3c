/*
 * Forwards each Ari operation it overrides to a wrapped delegate, which holds all listeners,
 * callbacks and lifecycle state; the wrapper stores only the delegate. The fluent methods return
 * the wrapper typed as TSubclass, so a call chain keeps the subclass's own methods instead of
 * falling back to Ari.
 */
package io.onthego.ari.android;

import static com.google.common.base.Preconditions.checkNotNull;

import io.onthego.ari.event.AriHandEventListener;
import io.onthego.ari.event.HandEvent;

/**
 * TSubclass is the self-type: a subclass names itself there, which is what makes the unchecked
 * casts below hold.
 */
class DelegatingAri<TDelegate extends Ari, TSubclass extends DelegatingAri<TDelegate, TSubclass>>
        extends Ari {

    final TDelegate delegate;

    DelegatingAri(TDelegate delegate) {
        // A null delegate fails here at construction rather than on the first forwarded call.
        this.delegate = checkNotNull(delegate);
    }

    @SuppressWarnings("unchecked")
    @Override
    public TSubclass enable(HandEvent.Type... eventTypes) {
        delegate.enable(eventTypes);
        return (TSubclass) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public TSubclass disable(HandEvent.Type... eventTypes) {
        delegate.disable(eventTypes);
        return (TSubclass) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public TSubclass addListeners(AriHandEventListener... ariHandEventListeners) {
        // Only the array itself is checked for null here; its elements reach the delegate
        // unchecked.
        delegate.addListeners(checkNotNull(ariHandEventListeners));
        return (TSubclass) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public TSubclass addErrorCallback(ErrorCallback errorCallback) {
        delegate.addErrorCallback(checkNotNull(errorCallback));
        return (TSubclass) this;
    }

    @Override
    void notifyError(Throwable t) {
        delegate.notifyError(t);
    }

    @Override
    @SuppressWarnings("unchecked")
    public TSubclass setDisplayRotation(int displayRotation) {
        delegate.setDisplayRotation(displayRotation);
        return (TSubclass) this;
    }

    /**
     * Returns nothing, so any start notification comes from the delegate through the callback.
     */
    @Override
    public void start(StartCallback startCallback) {
        delegate.start(startCallback);
    }

    @Override
    public void stop() {
        delegate.stop();
    }
}
