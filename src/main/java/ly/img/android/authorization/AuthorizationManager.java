/*
 * Loads a license JSON from the app's assets, checks its signature and app coverage, then asks the
 * license's servers whether the app is authorized, saving the answer in private shared
 * preferences. verifyLicense sets the asset name that every later readLicense call uses, so a
 * custom name only applies to countEdit after verifyLicense has run. verifyLicense queries the
 * servers on a background thread; countEdit first increments a persisted edit counter and then
 * reports it on the caller's thread. Both tasks try the license domains in order and stop at the
 * first one that gives a parsable reply, and an UNAUTHORIZED reply also starts Heartbeat.
 */
package ly.img.android.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ly.img.android.AuthorizationException;
import ly.img.android.LicenseInvalidException;
import ly.img.android.PESDK;
import ly.img.android.SdkContext;
import ly.img.android.authorization.license.License;
import ly.img.android.authorization.license.LicenseVerifier;

import org.json.JSONObject;

/**
 * Authorization checks for the PESDK
 */
public final class AuthorizationManager {
    /**
     * The file name is prefixed with the package name, so each app keeps its own counter and state
     * in a separate preferences file.
     */
    private static final String preferencesName = SdkContext.getPackageName() + "_authorization_preferences";

    /**
     * Lazily created singleton; the background tasks reach saveState and resetEditCount through
     * getInstance, so they act on this same instance.
     */
    private static AuthorizationManager sharedInstance = null;

    /**
     * Asset name read by readLicense; it stays "LICENSE" until verifyLicense replaces it.
     */
    private String licenseFileName = "LICENSE";

    private static final LicenseVerifier verifier = new LicenseVerifier();

    public static AuthorizationManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AuthorizationManager();
        }

        return sharedInstance;
    }

    /**
     * Throws AuthorizationException if the asset is missing, unparsable or fails verification; the
     * server's verdict arrives later on another thread and is not returned here.
     */
    public final void verifyLicense(String licenseFileName) {
        this.licenseFileName = licenseFileName;

        License license = readLicense();

        LicenseVerifier.VerificationResult result = verifier.verify(license);
        if(!result.isValid()) {
            throw new AuthorizationException(result.getErrorMessage());
        }

        // The task takes its domains and token from a second read of the same asset.
        license = readLicense();

        LicenseCheckTask task = new LicenseCheckTask(license.getDomains(), license.getApiToken());
        task.start();
    }

    public final void countEdit() {
        SharedPreferences preferences = SdkContext.getSharedPreferences(preferencesName, Context
                .MODE_PRIVATE);
        int editCount = preferences.getInt("edit_count", 0);

        // A stored value below zero is treated as tampering: for example, -5 is logged and
        // restarted at 1, while a stored 4 becomes 5.
        if (editCount >= 0) {
            editCount += 1;
        } else {
            Log.i("PESDK", "Please, do not hack the licence check imagetools.example");
            editCount = 1;
        }

        // apply() writes asynchronously, but the in-memory preferences already hold the new count
        // for the next call.
        preferences.edit().putInt("edit_count", editCount).apply();

        License license = readLicense();

        AuthorizationCheckTask task = new AuthorizationCheckTask
                (license.getDomains(), license.getApiToken(), editCount);
        // run() is called directly rather than start(), so the network requests happen
        // synchronously on the calling thread.
        task.run();
    }

    /**
     * Uses available() as the full size of the asset and fills the buffer with a single read
     * before decoding it as UTF-8.
     */
    private License readLicense() {
        try {
            InputStream templateStream = SdkContext.getResources().getAssets().open(licenseFileName);
            byte[] buffer = new byte[templateStream.available()];
            templateStream.read(buffer);
            templateStream.close();

            String licenseFileContent = new String(buffer, "UTF-8");
            return new License(licenseFileContent);
        } catch (IOException e) {
            // An I/O failure shows a long toast on the app context before throwing, so the message
            // reaches the screen as well as the caller.
            CharSequence text = "Could not find \"LICENSE\" file in assets folder. Please provide one.";

            Toast.makeText(PESDK.getAppContext(), text, Toast.LENGTH_LONG).show();
            throw new AuthorizationException("Could not find \"LICENSE\" file in assets folder. Please provide one.");
        } catch (LicenseInvalidException e) {
            throw new AuthorizationException(e.getMessage());
        }
    }

    /**
     * The state is stored by ordinal, so reordering AuthorizationState would change what
     * previously saved numbers mean.
     */
    private void saveState(AuthorizationState authorizationState) {
        if (authorizationState == AuthorizationState.UNAUTHORIZED) {
            Heartbeat.start2();
        }
        SharedPreferences preferences = SdkContext.getSharedPreferences(preferencesName, Context
                .MODE_PRIVATE);
        preferences.edit().putInt("authorization_state", authorizationState.ordinal()).apply();
    }

    private static URL buildUrl(String domain, String apiToken) throws MalformedURLException {
        return buildUrl(domain, apiToken, "");
    }

    private static URL buildUrl(String domain, String apiToken, String extension) throws MalformedURLException {
        String urlString = "$DOMAIN$/track?apiKey=$API_TOKEN$";
        urlString = urlString.replace("$DOMAIN$", domain);
        urlString = urlString.replace("$API_TOKEN$", apiToken);
        urlString = urlString.concat(extension);

        return new URL(urlString);
    }

    /**
     * Background query started by verifyLicense; it saves the state but leaves the edit counter
     * untouched.
     */
    private static class LicenseCheckTask extends Thread implements Runnable {
        private String apiToken;
        private String[] urls;

        public LicenseCheckTask(String[] urls, String apiToken) {
            this.apiToken = apiToken;
            this.urls = urls;
        }

        @Override
        public void run() {
            for (String domain: urls) {
                try {
                    JSONObject jsonObject = new JSONObject(LicenseResponseReader
                            .readResponse(domain, apiToken));

                    AuthorizationState authorizationState;

                    if (!jsonObject.getBoolean("authorized")) {
                        authorizationState = AuthorizationState.UNAUTHORIZED;
                    } else {
                        authorizationState = AuthorizationState.AUTHORIZED;
                    }

                    AuthorizationManager.getInstance().saveState(authorizationState);
                    // Stops after the first domain that answered, so later domains are only
                    // fallbacks.
                    return;
                } catch (Exception e) {
                    // Any failure, whether network, non-JSON body or missing "authorized" key,
                    // moves on to the next domain; if every domain fails, no state is saved.
                    e.printStackTrace();
                }
            }
        }

        private static class LicenseResponseReader extends BufferedReader {

            private LicenseResponseReader(String url, String apiToken) throws IOException {
                super(new LicenseStreamReader(url, apiToken));
            }

            /**
             * readLine strips line terminators, so lines are joined with no separator; this is
             * harmless for JSON, whose line breaks are only whitespace.
             */
            private static String readResponse(String url, String apiToken) throws IOException {
                LicenseResponseReader licenseResponseReader = new LicenseResponseReader(url, apiToken);

                String response = "";
                String line = licenseResponseReader.readLine();
                while (line != null) {
                    response += line;
                    line = licenseResponseReader.readLine();
                }

                return response;
            }

            private static class LicenseStreamReader extends InputStreamReader {
                private LicenseStreamReader(String domain, String apiToken) throws IOException {
                    // The HttpURLConnection request is issued here, and getInputStream throws
                    // IOException for HTTP error statuses, which sends the caller on to the next
                    // domain.
                    super(((HttpURLConnection) buildUrl(domain, apiToken).openConnection()).getInputStream());
                }
            }
        }
    }

    private void resetEditCount() {
        SharedPreferences preferences = SdkContext.getSharedPreferences(preferencesName, Context
                .MODE_PRIVATE);
        preferences.edit().putInt("edit_count", 0).apply();
    }

    /**
     * Synchronous query run by countEdit; it sends the edit count along with the API key.
     */
    private static class AuthorizationCheckTask extends Thread implements Runnable {
        private String apiToken;
        private int editCount;
        private String[]  urls;

        AuthorizationCheckTask(String[] domains, String apiToken, int editCount) {
            this.urls = domains;
            this.apiToken = apiToken;
            this.editCount = editCount;
        }

        @Override
        public void run() {
            for (String domain : urls) {
                try {
                    JSONObject jsonObject = new JSONObject(
                            ResponseReader.readResponse(buildUrl(domain, apiToken,
                                    "&count=" + editCount)));

                    AuthorizationState authorizationState;
                    if (!jsonObject.getBoolean("authorized")) {
                        authorizationState = AuthorizationState.UNAUTHORIZED;
                    } else {
                        authorizationState = AuthorizationState.AUTHORIZED;
                    }

                    AuthorizationManager.getInstance().saveState(authorizationState);
                    // The counter is cleared only after a reply is parsed, so edits made while
                    // every domain is unreachable keep adding up and are sent with the next
                    // report.
                    AuthorizationManager.getInstance().resetEditCount();
                    return;
                } catch (Exception e) {
                    // Try the next domain.
                }
            }
        }

        private static class ResponseReader extends BufferedReader {

            private ResponseReader(URL url) throws IOException {
                super(new ResponseStreamReader(url));
            }

            private static String readResponse(URL url) throws IOException {
                ResponseReader responseReader = new ResponseReader(url);

                String response = "";
                String line = responseReader.readLine();
                while (line != null) {
                    response += line;
                    line = responseReader.readLine();
                }

                return response;
            }

            private static class ResponseStreamReader extends InputStreamReader {
                private ResponseStreamReader(URL domain) throws IOException {
                    super(openConnection2(domain).getInputStream());
                }

                private static HttpURLConnection openConnection2(final URL url) throws IOException {
                    return (HttpURLConnection) url.openConnection();
                }
            }
        }
    }

    /**
     * Stored by ordinal in saveState, so the order of these constants is part of the saved format.
     */
    public enum AuthorizationState {
        UNKNOWN,
        AUTHORIZED,
        UNAUTHORIZED;
    }
}
