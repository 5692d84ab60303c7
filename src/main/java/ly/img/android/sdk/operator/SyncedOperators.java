/*
 * Runs several Operators, each registered under an int id, as one batch on a background thread,
 * and delivers all their last results together. A run takes a shared lock, selects operators by
 * id, and releases the state of every selected operator before any result is computed. It then
 * computes each result and resumes every state before unlocking and calling back. clear takes the
 * same lock, so a clear and a run never overlap.
 */
package ly.img.android.sdk.operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.utils.ThreadUtils;

public class SyncedOperators {
    /**
     * Synchronized for single adds; iterations lock on the set itself, which makes addOperator
     * wait.
     */
    Set<OperatorSync> operatorSyncs = Collections.synchronizedSet(new HashSet<OperatorSync>());
    /**
     * Shared with SyncedOperatorsClear so that runs and clears happen one at a time.
     */
    Lock lock = new ReentrantLock();

    public void addOperator(int id, Operator operator) {
        // OperatorSync does not define equality, so adding the same id twice keeps both entries,
        // and both are run when that id is selected.
        operatorSyncs.add(new OperatorSync(id, operator));
    }

    public void runAll(Callback callback, boolean fromOriginal, Integer... ids) {
        // Returns at once; the callback runs later on the background thread.
        BackgroundRunner runner = new BackgroundRunner(this, callback, fromOriginal, ids);
        ThreadUtils.runInBackground("SyncedOperator" + this.toString(), ThreadUtils.PRIORITY.MAX_PRIORITY, runner);
    }

    /**
     * Disposes every operator and empties the set, in the background and under the same lock as
     * runAll.
     */
    public void clear() {
        SyncedOperatorsClear runner = new SyncedOperatorsClear();
        runner.syncedOperators = this;
        ThreadUtils.runInBackground("SyncedOperator" + this.toString(), ThreadUtils.PRIORITY.MAX_PRIORITY, runner);
    }

    public interface Callback {
        void onResults(ArrayList<SyncResult> answer);
    }

    private static class BackgroundRunner extends ThreadUtils.WorkerThreadRunnable {
        private SyncedOperators owner;
        private SyncedOperators.Callback callback;
        private boolean fromOriginal;
        private Integer[] ids;

        BackgroundRunner(SyncedOperators owner, SyncedOperators.Callback callback, boolean fromOriginal, Integer[] ids) {
            this.owner = owner;
            this.callback = callback;
            this.fromOriginal = fromOriginal;
            this.ids = ids;
        }

        @Override
        public final void run() {
            try {
                owner.lock.lockInterruptibly();
            } catch (InterruptedException e) {
                // As in SyncedOperatorsClear, the run always happens under the lock.
                owner.lock.lock();
            }

            Set<OperatorSync> syncSet;

            // Null or empty ids select every operator. Ids with no matching operator are ignored.
            // The selection is a copy, taken while adds wait, so the three loops below see the
            // same operators.
            synchronized (owner.operatorSyncs) {
                if (ids != null && ids.length != 0) {
                    HashSet<Integer> idSet = new HashSet<>(Arrays.asList(ids));

                    syncSet = new HashSet<>();
                    for (OperatorSync operatorSync : owner.operatorSyncs) {
                        if (idSet.contains(operatorSync.operatorId)) {
                            syncSet.add(operatorSync);
                        }
                    }
                } else {
                    syncSet = new HashSet<>(owner.operatorSyncs);
                }
            }

            // Results follow the set's iteration order, not the order of the ids; each carries its
            // operator id.
            ArrayList<SyncResult> resultSet = new ArrayList<>(syncSet.size());

            // All states are released before any result is computed, and all are resumed only
            // after every result is computed.
            for (OperatorSync operatorSync : syncSet) {
                operatorSync.operator.releaseState();
            }

            for (OperatorSync operatorSync : syncSet) {
                SyncResult result = new SyncResult(operatorSync.operatorId, operatorSync.operator.requestLastResult(fromOriginal));
                resultSet.add(result);
            }

            for (OperatorSync operatorSync : syncSet) {
                operatorSync.operator.resumeState();
            }

            // Unlocked before the callback, so the callback can start another run or clear without
            // waiting on this one.
            owner.lock.unlock();

            callback.onResults(resultSet);
        }
    }

    public static class SyncResult {
        final int operatorId;
        SourceRequestAnswerI answer;

        private SyncResult(int operatorId, SourceRequestAnswerI answer) {
            this.operatorId = operatorId;
            this.answer = answer;
        }

        public int getOperatorId() {
            return operatorId;
        }

        public SourceRequestAnswerI getAnswer() {
            return answer;
        }
    }

    static class OperatorSync {
        int operatorId;
        Operator operator;

        public OperatorSync(int id, Operator operator) {
            this.operatorId = id;
            this.operator = operator;
        }
    }


}
