/*
 * Checks that EventDispatcher.dispatch calls one method per event: the one on the listener
 * interface nearest the event's own type. It uses a recorder that implements three listener
 * levels.
 */
package io.onthego.ari.event;

import static org.junit.Assert.assertEquals;

import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EventDispatcherTest {

    private static final Size SIZE = new Size(640, 480);

    /** Implements one specific, one sign-level and the generic listener. */
    private static class Recorder implements OpenHandEvent.Listener, HandSignEvent.Listener,
            HandEvent.Listener {
        /**
         * Each entry pairs the listener level that ran with the event's type, so the list shows
         * which method received which event.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onOpenHandEvent(OpenHandEvent event) {
            calls.add("open " + event.type);
        }

        @Override
        public void onHandSignEvent(HandSignEvent event) {
            calls.add("sign " + event.type);
        }

        @Override
        public void onHandEvent(HandEvent event) {
            calls.add("hand " + event.type);
        }
    }

    @Test
    public void callsOnlyTheMostSpecificListener() {
        Recorder recorder = new Recorder();
        Rect box = new Rect(0, 0, 10, 10);
        List<Point> points = Collections.singletonList(Point.ORIGIN);

        EventDispatcher.dispatch(recorder, new OpenHandEvent(SIZE, 1, box));
        EventDispatcher.dispatch(recorder, new ClosedHandEvent(SIZE, 2, box));
        EventDispatcher.dispatch(recorder, new RightSwipeEvent(SIZE, 3, points));
        EventDispatcher.dispatch(recorder, new NoHandEvent(4));

        // ClosedHandEvent lands in onHandSignEvent because Recorder has no closed-hand listener,
        // and the swipe falls through to onHandEvent. NoHandEvent leaves no entry, so the test
        // requires that dispatching it calls none of Recorder's methods.
        assertEquals(List.of("open OPEN_HAND", "sign CLOSED_HAND", "hand RIGHT_SWIPE"),
                recorder.calls);
    }
}
