package ly.img.android.sdk.models.constant;

/**
 * Image file formats told apart by the first bytes of the file. Each format lists one or more
 * byte patterns; -1 stands for "any byte". Specific patterns are listed before general ones:
 * JFIF and EXIF come before the raw JPEG marker.
 */
public enum FileSignature {
    JPEG_JFIF(new int[]{0xFF, 0xD8, 0xFF, 0xE0}),
    JPEG_EXIF(new int[]{0xFF, 0xD8, 0xFF, 0xE1}),
    JPEG_RAW(new int[]{0xFF, 0xD8, 0xFF, -1}),
    PNG(new int[]{0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A}),
    WEBP(new int[]{'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'E', 'B', 'P'}),
    /**
     * Text XML (an XML declaration or any element start, also after a UTF-8 byte order mark) and
     * the binary XML of compiled resources.
     */
    XML(new int[]{'<'}, new int[]{0xEF, 0xBB, 0xBF, '<'}, new int[]{0x03, 0x00, 0x08, 0x00});

    private final int[][] signatures;

    FileSignature(int[]... signatures) {
        this.signatures = signatures;
    }

    /**
     * Detects the format from the file header.
     *
     * @param header the first bytes of the file (12 are enough for every format)
     * @return the matching signature, or null if the header matches none
     */
    public static FileSignature detect(byte[] header) {
        // values() runs in declaration order and the first match wins. Listing JPEG_RAW before
        // JPEG_JFIF and JPEG_EXIF would hide them.
        for (FileSignature signature : values()) {
            // A null header throws a NullPointerException.
            if (signature.matches(header)) {
                return signature;
            }
        }
        return null;
    }

    private boolean matches(byte[] header) {
        for (int[] pattern : signatures) {
            // A header shorter than a pattern fails that pattern instead of throwing. A 4-byte
            // header can match JPEG or XML, but not PNG (8 bytes) or WEBP (12 bytes).
            if (header.length >= pattern.length && startsWith(header, pattern)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWith(byte[] header, int[] pattern) {
        for (int i = 0; i < pattern.length; i++) {
            // Java bytes are signed, so & 0xFF maps them to 0..255. A masked byte never equals -1,
            // which is why -1 works as a wildcard.
            if (pattern[i] != -1 && (header[i] & 0xFF) != pattern[i]) {
                return false;
            }
        }
        return true;
    }
}
