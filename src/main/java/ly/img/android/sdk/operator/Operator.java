/*
 * Holds a chain of operations as a TreeSet ordered by each operation's priority ordinal. It runs
 * the chain by asking its last, highest-ordinal operation for a result, and that request pulls
 * results up from the lower operations. The ordinal comes from looking up the operation's priority
 * name in a priority table, so changing the table re-sorts the set. As the state handler's
 * callback, it points its optional cache at the operation whose state was reverted or invalidated.
 * It also hands out that cache and the state models to operations.
 */
package ly.img.android.sdk.operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import ly.img.android.sdk.models.chunk.Request;
import ly.img.android.sdk.models.chunk.RequestI;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.utils.ThreadUtils;

public class Operator extends TreeSet implements StateHandler.Callback {
    private static final Class<? extends Enum> defaultPriorityTable = Priority.class;
    /**
     * Fixed at construction; when false, getCache always returns null and no results are cached.
     */
    private final boolean cacheEnabled;
    private StateHandler stateHandler;
    private Class<? extends Enum> priorityTable;
    private OperatorCache cache;


    public Operator(StateHandler stateHandler, boolean withCache) {
        super();
        this.stateHandler = stateHandler;
        this.stateHandler.registerCallback(this);
        this.cacheEnabled = withCache;

        this.setPriorityTable(defaultPriorityTable);
    }

    private int findPriorityOrdinal(Operation operation) {
        Enum priority;
        try {
            // The lookup goes by name, so an operation's priority constant from one enum can be
            // placed in another table that defines the same name.
            priority = Enum.valueOf(priorityTable, operation.getPriority().name());
        } catch (IllegalArgumentException e) {
            priority = null;
        }

        if (priority != null) {
            // The ordinal becomes the operation's sort key, e.g. TRANSFORM is 6 and LAYER is 9 in
            // the default table, so the transform step sorts below the layer step.
            return priority.ordinal();
        } else if (priorityTable == defaultPriorityTable) {
            throw new RuntimeException("\nMissing Priority \"" + operation.getPriority().name() + "\" please set your own 'PriorityTable.class'\n");
        } else {
            throw new RuntimeException("\nMissing Priority \"" + operation.getPriority().name() + "\" please add this priority to you enum \"" + priorityTable.getName() + "\"\n");
        }
    }

    private void reinsertAll() {
        // Taken from a copy, as the set is emptied and filled again in the new order.
        Iterator iterator = new ArrayList(this).iterator();
        this.clear();
        while (iterator.hasNext()) {
            Operation operation = (Operation) iterator.next();
            addAndRefresh(operation);
        }
    }

    SourceRequestAnswerI requestLastResult(boolean fromOriginal) {
        // The request carries the cache setting, and the result starts from the last,
        // highest-ordinal operation.
        RequestI request = new Request(this.cacheEnabled);
        request.setFromOriginal(fromOriginal);

        RequestResultI result = ((Operation) this.last()).requestResult(this, request.getResultRegion());
        return result != null ? result.getAnswer() : null;
    }


    public StateHandler getStateHandler() {
        return stateHandler;
    }

    public void setPriorityTable(Class<? extends Enum> priorityTable) {
        this.priorityTable = priorityTable;
        // Ordinals depend on the table, so every operation must be re-sorted under the new one; in
        // the constructor the set is still empty.
        reinsertAll();
    }

    @Override
    public void onStateChanged(StateObservable stateObject, int actionId) {
        switch (actionId) {
            // both event ids switch the cache to the first operation of the changed state
            case StateObservable.ID_REVERTED:
            case StateObservable.ID_INVALIDATED: {
                if (cacheEnabled) {
                    // The set iterates in ascending order, so the lowest-ordinal operation that
                    // uses the changed state and can process takes the cache's current slot.
                    for (Object object : this) {
                        Operation operation = (Operation) object;
                        if (operation.stateClass.isInstance(stateObject) && operation.canProcess()) {
                            getCache().setCurrentOperation(operation);
                            break;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    public void addAndRefresh(Operation operation, Operation... refresh) {
        // Each operation is removed before it is added again, so its ordinal is recomputed and it
        // is placed anew; the refresh operations are re-placed the same way.
        this.remove(operation);
        this.addOperation(operation);
        for (Operation refreshOP : refresh) {
            this.remove(refreshOP);
            this.addOperation(refreshOP);
        }
    }

    public void executeInBackground(Operator.Callback callback) {
        BackgroundRunner runner = new BackgroundRunner(callback);
        // The result is computed on a background thread, and the callback is invoked on that
        // thread.
        ThreadUtils.runInBackground("Operator" + this.toString(), ThreadUtils.PRIORITY.MAX_PRIORITY, runner);
    }

    @Deprecated
    public boolean addOperation(Operation operation) {
        // The ordinal must be set before insertion, since the TreeSet compares by it.
        operation.priority = findPriorityOrdinal(operation);
        return super.add(operation);
    }

    /**
     * Use addOperation(Operation) instead.
     */
    @Override
    @Deprecated
    public boolean add(Object o) {
        // Goes through addOperation so the priority ordinal is assigned first.
        return addOperation((Operation) o);
    }

    /**
     * Use addOperation(Operation) instead.
     */
    @Override
    @Deprecated
    public boolean addAll(Collection es) {
        return super.addAll(es);
    }

    <StateClass extends StateObservable> StateClass getState(Class<StateClass> classIdentifier) {
        return this.stateHandler.getStateModel(classIdentifier);
    }

    @Deprecated
    public Operation ceilingOperation(Operation operation) {
        return (Operation) super.ceiling(operation);
    }

    void releaseState() {
        this.stateHandler.releaseState();
    }

    void resumeState() {
        this.stateHandler.resumeState();
    }

    /**
     * Use ceilingOperation(Operation) instead.
     */
    @Override
    @Deprecated
    public Object ceiling(Object e) {
        return ceilingOperation((Operation) e);
    }

    OperatorCache getCache() {
        // Created on first use and then reused; null whenever caching is disabled.
        return !cacheEnabled ? null : (cache == null ? (cache = new OperatorCache(this)) : cache);
    }

    public void dispose() {
        // Evicts all cached results and stops receiving state events; the operations stay in the
        // set.
        OperatorCache operatorCache = getCache();
        if (operatorCache != null) {
            operatorCache.evictAll();
        }
        if (stateHandler != null) {
            this.stateHandler.unregisterCallback(this);
        }
    }

    @Override
    @Deprecated
    public boolean remove(Object o) {
        return super.remove(o);
    }

    @Override
    @Deprecated
    public boolean removeAll(Collection c) {
        return super.removeAll(c);
    }

    public interface Callback {
        /**
         * @param operator the operator that produced the result
         * @param answer   the result of the last operation
         */
        void onResult(Operator operator, SourceRequestAnswerI answer);
    }

    private class BackgroundRunner extends ThreadUtils.WorkerThreadRunnable {
        private Operator.Callback callback;

        BackgroundRunner(Operator.Callback callback) {
            super();
            this.callback = callback;
        }

        @Override
        public final void run() {
            callback.onResult(Operator.this, Operator.this.requestLastResult(false));
        }
    }
}
