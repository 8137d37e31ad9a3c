package io.onthego.ari;

import com.google.api.client.json.JsonFactory;

import java.io.Reader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Begins a test behind the licence: in place of the signature check, parse hands on the License
 * that the check would have produced for a version 3 key of the given tier. License's own rules
 * still run. Tests name it with instrumentedPackages = INSTRUMENTED.
 */
@Implements(LicensePayload.class)
public class ShadowLicensePayload {

    public static final String INSTRUMENTED = "io.onthego.ari.LicensePayload";

    /** Set by each test that uses it: static fields keep their values between tests. */
    public static volatile String tier;

    @Implementation
    protected static License parse(JsonFactory jsonFactory, Reader keyReader, String keyToParse) {
        LicensePayload payload = new LicensePayload();
        payload.mVersion = 3;
        payload.mTier = tier;
        return new License(payload);
    }
}
