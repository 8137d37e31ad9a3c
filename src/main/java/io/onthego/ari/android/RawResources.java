/*
 * Opens the app's raw resources by name and serves as the ModelLoader resource provider; one
 * instance is created lazily and then shared.
 */
package io.onthego.ari.android;

import android.content.Context;
import android.content.res.Resources;

import io.onthego.ari.ModelLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads raw resources of the app.
 * Singleton class, should not be instantiated more than once.
 */
final class RawResources implements ModelLoader.ResourceProvider {

    private static RawResources instance;
    private final Resources resources;
    private final String packageName;

    /**
     * Synchronized lazy creation: the first caller's context supplies the resources and package
     * name, and later contexts are ignored.
     */
    public static synchronized RawResources getInstance(Context context) {
        if (instance == null) {
            instance = new RawResources(context);
        }
        return instance;
    }

    private RawResources(Context context) {
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
    }

    @Override
    public InputStream open(String name) throws IOException {
        // An unknown name yields id 0, so openRawResource throws NotFoundException, which is
        // rethrown as IOException.
        final int id = resources.getIdentifier(name, "raw", packageName);
        try {
            return resources.openRawResource(id);
        } catch (Resources.NotFoundException e) {
            throw new IOException(e);
        }
    }
}
