/*
 * Starts the orientation sensor with the application context once SDK initialisation has stored
 * that context.
 */
package ly.img.android;

import ly.img.android.ui.utilities.OrientationSensor;

class PESDKInit {

    // Invoked by reflection from SdkContext.initSdk
    @SuppressWarnings("unused")
    private static void init() {
        OrientationSensor.init(PESDK.getAppContext());
    }

}
