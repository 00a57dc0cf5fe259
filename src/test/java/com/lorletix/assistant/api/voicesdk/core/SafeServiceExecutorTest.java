/*
 * Checks that SafeServiceExecutor holds tasks until setReady(true), runs the held ones in
 * submission order before that call returns, and afterwards runs each new task before safeExecute
 * returns.
 */
package com.lorletix.assistant.api.voicesdk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SafeServiceExecutorTest {
    @Test
    public void tasksQueueUntilReadyThenRunInOrderAndAfterItAtOnce() {
        SafeServiceExecutor executor = new SafeServiceExecutor();
        List<String> ran = new ArrayList<>();
        executor.safeExecute(() -> ran.add("a"));
        executor.safeExecute(() -> ran.add("b"));
        assertEquals(List.of(), ran);
        executor.setReady(true);
        assertEquals(List.of("a", "b"), ran);
        executor.safeExecute(() -> ran.add("c"));
        assertEquals(List.of("a", "b", "c"), ran);
    }
}
