/*
 * Base of each step in an Operator's ordered chain: an operation builds its result for a region by
 * asking the next lower operation in the Operator for that operation's result and then changing
 * it. requestResult is the entry point. It hands the request down past inactive operations, serves
 * a cached result when the region has a rect, and otherwise renders the region in chunks through
 * computeResult. Results, rects and costs are all reached by walking Operator.lower, so the
 * chain's order rests on the priority ordinal that Operator.addOperation stores. Each operation
 * reads its settings from the Operator's state handler by its state class.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.sdk.models.chunk.RequestI;
import ly.img.android.sdk.models.chunk.RequestResult;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.ui.utilities.MemoryUtility;

public abstract class Operation<StateClass extends StateObservable> implements Comparable {
    /**
     * Used by getState to fetch settings, and by Operator.onStateChanged to match a changed state
     * to this operation.
     */
    Class<StateClass> stateClass;
    /**
     * Stays -1 until Operator.addOperation stores the ordinal from the priority table; the
     * ordering in the Operator's TreeSet reads only this value.
     */
    int priority = -1;
    protected MathContext mathContext = MathContext.DECIMAL32;

    Operation(Class<StateClass> stateClass) {
        this.stateClass = stateClass;
    }

    private void cacheResult(Operator operator, ResultRegionI result, RequestResultI answer) {
        OperatorCache operatorCache = operator.getCache();
        if (operatorCache != null) {
            operatorCache.putResult(this, result, answer);
        }
    }

    private RequestResultI getCachedResult(Operator operator, ResultRegionI result) {
        OperatorCache operatorCache = operator.getCache();
        RequestResultI requestResultI = null;
        if (operatorCache != null) {
            requestResultI = operatorCache.getResult(this, result);
        }
        return requestResultI;
    }

    private Operation getLower(Operator operator) {
        return (Operation) operator.lower(this);
    }

    public int comparePriority(Operation operation) {
        // Subtracting ordinals orders lower ordinals first, e.g. 3 against 9 gives -6. Equal
        // ordinals give 0, so a TreeSet keeps just one operation per priority.
        return this.priority - operation.priority;
    }

    protected abstract <T extends Enum> T getPriority();

    protected abstract String getId();

    protected abstract BigDecimal getCost(Operator operator, StateClass stateObject);

    protected abstract RequestResultI computeResult(Operator operator, StateClass state, ResultRegionI result);

    public abstract boolean isActive(StateClass stateObject);

    public abstract Rect computeRect(Operator operator, float scale);

    /**
     * Returns null when the chain is inactive, or when every operation from here down is inactive.
     */
    public RequestResultI requestResult(final Operator operator, ResultRegionI result) {

        RequestResultI answer = null;
        if (isChainActive(operator)) {
            if (!isActive(getState(operator))) {
                Operation lower = getLower(operator);

                // An inactive operation passes the same region to the next lower operation, or
                // yields null at the bottom of the chain.
                return lower == null ? null : lower.requestResult(operator, result);
            }

            final Rect outputRect = result.getRect();
            // A region without a rect is computed once as a whole and is neither looked up in nor
            // stored to the cache.
            if (outputRect == null) {
                answer = computeResult(operator, getState(operator), result);
            } else {
                // Only finds something when the Operator's cache is enabled and this operation
                // holds its current or lower slot.
                answer = getCachedResult(operator, result);
                if (answer != null) {
                    return answer;
                }
                answer = new RequestResult();
                final long memoryPerPatch = MemoryUtility.getAvailableMemory() / 6;
                // Pixel count over a sixth of the available memory, at least 1; e.g. a 4000 by
                // 3000 region with 24,000,000 available gives 12,000,000 / 4,000,000 = 3 chunks.
                int chunks = (int) (outputRect.width() * outputRect.height() / memoryPerPatch);
                if (chunks < 1) {
                    chunks = 1;
                }

                ChunkIntermediary chunkIntermediary = new ChunkIntermediary(result.getRegionRect(), chunks, new Matrix());

                // progress position: count the operations below this one
                int max = operator.size();
                // Starts at size minus 2 and drops by one for each operation below, e.g. size 5
                // with three operations below gives 0.
                int nr = max - 2;
                for (Operation op = getLower(operator); op != null; op = (Operation) operator.lower(op)) {
                    nr--;
                }
                reportProgress(operator,1, max, nr);

                Bitmap bitmapResult = chunkIntermediary.renderCached(new ChunkIntermediary.BitmapOperation() {
                    @Override
                    public Bitmap renderChunk(Rect chunkRect, int splitCount, int splitIndex) {
                        // Each chunk gets a fresh request from the same region with its rect
                        // replaced, so computeResult sees only that chunk.
                        RequestI request = result.createRequest();
                        request.setRect(chunkRect);
                        reportProgress(operator,10, splitCount, splitIndex);
                        RequestResultI chunkResult = computeResult(operator, getState(operator), request.getResultRegion());
                        // A chunk whose computeResult gives null yields a null bitmap for that
                        // chunk.
                        return chunkResult == null ? null : chunkResult.getAnswer().getBitmap();
                    }
                });
                answer.setBitmap(bitmapResult);
                // Stored only after the whole region is rendered, so a later request for the same
                // region can be answered from the cache.
                cacheResult(operator, result, answer);
            }
        }


        return answer;
    }

    protected BigDecimal sumDecimal(Operator operator) {
        // Adds up the costs of this operation and every one below it, e.g. a LayerOperation (2)
        // above a TransformOperation (1) gives 3 when those are the only two.
        BigDecimal bigDecimal = new BigDecimal("0");
        Operation op = this;
        while (op != null) {
            BigDecimal cost = op.calculateCost(operator);
            bigDecimal = bigDecimal.add(cost);
            op = (Operation) operator.lower(op);
        }
        return bigDecimal;
    }

    protected SourceRequestAnswerI requestAnswer(Operator operator, RequestI request) {
        Operation lower = getLower(operator);

        // If the lower operation gives no result, the request is passed further down through the
        // lower operation's own requestAnswer.
        RequestResultI parentResult = lower.requestResult(operator, request.getResultRegion());
        if (parentResult != null) {
            return parentResult.getAnswer();
        } else {
            return lower.requestAnswer(operator, request);
        }
    }


    protected void reportProgress(Operator operator, int cost, int max, int value) {
        operator.getState(ProgressState.class).updateProgress(cost, max, value);
    }

    protected boolean canProcess() {
        return true;
    }


    protected Rect getRect(Operator operator, float scale) {
        // The lower operation's output rect is this operation's input rect.
        return getLower(operator).computeRect(operator, scale);
    }

    public boolean isChainActive(Operator operator) {
        Operation first = (Operation) operator.first();
        Operation last = (Operation) operator.last();
        // Only the two ends of the chain are checked; inactive operations between them are skipped
        // in requestResult.
        return first.isActive(first.getState(operator)) && last.isActive(last.getState(operator));
    }

    protected BigDecimal calculateCost(Operator operator) {
        return getCost(operator, getState(operator));
    }

    protected StateClass getState(Operator operator) {
        return operator.getState(stateClass);
    }

    protected Rect getDefaultRect(Operator operator) {
        // Scale 1 gives the lower operation's rect at full size.
        return this.getRect(operator, 1f);
    }

    @Override
    public int compareTo(Object obj) {
        return this.comparePriority((Operation) obj);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        Operation operation = (Operation) object;

        // Equal when the class, the priority constant (compared by identity) and the id all match,
        // with two null ids counted as equal; hashCode uses the same two values.
        return getPriority() == operation.getPriority() && !(getId() != null ? !getId().equals(operation.getId()) : operation.getId() != null);

    }

    @Override
    public int hashCode() {
        int result = getPriority().hashCode();
        result = 31 * result + (getId() != null ? getId().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Operation{" +
                "id=" + getId() +
                '}';
    }
}
