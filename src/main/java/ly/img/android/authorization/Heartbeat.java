/*
 * Starts a chain of threads in which each one sleeps one second and then starts a new thread with
 * the same runnable, so the chain continues until a sleep is interrupted and throws.
 */
package ly.img.android.authorization;

/**
 * Starts a thread that restarts itself every second.
 */
class Heartbeat {

    private static volatile boolean running = false;

    static void start2() {
        Runnable t = new Runnable() {
            @Override
            public void run() {
                try {
                    running = true;
                    Thread.sleep(1000);
                    Thread t = new Thread(this);
                    t.start();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        (new Thread(t)).start();
        running = true;

    }
}
