/*
 * Runs PESDK under Robolectric with licences that all fail: the default asset fails its signature
 * check, while a missing asset and an unparsable asset each give their own message. The saveEdit
 * tests then check what goes to a local server on the licence's port and what ends up in the
 * authorization preferences.
 */
package ly.img.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import licenseserver.LicenseServerStandIn;
import ly.img.android.authorization.AuthorizationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PESDKTest {

    /** The port the test LICENSE asset names for its one domain. */
    private static final int LICENSE_SERVER_PORT = 47813;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes only when init throws AuthorizationException with exactly this message; a null asset
     * selects the one-argument init. The context check then confirms that init kept the app
     * context even though it refused.
     */
    private void assertRefused(String asset, String message) {
        try {
            if (asset == null) {
                PESDK.init(context);
            } else {
                PESDK.init(context, asset);
            }
            fail("licence accepted");
        } catch (AuthorizationException e) {
            assertEquals(message, e.getMessage());
        }
        assertSame(context, PESDK.getAppContext());
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("ly.img.android_authorization_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void initRefusesEveryLicence() {
        assertRefused(null, "The license signature does not match its content.");
        assertRefused("NO_SUCH_FILE", "Could not find \"LICENSE\" file in assets folder. Please provide one.");
        assertRefused("BROKEN_LICENSE", "The license file could not be parsed.");
    }

    @Test
    public void saveEditReportsTheCountAndStoresTheRefusal() throws Exception {
        assertRefused(null, "The license signature does not match its content.");
        LicenseServerStandIn server = new LicenseServerStandIn(LICENSE_SERVER_PORT);
        try {
            PESDK.saveEdit();
        } finally {
            server.stop();
        }
        // One query goes out, with the key and a count of 1; then the state is stored as the
        // UNAUTHORIZED ordinal and the count drops back to 0. The -1 defaults make a missing key
        // fail.
        assertEquals(Collections.singletonList("apiKey=test-token&count=1"), server.getQueries());
        assertEquals(AuthorizationManager.AuthorizationState.UNAUTHORIZED.ordinal(), preferences().getInt("authorization_state", -1));
        assertEquals(0, preferences().getInt("edit_count", -1));
    }

    @Test
    public void editsAddUpWhileNoServerAnswers() {
        assertRefused(null, "The license signature does not match its content.");
        PESDK.saveEdit();
        PESDK.saveEdit();
        // With no server answering, both edits stay counted.
        assertEquals(2, preferences().getInt("edit_count", -1));
    }
}
