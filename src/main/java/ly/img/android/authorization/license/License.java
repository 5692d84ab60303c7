/*
 * Parses license JSON text into fields and keeps a copy of the text with the signature field cut
 * out, which LicenseVerifier checks against the signature. The constructor reads every key it
 * needs, and a missing key or wrong type becomes LicenseInvalidException, so no License is built
 * from partial data. The getters return the internal arrays directly.
 */
package ly.img.android.authorization.license;

import ly.img.android.LicenseInvalidException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a LICENSE file object.
 */
public class License {

    private String[] domains;
    private String owner;
    private LicenseAction[] availableActions;
    private String[] appIdentifiers;
    private String platform;
    private String apiToken;
    private String contentWithoutSignature;
    private String signature;

    public License(String string) throws LicenseInvalidException {
        try {
            // The cut is made on the raw text, not the parsed JSON, so the signed bytes are the
            // file's exact characters, with its whitespace and key order.
            contentWithoutSignature = stripSignature(string);
            JSONObject jsonObject = new JSONObject(string);

            // Get domains.
            JSONArray domainArray = jsonObject.getJSONArray("domains");
            domains = new String[domainArray.length()];
            for (int i = 0; i < domains.length; i++) {
                domains[i] = domainArray.getString(i);
            }

            // Get owner.
            owner = jsonObject.getString("owner");

            // Get signature.
            String signatureString = jsonObject.getString("signature");
            // Removing CR and LF lets a base64 signature that is wrapped over several lines decode
            // as one string.
            signatureString = removeLineBreaks(signatureString);
            signature = signatureString;

            // Get applications.
            JSONArray appIdentifiersArray = jsonObject.getJSONArray("app_identifiers");
            appIdentifiers = new String[appIdentifiersArray.length()];
            for (int i = 0; i < appIdentifiersArray.length(); i++) {
                appIdentifiers[i] = appIdentifiersArray.getString(i);
            }

            // Get platform.
            platform = jsonObject.getString("platform");

            // Get api token.
            apiToken = jsonObject.getString("api_token");

            // Get available actions.
            JSONArray availableActionsArray = jsonObject.getJSONArray("available_actions");
            availableActions = new LicenseAction[availableActionsArray.length()];
            for (int i = 0; i < availableActionsArray.length(); i++) {
                // A name fromName does not know yields a null entry instead of an error.
                LicenseAction currentAction = LicenseAction.fromName(
                        availableActionsArray.getString(i));

                availableActions[i] = currentAction;
            }
        } catch (JSONException e) {
            throw new LicenseInvalidException("The license file could not be parsed.", e);
        }
    }

    private String removeLineBreaks(String string) {
        return string.replace("\n", "").replace("\r", "");
    }

    /**
     * Strips the signature off the license string by removing the signature field from the JSON.
     * @param string String to strip the signature from.
     */
    private String stripSignature(String string) {
        // Everything from the character before "signature" up to, but not including, the final
        // character is removed, so any fields after the signature are left out of the signed
        // content as well.
        String licenseContent = string;
        String signatureLine = "\"signature\"";
        int signatureLineIndex = licenseContent.indexOf(signatureLine);
        if (signatureLineIndex >= 0) {
            // Delete everything from the character before the signature key up to, but not
            // including, the last character of the string.
            int startIndex = signatureLineIndex - 1;
            // Example: in {"a":1,"signature":"xyz"} the key starts at 7, so deletion runs from 6
            // (the comma) up to the closing brace, leaving {"a":1}.
            int endIndex = licenseContent.length() - 1;
            StringBuilder stringBuilder = new StringBuilder(licenseContent);
            stringBuilder.delete(startIndex, endIndex);

            licenseContent = stringBuilder.toString();
        } else {
            // Return empty string to indicate that no signature was found.
            licenseContent = "";
        }
        return licenseContent;
    }

    public final String[] getDomains() {
        return domains;
    }

    public final String getContent() {
        return contentWithoutSignature;
    }

    public final String getSignature() {
        return signature;
    }

    public final String[] getAppIdentifiers() {
        return appIdentifiers;
    }

    public final String getPlatform() {
        return platform;
    }


    public final String getApiToken() {
        return apiToken;
    }

    /**
     * Available license actions.
     */
    public enum LicenseAction {
        CROP, ORIENTATION, TRANSFORM, FILTER, ADJUST, TEXT, STICKER, BRUSH, FOCUS, FRAME, MAGIC;

        /**
         * Only exact lower-case names match: "crop" gives CROP, while "Crop" or an unknown name
         * gives null.
         */
        public static LicenseAction fromName(String name) {
            LicenseAction licenseAction = null;
            switch(name) {
                case "crop":
                    licenseAction = LicenseAction.CROP;
                    break;
                case "orientation":
                    licenseAction = LicenseAction.ORIENTATION;
                    break;
                case "transform":
                    licenseAction = LicenseAction.TRANSFORM;
                    break;
                case "filter":
                    licenseAction = LicenseAction.FILTER;
                    break;
                case "adjust":
                    licenseAction = LicenseAction.ADJUST;
                    break;
                case "text":
                    licenseAction = LicenseAction.TEXT;
                    break;
                case "sticker":
                    licenseAction = LicenseAction.STICKER;
                    break;
                case "brush":
                    licenseAction = LicenseAction.BRUSH;
                    break;
                case "focus":
                    licenseAction = LicenseAction.FOCUS;
                    break;
                case "frame":
                    licenseAction = LicenseAction.FRAME;
                    break;
                case "magic":
                    licenseAction = LicenseAction.MAGIC;
                    break;
            }
            return licenseAction;
        }
    }
}
