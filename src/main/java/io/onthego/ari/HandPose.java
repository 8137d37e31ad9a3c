package io.onthego.ari;

import static com.google.common.base.Preconditions.checkNotNull;

import io.onthego.ari.event.HandEvent;

enum HandPose {
    /**
     * minNeighbors goes to the cascade detection; scaleFactor is the fraction of the scaled
     * frame's smaller side taken as the smallest object to detect.
     */
    OPEN_HAND(HandEvent.Type.OPEN_HAND, "open_right", 5, 1. / 3),
    CLOSED_HAND(HandEvent.Type.CLOSED_HAND, "closed_right", 5, 1. / 3),
    THUMB_UP(HandEvent.Type.THUMB_UP, "thumb_up", 4, 1. / 4),
    V_SIGN(HandEvent.Type.V_SIGN, "vsign_right", 4, 1. / 4);

    public final HandEvent.Type type;
    public final String resourceName;
    public final int minNeighbors;
    public final double scaleFactor;

    HandPose(HandEvent.Type type, String resourceName, int minNeighbors, double scaleFactor) {
        this.type = checkNotNull(type);
        this.resourceName = checkNotNull(resourceName);
        this.minNeighbors = minNeighbors;
        this.scaleFactor = scaleFactor;
    }
}
