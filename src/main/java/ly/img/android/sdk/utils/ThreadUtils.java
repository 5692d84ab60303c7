package ly.img.android.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs work off and on the main thread. Worker tasks are queued in named groups: the tasks of one
 * group run one after another, in the order they were queued, on a thread of that group; different
 * groups run side by side. A group's thread ends when its queue is empty.
 */
public class ThreadUtils {

    /**
     * Guarded by its own lock. The map and every group's queue are only touched while holding it.
     */
    private static final Map<String, WorkerGroup> groups = new HashMap<>();

    private static Handler mainHandler;

    /**
     * The thread priority a worker task runs with.
     */
    public enum PRIORITY {
        /**
         * Values are Java thread priorities, applied to the group's thread before each task.
         */
        MIN_PRIORITY(Thread.MIN_PRIORITY),
        NORM_PRIORITY(Thread.NORM_PRIORITY),
        MAX_PRIORITY(Thread.MAX_PRIORITY);

        final int threadPriority;

        PRIORITY(int threadPriority) {
            this.threadPriority = threadPriority;
        }
    }

    /**
     * Queues the task in the given group; it runs after the tasks queued before it in that group.
     *
     * @param group    name of the queue, also the name of its thread
     * @param priority thread priority while the task runs
     * @param runnable the task
     */
    public static void runOnWorkerThread(String group, PRIORITY priority, WorkerThreadRunnable runnable) {
        WorkerTask task = new WorkerTask(priority, runnable);
        // Lookup, add and start happen under the same lock as the thread's empty check. A task
        // therefore never lands in a group whose thread has already decided to end.
        synchronized (groups) {
            WorkerGroup workerGroup = groups.get(group);
            if (workerGroup == null) {
                workerGroup = new WorkerGroup(group);
                groups.put(group, workerGroup);
                // Queued before start, so the thread's first poll finds it.
                workerGroup.queue.add(task);
                workerGroup.start();
            } else {
                workerGroup.queue.add(task);
            }
        }
    }

    /**
     * Same as {@link #runOnWorkerThread(String, PRIORITY, WorkerThreadRunnable)}.
     */
    public static void runInBackground(String group, PRIORITY priority, WorkerThreadRunnable runnable) {
        runOnWorkerThread(group, priority, runnable);
    }

    /**
     * Runs the task at once when called on the main thread, else posts it to the main looper.
     */
    public static void runOnMainThread(MainThreadRunnable runnable) {
        // On the main thread the task runs before this returns, ahead of anything already posted
        // to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    /**
     * Synchronized so that callers on several threads create only one handler.
     */
    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * A task for a worker thread.
     */
    public static abstract class WorkerThreadRunnable implements Runnable {

        /**
         * Hands a follow-up to the main thread, e.g. a view update after the work is done.
         */
        public void runOnUi(MainThreadRunnable runnable) {
            runOnMainThread(runnable);
        }
    }

    /**
     * A task for the main thread.
     */
    public static abstract class MainThreadRunnable implements Runnable {
    }

    private static class WorkerTask {
        final PRIORITY priority;
        final WorkerThreadRunnable runnable;

        WorkerTask(PRIORITY priority, WorkerThreadRunnable runnable) {
            this.priority = priority;
            this.runnable = runnable;
        }
    }

    /**
     * One group's queue and the thread draining it. The group is removed under the groups lock as
     * soon as its queue is found empty, so a task queued later starts a new group.
     */
    private static class WorkerGroup extends Thread {
        final ArrayDeque<WorkerTask> queue = new ArrayDeque<>();
        final String groupName;

        WorkerGroup(String groupName) {
            // The thread carries the group name, which shows in thread dumps and in Trace output.
            super(groupName);
            this.groupName = groupName;
        }

        @Override
        public void run() {
            while (true) {
                WorkerTask task;
                synchronized (groups) {
                    // Poll and removal share one locked block with runOnWorkerThread's add, so no
                    // task is stranded in a removed group.
                    task = queue.poll();
                    if (task == null) {
                        groups.remove(groupName);
                        return;
                    }
                }
                // Set per task, since tasks of one group may ask for different priorities. It
                // stays until the next task sets its own.
                setPriority(task.priority.threadPriority);
                try {
                    // Runs outside the lock, so queueing and other groups are not blocked by a
                    // long task.
                    task.runnable.run();
                } catch (Throwable e) {
                    // A failing task must not stop the tasks queued after it.
                    Log.e("ThreadUtils", "Task of group \"" + groupName + "\" failed", e);
                }
            }
        }
    }
}
