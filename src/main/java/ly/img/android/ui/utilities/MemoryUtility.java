package ly.img.android.ui.utilities;

/**
 * Memory figures of the running process.
 */
public class MemoryUtility {

    private MemoryUtility() {
    }

    /**
     * @return the bytes the heap can still take: the maximum heap less the memory in use.
     */
    public static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // E.g. max 256 MB, total 100 MB, free 20 MB: 256 − 80 = 176 MB.
        long used = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - used;
    }
}
