/*
 * Robolectric tests of the Android layer. ActiveAri must refuse the app's own key string.
 * HandEventDetector construction must fail with ExecutionException when every model open throws,
 * and succeed once RawResources supplies the models. MainThreadDispatcher must hand events and
 * errors from a worker thread to the main looper instead of calling listeners on that thread.
 */
package io.onthego.ari.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.common.util.concurrent.MoreExecutors;

import io.onthego.apps.brainwave.R;
import io.onthego.ari.HandEventDetector;
import io.onthego.ari.KeyDecodingException;
import io.onthego.ari.ModelLoader;
import io.onthego.ari.event.HandEvent;
import io.onthego.ari.event.OpenHandEvent;
import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AriOnAndroidTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAppsKeyIsRefused() {
        try {
            // The test passes only if getInstance throws KeyDecodingException for the key read
            // from the app's string resources; returning normally reaches fail.
            ActiveAri.getInstance(context.getString(R.string.ari_api_key), context);
            fail("expected KeyDecodingException");
        } catch (KeyDecodingException expected) {
        }
    }

    /**
     * The listener ignores all events, and the three-thread pool is wrapped so the detector gets a
     * listening executor. Any ExecutionException from the constructor is passed on, which the
     * model test relies on to catch a failed load.
     */
    private HandEventDetector newDetector() throws ExecutionException {
        return new HandEventDetector(new HandEvent.Listener() {
            @Override
            public void onHandEvent(HandEvent event) {
            }
        }, MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(3)));
    }

    /** The only test here that loads models, so that this sandbox's model cache starts cold. */
    @Test
    public void detectorLoadsTheModelsFromRawResourcesAndFailsWithoutThem() throws Exception {
        // OpenCV's native library has to be loaded before any detector is built, so a failed load
        // stops the test here.
        assertTrue(OpenCVLoader.initDebug());
        // Every open on this provider throws IOException, so building a detector is expected to
        // fail with ExecutionException.
        ModelLoader.setProvider(new ModelLoader.ResourceProvider() {
            @Override
            public InputStream open(String resourceName) throws IOException {
                throw new IOException(resourceName + " not found");
            }
        });
        try {
            newDetector();
            fail("expected ExecutionException");
        } catch (ExecutionException expected) {
        }

        // With the models read from raw resources, construction has to succeed; the detector is
        // disposed at once.
        ModelLoader.setProvider(RawResources.getInstance(context));
        newDetector().dispose();
    }

    @Test
    public void dispatcherPostsEventsAndErrorsToTheMainThread() throws Exception {
        final List<Object> received = new ArrayList<>();
        final MainThreadDispatcher dispatcher = new MainThreadDispatcher(context)
                .addListener(new OpenHandEvent.Listener() {
                    @Override
                    public void onOpenHandEvent(OpenHandEvent event) {
                        assertEquals(Looper.getMainLooper(), Looper.myLooper());
                        received.add(event);
                    }
                })
                .addErrorCallback(new Ari.ErrorCallback() {
                    @Override
                    public void onAriError(Throwable throwable) {
                        assertEquals(Looper.getMainLooper(), Looper.myLooper());
                        received.add(throwable);
                    }
                });
        final OpenHandEvent event = new OpenHandEvent(new Size(640, 480), 1, new Rect(0, 0, 9, 9));
        final Throwable error = new IllegalStateException("frame failed");

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                dispatcher.onHandEvent(event);
                dispatcher.onAriError(error);
            }
        });
        worker.start();
        worker.join();
        // The worker has finished, yet nothing has arrived: the test expects dispatch to queue
        // delivery for the main looper rather than call the listeners on the worker thread.
        assertTrue(received.isEmpty());

        // Idling runs the queued work on the main looper, and the event and then the error must
        // arrive in dispatch order. Both callbacks assert they run on the main looper, so the
        // unsynchronized list is expected to be written from that one thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(event, error), received);
    }
}
