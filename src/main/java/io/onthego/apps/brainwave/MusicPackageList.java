/*
 * Holds a fixed map from supported music package names to the class name of each package's media
 * button receiver. findInstalledMusicPackages narrows the map's keys to the packages the device
 * can launch, which the app list shows. getComponentNameForPackage turns a chosen package into the
 * receiver component that BrainWaveService addresses its media key broadcasts to. A package
 * missing from the map can be neither listed nor controlled.
 */
package io.onthego.apps.brainwave;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.common.collect.ImmutableMap;

import java.util.HashSet;
import java.util.Set;

/**
 * The music packages that BrainWave can control, with their media button receivers.
 */
public class MusicPackageList {

    /**
     * Keys are package names and values are fully qualified receiver class names inside those
     * packages. A receiver class's prefix need not match its package name, and
     * ImmutableMap.Builder rejects a duplicate key when build is called.
     */
    private static final ImmutableMap<String, String> PACKAGE_TO_RECEIVER_MAP =
            new ImmutableMap.Builder<String, String>()
                    .put("com.pandora.android", "com.pandora.android.activity.NewMediaButtonBroadcastReceiver")
                    .put("com.spotify.music", "com.spotify.music.internal.receiver.MediaButtonReceiver")
                    .put("com.google.android.music", "com.google.android.music.playback.MediaButtonIntentReceiver")
                    .put("com.clearchannel.iheartradio.controller", "com.clearchannel.iheartradio.ThumbPlayRemoteControlReceiver")
                    .put("com.clearchannel.iheartradio.connect", "com.clearchannel.iheartradio.connect.utils.RemoteControlReceiver")
                    .put("com.ad60.songza", "com.songza.service.PlayerRemoteControlReceiver")
                    .put("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerMediaButtonReceiver")
                    .put("com.jetappfactory.jetaudio", "com.jetappfactory.jetaudio.MediaButtonIntentReceiver")
                    .put("another.music.player", "com.simplecity.amp_library.utils.MediaButtonIntentReceiver")
                    .put("com.slacker.radio", "com.slacker.service.SlackerRadioService$RemoteControlReceiver")
                    .put("com.musixmatch.android.lyrify", "com.designfuture.music.MediaButtonIntentReceiver")
                    .put("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.MediaButtonReceiver")
                    .put("com.beatsmusic.android.client", "com.beatsmusic.android.client.player.AudioFocusMediaButtonReceiver")
                    .put("com.sec.android.app.music", "com.sec.android.app.music.MediaButtonIntentReceiver")
                    .put("com.tbig.playerpro", "com.tbig.playerpro.MediaButtonIntentReceiver")
                    .put("com.tbig.playerprotrial", "com.tbig.playerprotrial.MediaButtonIntentReceiver")
                    .put("net.sourceforge.subsonic.androidapp", "net.sourceforge.subsonic.androidapp.receiver.MediaButtonIntentReceiver")
                    .put("com.jrtstudio.AnotherMusicPlayer", "com.jrtstudio.AnotherMusicPlayer.MediaButtonIntentReceiver2")
                    .build();

    static Set<String> findInstalledMusicPackages(Context context) {
        Set<String> musicPackages = new HashSet<String>();
        PackageManager packageManager = context.getPackageManager();

        for (String musicPackage : PACKAGE_TO_RECEIVER_MAP.keySet()) {
            // A package counts as installed only if the platform returns a launch intent for it,
            // the same test the list activity makes before starting the app.
            if (packageManager.getLaunchIntentForPackage(musicPackage) != null) {
                musicPackages.add(musicPackage);
            }
        }

        // A HashSet keeps no order, so callers that need one sort the result themselves.
        return musicPackages;
    }

    public static ComponentName getComponentNameForPackage(String packageName) {
        if (PACKAGE_TO_RECEIVER_MAP.containsKey(packageName)) {
            return new ComponentName(packageName, PACKAGE_TO_RECEIVER_MAP.get(packageName));
        } else {
            // The receiver class cannot be derived from a package name, so any package outside the
            // map throws.
            throw new IllegalArgumentException("Unsupported music package name");
        }
    }
}
