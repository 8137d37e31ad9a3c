/*
 * Checks License's expiry and decoding rules on LicensePayload objects built directly, each with
 * tier "Pro", a chosen version, an order date string and an optional expiry in epoch seconds.
 * Version 3 payloads are judged by their expiry alone, whether the order date is old or absent.
 * Version 2 payloads expire a year after their order date, even when their expiry lies ahead. A
 * version 1 payload whose date cannot be read is refused with KeyDecodingException.
 */
package io.onthego.ari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** License's own rules, on payloads filled in here; no key is signed. */
public class LicenseTest {

    /**
     * The current time in whole epoch seconds, taken once at class load; the expiries used below
     * sit an hour either side of it.
     */
    private static final long NOW_S = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

    private static LicensePayload payload(int version, String orderDate, Long expirationSeconds) {
        LicensePayload payload = new LicensePayload();
        payload.mVersion = version;
        payload.mTier = "Pro";
        payload.mOrderDate = orderDate;
        // A Long, so that null can stand for a payload with no expiry.
        payload.setExpirationTimeSeconds(expirationSeconds);
        return payload;
    }

    private static String daysAgo(int days) {
        // A fixed locale and UTC keep the date string independent of the machine's settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
    }

    /**
     * Passes only on exactly the expected class, not a subclass. fail's AssertionError is an
     * Error, so this catch does not swallow it.
     */
    private static void assertRefused(Class<? extends RuntimeException> expected,
            LicensePayload payload) {
        try {
            new License(payload);
            fail("expected " + expected.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void versionThreeExpiresByItsExpClaim() {
        assertEquals(License.Tier.PRO,
                new License(payload(3, daysAgo(800), NOW_S + 3600)).getTier());
        assertEquals(License.Tier.PRO, new License(payload(3, null, null)).getTier());
        // A payload an hour past its expiry is refused, even with a one-day-old order date.
        assertRefused(KeyExpiredException.class, payload(3, daysAgo(1), NOW_S - 3600));
    }

    @Test
    public void earlierVersionsExpireAYearAfterTheOrderDate() {
        assertEquals(License.Tier.PRO, new License(payload(2, daysAgo(300), null)).getTier());
        // 400 days exceeds a year, and an expiry an hour ahead does not prevent the refusal.
        assertRefused(KeyExpiredException.class, payload(2, daysAgo(400), NOW_S + 3600));
        assertRefused(KeyDecodingException.class, payload(1, "last year", null));
    }
}
