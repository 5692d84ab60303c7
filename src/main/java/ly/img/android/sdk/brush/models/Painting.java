package ly.img.android.sdk.brush.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The strokes of a brush painting. A stroke starts with startChunk, gets its points with addPoint
 * and ends with finishChunk. Points are in image-local layout pixels.
 */
public class Painting {

    /**
     * Told after every change of the painting.
     */
    public interface Callback {
        void onPaintingChanged(Painting painting);
    }

    /**
     * Both lists are copy-on-write. Drawing on one thread can iterate while strokes are added, and
     * a callback can remove itself while being notified.
     */
    private final List<PaintChunk> chunks = new CopyOnWriteArrayList<>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private PaintChunk currentChunk = null;

    /**
     * @return the live list of strokes, oldest first
     */
    public List<PaintChunk> getChunks() {
        return chunks;
    }

    /**
     * Starts a new stroke with the brush; a stroke still open is finished first.
     */
    public PaintChunk startChunk(Brush brush) {
        PaintChunk chunk = new PaintChunk(brush);
        currentChunk = chunk;
        chunks.add(chunk);
        notifyChanged();
        return chunk;
    }

    /**
     * Adds a point to the open stroke. Without an open stroke the point is dropped.
     */
    public void addPoint(float x, float y) {
        // Read once into a local, so a finishChunk between the check and the call cannot leave a
        // null to dereference.
        PaintChunk chunk = currentChunk;
        if (chunk != null) {
            chunk.addPoint(x, y);
            notifyChanged();
        }
    }

    /**
     * Ends the open stroke; later points are dropped until the next startChunk.
     */
    public void finishChunk() {
        currentChunk = null;
        notifyChanged();
    }

    public void addCallback(Callback callback) {
        // A callback added twice is still told only once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void notifyChanged() {
        // Callbacks run on the calling thread, once per change, including every single point.
        for (Callback callback : callbacks) {
            callback.onPaintingChanged(this);
        }
    }
}
