package ly.img.android.authorization;

/**
 * Resources which are used inside of the "authorization" package
 */
public final class R {
    public static final class string {

        /**
         * Name of the current app
         */
        public static final int app_name = 0x7f06003d;
    }
}
