package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the update managers report to an app, collected for the tests. The managers call back on
 * their worker thread, which still clears their busy flag afterwards: await() also waits for that
 * thread to end, as the next call needs.
 */
final class UpdateCallbacks {

    private UpdateCallbacks() {
    }

    /** Outcome of upTermInfos. */
    static final class UpInfo implements OnUpInfoCallback {
        final List<String> errors = new CopyOnWriteArrayList<String>();
        volatile boolean needUpdate;
        volatile List<UpdateAppInfo> apps;
        private final CountDownLatch end = new CountDownLatch(1);
        /**
         * Written on the manager's thread and read by the test thread after the latch.
         */
        private volatile Thread worker;

        @Override
        public void onError(String code, String message) {
            // Only the code is kept. The message is dropped.
            errors.add(code);
        }

        @Override
        public void onUpEnd(boolean needUpdate, List<UpdateAppInfo> apps, boolean mobileNetwork, int estimatedTime) {
            this.needUpdate = needUpdate;
            this.apps = apps;
            // Set before countDown. Otherwise await could see null and throw on join.
            worker = Thread.currentThread();
            end.countDown();
        }

        UpInfo await() throws InterruptedException {
            assertTrue("onUpEnd " + errors, end.await(20, TimeUnit.SECONDS));
            // join returns silently after 10 seconds even if the thread is still running.
            worker.join(10000);
            return this;
        }
    }

    /** Progress of downloadAndUpdate, until a given message or the end. */
    static final class SysUpdate implements OnSysUpdateCallback {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        final List<String> errors = new CopyOnWriteArrayList<String>();
        /**
         * Stays null until onEndUpdate. When await stops at a progress message, it may still be
         * null.
         */
        volatile Boolean result;
        private final String awaited;
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Thread worker;

        /** @param awaited the progress message await() waits for, or null to wait for the end */
        SysUpdate(String awaited) {
            this.awaited = awaited;
        }

        @Override
        public void onProgressMessage(String message) {
            messages.add(message);
            // With awaited null, equals is always false, so only onEndUpdate opens the latch.
            if (message.equals(awaited)) {
                worker = Thread.currentThread();
                done.countDown();
            }
        }

        @Override
        public void onError(String code, String message) {
            errors.add(code);
        }

        @Override
        public void onEndUpdate(boolean result) {
            this.result = result;
            // Set before countDown for the same reason as in UpInfo.
            worker = Thread.currentThread();
            done.countDown();
        }

        SysUpdate await() throws InterruptedException {
            assertTrue("update progress " + messages, done.await(30, TimeUnit.SECONDS));
            // When released by a progress message, this waits for the rest of that worker's run.
            worker.join(10000);
            return this;
        }
    }
}
