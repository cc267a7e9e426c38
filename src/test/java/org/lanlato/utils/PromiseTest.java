/*
 * Each test makes a Deferred, takes its promise and attaches logging callbacks that append a name
 * plus the result or error message to one shared list. It then settles the deferred and compares
 * the list with the expected entries. The order of the entries is how the tests check both
 * callback order and which callbacks ran at all. Only the last test uses a second thread: it
 * settles from a worker and then drains the main looper by hand.
 */
package org.lanlato.utils;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The promise rules the app relies on: callbacks in the order added, done/fail chainable either
 * way, late callbacks still served, only the first settle counts, then() forwards, and the
 * OnMainThread kinds run on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromiseTest {

    /**
     * Logs the name followed by the result, so name "a" with result 7 logs "a7".
     */
    private static Promise.Done<Integer> record(final List<String> log, final String name) {
        return new Promise.Done<Integer>() {
            @Override
            public void onDone(Integer result) {
                log.add(name + result);
            }
        };
    }

    /**
     * Logs the name followed by the exception message, so "f1" with message "x" logs "f1x".
     */
    private static Promise.Fail recordFail(final List<String> log, final String name) {
        return new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                log.add(name + e.getMessage());
            }
        };
    }

    @Test
    public void resolveRunsDoneCallbacksInOrderAndNoFail() {
        List<String> log = new ArrayList<>();
        Deferred<Integer> deferred = new Deferred<>();
        Promise<Integer> promise = deferred.promise();
        // assertSame shows that fail and done both return the same promise. The fail callback
        // attached first must stay silent when the deferred resolves.
        assertSame(promise, promise.fail(recordFail(log, "f")).done(record(log, "a")).done(record(log, "b")));
        // No callback runs before the deferred is settled.
        assertTrue(log.isEmpty());

        deferred.resolve(7);
        assertEquals(Arrays.asList("a7", "b7"), log);
    }

    @Test
    public void rejectRunsFailCallbacksOnly() {
        List<String> log = new ArrayList<>();
        Deferred<Integer> deferred = new Deferred<>();
        // The done callback "d" must not run when the deferred is rejected.
        deferred.promise().done(record(log, "d")).fail(recordFail(log, "f1")).fail(recordFail(log, "f2"));

        deferred.reject(new Exception("x"));
        assertEquals(Arrays.asList("f1x", "f2x"), log);
    }

    @Test
    public void callbacksAddedAfterSettlingGetTheOutcome() {
        List<String> log = new ArrayList<>();
        Deferred<Integer> resolved = new Deferred<>();
        resolved.resolve(3);
        // Callbacks attached to an already settled deferred run at once, so the log fills in the
        // order they are attached. On the resolved one only "late3" appears; on the rejected one
        // only "lateFailno" appears.
        resolved.promise().fail(recordFail(log, "f")).done(record(log, "late"));

        Deferred<Integer> rejected = new Deferred<>();
        rejected.reject(new Exception("no"));
        rejected.promise().done(record(log, "d")).fail(recordFail(log, "lateFail"));

        assertEquals(Arrays.asList("late3", "lateFailno"), log);
    }

    @Test
    public void onlyTheFirstSettleCounts() {
        List<String> log = new ArrayList<>();
        Deferred<Integer> deferred = new Deferred<>();
        deferred.promise().done(record(log, "d")).fail(recordFail(log, "f"));

        // The first call settles with 1. The resolve with 2, the reject and the one-argument
        // resolve with 3 are all ignored, and the callback attached afterwards still sees 1.
        deferred.resolve(1, true);
        deferred.resolve(2, true);
        deferred.reject(new Exception("late"), true);
        deferred.resolve(3);
        deferred.promise().done(record(log, "after"));

        assertEquals(Arrays.asList("d1", "after1"), log);
    }

    @Test
    public void thenForwardsResultAndError() {
        List<String> log = new ArrayList<>();
        Deferred<Integer> source = new Deferred<>();
        Deferred<Integer> target = new Deferred<>();
        // then(target) passes the source's result on to target. "s" is attached before then, so
        // "s5" is logged before "t5".
        source.promise().done(record(log, "s")).then(target);
        target.promise().done(record(log, "t"));
        source.resolve(5);

        Deferred<Integer> failing = new Deferred<>();
        Deferred<Integer> failTarget = new Deferred<>();
        // A rejection is passed on as well, so only the target's fail callback logs, giving "tfe";
        // "wrong" must not appear.
        failing.promise().then(failTarget);
        failTarget.promise().done(record(log, "wrong")).fail(recordFail(log, "tf"));
        failing.reject(new Exception("e"));

        assertEquals(Arrays.asList("s5", "t5", "tfe"), log);
    }

    @Test
    public void onMainThreadCallbacksRunOnTheMainLooper() throws Exception {
        final List<String> log = new ArrayList<>();
        final Deferred<Integer> resolved = new Deferred<>();
        final Deferred<Integer> rejected = new Deferred<>();
        // These callbacks check on their own that they run on the main looper. A failed assertSame
        // would throw while the looper runs them, failing the test.
        resolved.promise().done(new Promise.DoneOnMainThread<Integer>() {
            @Override
            public void onDone(Integer result) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                log.add("main" + result);
            }
        });
        rejected.promise().fail(new Promise.FailOnMainThread() {
            @Override
            public void onFail(Exception e) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                log.add("mainFail" + e.getMessage());
            }
        });

        // Settling from a worker thread shows that delivery is posted to the main looper instead
        // of running on the thread that settles.
        Thread worker = new Thread() {
            @Override
            public void run() {
                resolved.resolve(9);
                rejected.reject(new Exception("w"));
            }
        };
        worker.start();
        worker.join();
        // Robolectric's paused main looper has not run the posted callbacks yet, so the log is
        // still empty after join.
        assertTrue("delivered before the main looper ran", log.isEmpty());

        // idle() runs the queued tasks on the test thread, which Robolectric treats as the main
        // thread. The resolve was posted before the reject, so "main9" comes before "mainFailw".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("main9", "mainFailw"), log);
    }
}
