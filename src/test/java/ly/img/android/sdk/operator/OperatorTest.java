/*
 * Checks two ordering rules of the operator code. An Operator regroups the stages it already holds
 * when it is given a new priority enum. SyncedOperators.runAll works only on the operators
 * registered when the run starts, and an operator added during the run waits for the next run.
 */
package ly.img.android.sdk.operator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class OperatorTest {

    /**
     * Its constant order, FILTER before LOAD, is the stage order expected once it becomes the
     * priority table; the stages were added as load, then filter.
     */
    enum FilterFirst {FILTER, LOAD}

    @Test
    public void anotherPriorityTableReordersTheStagesAlreadyAdded() {
        Operator operator = new Operator(Fixtures.stateHandler(Fixtures.activity()), false);
        Operation load = new ImageLoadOperation();
        Operation filter = new FilterOperation();
        operator.addOperation(load);
        operator.addOperation(filter);

        operator.setPriorityTable(FilterFirst.class);

        assertEquals(2, operator.size());
        assertSame(filter, operator.first());
        assertSame(load, operator.last());
    }

    @Test
    public void anOperatorAddedWhileAllRunWaitsForTheNextRun() throws Exception {
        final StateHandler stateHandler = Fixtures.stateHandler(Fixtures.activity());
        final SyncedOperators synced = new SyncedOperators();
        for (int id = 1; id <= 2; id++) {
            synced.addOperator(id, new Operator(stateHandler, false) {
                @Override
                SourceRequestAnswerI requestLastResult(boolean fromOriginal) {
                    // The first render adds an operator from another thread.
                    if (synced.operatorSyncs.size() == 2) {
                        // The size is 2 only until operator 3 is in, so only the first call adds
                        // one. The join makes the add finish while runAll is still running.
                        Thread adder = new Thread(() -> synced.addOperator(3, new Operator(stateHandler, false)));
                        adder.start();
                        try {
                            adder.join();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return null;
                }
            });
        }
        // Held in an AtomicReference because the callback may fire on another thread while await
        // polls it.
        final AtomicReference<ArrayList<SyncedOperators.SyncResult>> results = new AtomicReference<>();

        synced.runAll(results::set, false);

        Fixtures.await("the results", () -> results.get() != null);
        // There are two results but three operators: the late operator is registered, yet it was
        // not part of this run.
        assertEquals(2, results.get().size());
        assertEquals(3, synced.operatorSyncs.size());
    }
}
