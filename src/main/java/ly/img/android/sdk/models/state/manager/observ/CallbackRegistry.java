package ly.img.android.sdk.models.state.manager.observ;

import java.util.ArrayList;
import java.util.List;

/**
 * @param <C> The callback type
 * @param <T> Sender type
 * @param <A> The argument type passed to the callback
 */
public class CallbackRegistry<C, T, A> implements Cloneable {

    /**
     * Invoked once per live callback during dispatch; it decides how a callback is actually
     * called.
     */
    private final NotifierCallback<C, T, A> notifier;

    // Callbacks can trigger other callbacks. Whenever a callback is to be removed while a callback
    // is being called, we mark it removed in the removed bits instead of immediately removing
    // it. That way, the paired callback index will not become incorrect.
    private long firstBits = 0;
    /**
     * Removal marks for indices 64 and up; entry k covers indices (k+1)*64 to (k+1)*64+63, e.g.
     * index 130 is entry 1, bit 2.
     */
    private long[] dynamicBits;
    /**
     * Greater than zero while dispatch is running, including nested dispatches started from inside
     * a callback.
     */
    private int notificationDepth;
    private List<C> callbacks = new ArrayList<>();

    public CallbackRegistry(NotifierCallback<C, T, A> notifier) {
        this.notifier = notifier;
    }

    /**
     * Clones a CallbackRegistry, but this new CallbackRegistry will not be notifying
     * any callbacks, so the new CallbackRegistry will have no marked removed values. It
     * will be as if the old one never had anything removed while notifying.
     */
    public synchronized CallbackRegistry<C, T, A> copy() {
        // Stays null if clone fails, so callers can receive null.
        CallbackRegistry<C, T, A> newList = null;
        try {
            //noinspection unchecked
            newList = (CallbackRegistry<C, T, A>) super.clone();

            // The copy is not notifying, so it starts with no marks and depth zero.
            newList.firstBits = 0;
            newList.dynamicBits = null;
            newList.notificationDepth = 0;
            newList.callbacks = new ArrayList<>();

            int size = callbacks.size();
            for (int i = 0; i < size; i++) {
                // Marked callbacks are dropped, so the copy only holds callbacks that are still
                // live.
                if (!isMarkedRemoved(i)) {
                    newList.callbacks.add(callbacks.get(i));
                }
            }

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return newList;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Adds the non-null callback. If the callback already exists, it will not be
     * added.
     * When {@code callback} is already in the list, this method has
     * no effect.
     *
     * @param callback Callback to add.
     */
    public synchronized void add(C callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        // A callback marked removed during dispatch may be added again; it is appended as a new
        // entry while the marked one is purged later.
        int index = callbacks.lastIndexOf(callback);
        if (index < 0 || isMarkedRemoved(index)) {
            callbacks.add(callback);
        }
    }

    /**
     * Removes the callback from the list or expects it to be removed soon. This
     * does not completely remove the callback in case the callback list is
     * currently notifying observers. Instead, it will mark the callback as
     * removed and remove it opportunistically. This ensures constant time lookup
     * of indices.
     *
     * @param callback The callback to remove.
     */
    public synchronized void remove(C callback) {
        // Outside dispatch the list can shrink directly because no index is being iterated.
        if (notificationDepth == 0) {
            // Only need to worry about marking when notifying.
            callbacks.remove(callback);
        } else {
            // During dispatch only the newest occurrence is marked, keeping indices stable for
            // running loops.
            int callbackIndex = callbacks.lastIndexOf(callback);
            if (callbackIndex >= 0) {
                markRemoved(callbackIndex);
            }
        }
    }

    /**
     * Notify all callbacks in the registry with a given calling instance and an arbitrary argument.
     *
     * @param sender   The instance that initiated the callback.
     * @param arg      The opaque argument that will be passed to the callbacks.
     */
    public synchronized void dispatch(T sender, int propertyChanged, A arg) {
            // The depth counter lets nested dispatches defer purging until the outermost one
            // finishes.
            notificationDepth++;
            dispatchAll(sender, propertyChanged, arg);
            notificationDepth--;

            // Purging runs only after the outermost dispatch, since inner ones share the same
            // indices.
            if (notificationDepth == 0) {
                if (dynamicBits != null) {
                    // Higher words are purged first so that removing entries never shifts indices
                    // still to be purged.
                    for (int i = dynamicBits.length - 1; i >= 0; --i) {
                        long bits = dynamicBits[i];
                        if (bits != 0) {
                            removeMarkedCallbacks((i + 1) * Long.SIZE, bits);
                            dynamicBits[i] = 0;
                        }
                    }
                }
                if (firstBits != 0) {
                    removeMarkedCallbacks(0, firstBits);
                    firstBits = 0;
                }
            }
    }

    /**
     * Removes every index whose bit is set in the 64-index block starting at startIndex.
     */
    private void removeMarkedCallbacks(int startIndex, long bits) {
        // Traverse the bits in reverse.
        long bitMask = 1L << Long.SIZE - 1;
        // Walking from the top index down keeps lower indices valid while entries are removed; bit
        // 63 maps to startIndex+63.
        for (int i = startIndex + (Long.SIZE - 1); i >= startIndex; --i) {
            if ((bits & bitMask) != 0) {
                // The sign bit is set so we need to remove the callback.
                callbacks.remove(i);
            }
            bitMask >>>= 1;
        }
    }

    private void dispatchAll(T sender, int propertyChanged, A arg) {
        // Size is captured first, so callbacks added while dispatching are not called in this
        // pass.
        int maxIndex = callbacks.size();
        int lastBitsIndex = dynamicBits == null ? -1 : dynamicBits.length - 1;
        dispatchRecursive(sender, propertyChanged, arg, lastBitsIndex);
        // Indices past the last marked block have no bits; e.g. one dynamic word means plain
        // dispatch from index 128.
        dispatchRange(sender, propertyChanged, arg, (lastBitsIndex + 2) * Long.SIZE, maxIndex, 0);
    }

    /**
     * Recurses down to the first 64 so that callbacks are called in index order from 0 upward.
     */
    private void dispatchRecursive(T sender, int propertyChanged, A arg, int bitIndex) {
        if (bitIndex < 0) {
            dispatchFirst64(sender, propertyChanged, arg);
        } else {
            final long bits = dynamicBits[bitIndex];
            final int startIndex = (bitIndex + 1) * Long.SIZE;
            // Clamped to the list size, since the last block may be partly filled.
            final int endIndex = Math.min(callbacks.size(), startIndex + Long.SIZE);
            dispatchRecursive(sender, propertyChanged, arg, bitIndex - 1);
            dispatchRange(sender, propertyChanged, arg, startIndex, endIndex, bits);
        }
    }

    private void dispatchFirst64(T sender, int propertyId, A arg) {
        dispatchRange(sender, propertyId, arg, 0, Math.min(Long.SIZE, callbacks.size()), firstBits);
    }

    private void dispatchRange(T sender, int propertyId, A arg, int startIndex, int endIndex, long bits) {
        long bitMask = 1;
        for (int i = startIndex; i < endIndex; i++) {
            // A set bit means the callback was removed during dispatch and is skipped.
            if ((bits & bitMask) == 0) {
                notifier.onCallback(callbacks.get(i), sender, propertyId, arg);
            }
            bitMask <<= 1;
        }
    }

    private boolean isMarkedRemoved(int index) {
        // Indices 0 to 63 live in firstBits; higher ones in dynamicBits.
        if (index < Long.SIZE) {
            // Check the first bit set
            return (firstBits & (1L << index)) != 0;
        } else if (dynamicBits == null) {
            return false;
        } else {
            // check the dynamic bits
            int bitsIndex = (index / Long.SIZE) - 1;
            // Indices beyond the array were never marked.
            if (bitsIndex >= dynamicBits.length) {
                return false;
            }
            return (dynamicBits[bitsIndex] & (1L << (index % Long.SIZE))) != 0;
        }
    }

    private void markRemoved(int index) {
        if (index < Long.SIZE) {
            // First check the first bit set
            firstBits |= 1L << index;
        } else {
            int bitsIndex = (index / Long.SIZE) - 1;
            if (dynamicBits == null) {
                // Size is callbacks.size()/64, which covers bitsIndex because index is below the
                // list size; e.g. size 130 gives 2 words for indices 64 to 191.
                dynamicBits = new long[(callbacks.size() / Long.SIZE)];
            } else if (dynamicBits.length <= bitsIndex) {
                long[] newBits = new long[(callbacks.size() / Long.SIZE)];
                System.arraycopy(dynamicBits, 0, newBits, 0, dynamicBits.length);
                dynamicBits = newBits;
            }
            dynamicBits[bitsIndex] |= 1L << (index % Long.SIZE);
        }
    }

    public static abstract class NotifierCallback<C, T, A> {
        /**
         * Called when an individual callback is notified.
         *
         * @param callback The callback to notify.
         * @param sender   The instance that initiated the callback.
         * @param arg      An opaque argument.
         */
        public abstract void onCallback(C callback, T sender, int propertyChanged, A arg);
    }
}
