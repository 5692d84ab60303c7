/*
 * Background task that empties a SyncedOperators. It takes that object's lock, falling back to an
 * uninterruptible wait if interrupted. It then disposes each operator and clears the set while
 * holding the set's monitor.
 */
package ly.img.android.sdk.operator;

import ly.img.android.sdk.utils.ThreadUtils;

class SyncedOperatorsClear extends ThreadUtils.WorkerThreadRunnable {
    SyncedOperators syncedOperators;

    @Override
    public void run() {
        try {
            this.syncedOperators.lock.lockInterruptibly();
        } catch (InterruptedException e) {
            this.syncedOperators.lock.lock();
        }
        // Each operator is disposed before the set is emptied; adds wait meanwhile.
        synchronized (this.syncedOperators.operatorSyncs) {
            for (SyncedOperators.OperatorSync operatorSync : this.syncedOperators.operatorSyncs) {
                operatorSync.operator.dispose();
            }
            this.syncedOperators.operatorSyncs.clear();
        }
        this.syncedOperators.lock.unlock();
    }
}
