/*
 * Checks a License in three steps: an RSA SHA-256 signature over the license text without its
 * signature, then that the platform is android, then that this app's package name is among the app
 * identifiers. verify turns each failure into a VerificationResult that carries a message, so
 * callers test isValid instead of catching exceptions. The public key is built into the class.
 */
package ly.img.android.authorization.license;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import ly.img.android.LicenseInvalidException;
import ly.img.android.SdkContext;

/**
 * Verifies if the given LICENSE file is valid.
 */
public final class LicenseVerifier {

    public LicenseVerifier() {

    }

    private void verifySignature(License license) throws SignatureException,
            LicenseInvalidException {
        PublicKey publicKey = loadPublicKey();
        byte[] signatureBytes = Base64.decode(license.getSignature(), Base64.DEFAULT);
        // getBytes uses the platform's default charset, so the signed text must encode to the same
        // bytes that were signed.
        byte[] licenseContentBytes = license.getContent().getBytes();

        // Stays false if the algorithm or the key cannot be used, so those errors are reported as
        // a signature mismatch.
        boolean signatureMatchesContent = false;
        try {
            Signature verifierSignature = Signature.getInstance("SHA256withRSA");
            verifierSignature.initVerify(publicKey);
            verifierSignature.update(licenseContentBytes);
            signatureMatchesContent = verifierSignature.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        if(!signatureMatchesContent) {
            throw new LicenseInvalidException("The license signature does not match its content.");
        }
    }

    /**
     * Returns null if the key cannot be built; the error is only printed.
     */
    private PublicKey loadPublicKey() {
        PublicKey result = null;
        try {
            String publicKeyString = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEApyrjkkhdA7Si3lEBqQLD\n" +
                    "8akWnd7jMCy7PQ5oKky4VDjHMFDR9cISLloI+X1bh/MJp71mdMWpYUfGl3A/Y3Og\n" +
                    "03iKJMlrtcchDaSBI7oB7Dmr9sFfRdCKL4CbVPFQuGy4qj37dpESg61TCr7Poj50\n" +
                    "Ff7b2idrnqB6uq5K4OrPYJyxa2QgI6VmSBJmp34xOC6YvTNK4iu2OsWsMtW2GkaR\n" +
                    "0qD9Ge74ya4O354peaZGdaVvh01wJ7lT0eL0a6I8G5JzsfGRIZuavmzWb+fArGTW\n" +
                    "0rONuD8jnXRwfsgmWAKIQgQgAeiIF9Y09H/zSSf5eb/NMKctOXcQ6qTUTBqW111x\n" +
                    "Brhl5Ztmxs0SMNgMqxVP+9+tzsdomx4HucvF6GEwhtbmAB8hboWs/OjmmpvHnTUs\n" +
                    "LkMcu37eCXidh0A+zEVIotmuO/LQS2rUz/1FbvWj5BFdn2Bp2QU2gCmoV+rak/sx\n" +
                    "DFmc1jZTLsyD1foBAZ6uI7KIvaZ1NRx2cYYzzpUxH1fvk2bb4mnrZWcU0fALRJYP\n" +
                    "1OLkVMMmsb0SOkNHUkwUzWMzhGpnkX8E4qvSMnqQCuluqQ3e5+f+xp4gf58EhvV0\n" +
                    "2nqyQ+aSzxZsWDGlkUZG9GxRBAYPDkqQ7JGU/vWdjXu+FzsK3GbgjZTgKWSKvU3g\n" +
                    "OIpYWB/GJLdzcHYyuOGxGF8CAwEAAQ==";

            // The base64 text is decoded into the X.509 SubjectPublicKeyInfo form that
            // X509EncodedKeySpec expects.
            byte[] keyBytes = Base64.decode(publicKeyString, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            result = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return result;
    } 

    private void verifyPlatformAndApp(License license) throws LicenseInvalidException {
        // Check if the license holds for the Android platform.
        if (!license.getPlatform().equalsIgnoreCase("android")) {
            throw new LicenseInvalidException("The given license does not cover the Android platform.");
        }

        // Check if the license holds for the current app.
        boolean containsApp = false;
        String currentAppName = SdkContext.getPackageName();
        String[] licenseAppNames = license.getAppIdentifiers();
        // An empty identifier list never matches, so such a license fails with the "current app"
        // message.
        for (String licenseAppName : licenseAppNames) {
            if (currentAppName.equalsIgnoreCase(licenseAppName)) {
                containsApp = true;
                break;
            }
        }
        if (!containsApp) {
            throw new LicenseInvalidException("The given license does not cover the current app.");
        }
    }

    public VerificationResult verify(License license) {
        VerificationResult verificationResult;

        try {
            verifySignature(license);
            verifyPlatformAndApp(license);

            verificationResult = new VerificationResult(true, null, license
                    .getApiToken());
        } catch (LicenseInvalidException e) {
            // The exception's own message is passed on, so callers see which check failed.
            verificationResult = new VerificationResult(false, e.getMessage(), null);
        } catch (SignatureException e) {
            verificationResult = new VerificationResult(false, "Signature of given license was " +
                    "invalid.", null);
        }

        return verificationResult;
    }

    /**
     * errorMessage is null when valid is true; isValid unboxes valid, and verify always sets it to
     * true or false.
     */
    public class VerificationResult {
        Boolean valid;
        String errorMessage;

        VerificationResult(Boolean valid, String errorMessage, String apiToken) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
