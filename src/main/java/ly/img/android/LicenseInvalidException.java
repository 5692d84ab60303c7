/*
 * Checked exception for license failures; the four message constants cover a parse failure, a
 * signature mismatch, an uncovered app and an uncovered Android platform.
 */
package ly.img.android;

public class LicenseInvalidException extends Exception {

    public static final String JSON_PARSE_ERROR_MASSAGE = "The license file could not be parsed.";

    public static final String NOT_MATCH_CONTENT_MASSAGE = "The license signature does not match its content.";

    public static final String NOT_COVER_APP_ID = "The given license does not cover the current app.";

    public static final String NOT_COVER_ANDROID_PLATFORM = "The given license does not cover the Android platform.";

    public LicenseInvalidException(String message) {
        super(message);
    }

    /**
     * Keeps e as the cause so its stack trace is reported along with the message.
     */
    public LicenseInvalidException(String message, Exception e) {
        super(message, e);
    }
}
