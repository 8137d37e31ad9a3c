/*
 * Maps the claims of a signed license token onto fields and checks them. parse runs parseAndVerify
 * and wraps the result in a License. parseAndVerify parses a JSON Web Signature with this class as
 * the payload type and verifies its signature against an RSA public key read from PEM text. It
 * then rejects versions above 3 and tiers that match no License.Tier. Parse, key and signature
 * failures all surface as KeyDecodingException.
 */
package io.onthego.ari;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;
import com.google.api.client.util.Key;
import com.google.api.client.util.PemReader;

import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

public class LicensePayload extends JsonWebToken.Payload {
    @Key("user_email")
    String mEmail;

    @Key("user_username")
    String mUsername;

    @Key("order_id")
    int mOrderId;

    @Key("order_line")
    int mOrderLine;

    @Key("order_date")
    String mOrderDate;

    @Key("license")
    String mTier;

    @Key("version")
    int mVersion;

    public static License parse(JsonFactory jsonFactory, Reader keyReader, String keyToParse)
            throws KeyDecodingException {
        return new License(parseAndVerify(jsonFactory, keyReader, keyToParse));
    }

    static LicensePayload parseAndVerify(JsonFactory jsonFactory, Reader keyReader, String keyToParse)
            throws KeyDecodingException {
        LicensePayload parsedToken;
        try {
            JsonWebSignature.Parser parser = JsonWebSignature.parser(jsonFactory);
            parser.setPayloadClass(LicensePayload.class);
            JsonWebSignature jws = parser.parse(keyToParse);
            // The payload is read only after the signature matches the key, so a well-formed token
            // signed with a different key fails here.
            if (!jws.verifySignature(readPublicKey(keyReader))) {
                throw new KeyDecodingException("API key not valid");
            }
            parsedToken = (LicensePayload) jws.getPayload();
        } catch (IOException e) {
            throw new KeyDecodingException(e);
        } catch (IllegalArgumentException e) {
            throw new KeyDecodingException(e);
        } catch (GeneralSecurityException e) {
            throw new KeyDecodingException(e);
        }

        // Versions 3 and below pass, including 0 when the claim is absent, since an unset int
        // field stays 0.
        if(parsedToken.mVersion > 3) {
            throw new KeyDecodingException("Unsupported API key version");
        }

        if(parsedToken.getTier() == License.Tier.UNKNOWN) {
            throw new KeyDecodingException("Unrecognized license level");
        }

        return parsedToken;
    }

    private static PublicKey readPublicKey(Reader keyReader) throws KeyDecodingException {
        byte[] keyBytes;
        try {
            // Reads only the first PUBLIC KEY section and closes the reader, so each reader serves
            // one parse.
            keyBytes = PemReader.readFirstSectionAndClose(keyReader, "PUBLIC KEY").getBase64DecodedBytes();
            KeyFactory kf = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            return kf.generatePublic(keySpec);
        } catch (IOException e) {
            throw new KeyDecodingException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyDecodingException(e);
        } catch (InvalidKeySpecException e) {
            throw new KeyDecodingException(e);
        }
    }

    License.Tier getTier() {
        // Compares the tier claim with the enum names without regard to case, lowercasing under
        // Locale.US so that the result doesn't depend on the default locale.
        for(License.Tier tier : License.Tier.values()) {
            if(tier.name().toLowerCase(Locale.US).equals(mTier.toLowerCase(Locale.US))) {
                return tier;
            }
        }
        return License.Tier.UNKNOWN;
    }
}
