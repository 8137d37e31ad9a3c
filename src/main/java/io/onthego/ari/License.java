/*
 * Builds a license from a decoded LicensePayload and rejects it if it has expired. Fields added in
 * later payload versions are read only when the version has them: order id and line from version
 * 2, an explicit expiry from version 3. Older licenses expire 365 days after their order date,
 * parsed as UTC.
 */
package io.onthego.ari;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class License {

  private final int version;
  private final String username;
  private final String email;
  private final String orderDate;
  private final Tier tier;
  private final int orderId;
  private final int orderLine;
  private final long expirationTimeMs;

  private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

  License(LicensePayload jsonLicense) {
    version = jsonLicense.mVersion;
    username = jsonLicense.mUsername;
    email = jsonLicense.mEmail;
    orderDate = jsonLicense.mOrderDate;
    tier = jsonLicense.getTier();

    if (version >= 2) {
      orderId = jsonLicense.mOrderId;
      orderLine = jsonLicense.mOrderLine;
    } else {
      orderId = 0;
      orderLine = 0;
    }

    // A missing expiry yields 0, which the check below treats as never expiring.
    if (version >= 3) {
      expirationTimeMs = jsonLicense.getExpirationTimeSeconds() == null ? 0 :
          TimeUnit.SECONDS.toMillis(jsonLicense.getExpirationTimeSeconds());
    } else {
      final DateFormat orderDateFormat =
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      orderDateFormat.setTimeZone(UTC_ZONE);
      // An order date that does not parse in this pattern ends construction with
      // KeyDecodingException.
      try {
        final long oneYearInMs = TimeUnit.DAYS.toMillis(365);
        expirationTimeMs = orderDateFormat.parse(orderDate).getTime() + oneYearInMs;
      } catch (ParseException error) {
        throw new KeyDecodingException(error);
      }
    }

    if (expirationTimeMs != 0 && expirationTimeMs < System.currentTimeMillis()) {
      throw new KeyExpiredException(expirationTimeMs);
    }
  }

  public Tier getTier() {
    return tier;
  }

  public enum Tier {
    UNKNOWN,
    DEMO,
    BASIC,
    PRO,
    ENTERPRISE;

    /**
     * DEMO, BASIC and UNKNOWN all return false.
     */
    public final boolean isProOrBetter() {
      return this == PRO || this == ENTERPRISE;
    }
  }
}
