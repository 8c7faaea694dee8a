/*
 * Per-id rate check that keeps recent timestamps for each id. tryAcquire returns true (hold off)
 * when the id has at least threshold hits and either the oldest lies within window or the newest
 * within cooldown. The first call for an id only records it and returns false, and push adds the
 * current time after the decision.
 */
package lib;

public final class Throttle {
    private final MutableTable store;
    private final int cooldown, window, threshold;

    public Throttle(int limit, int window, int threshold, int cooldown) {
        this.store = new JsonMap(7, limit, null);
        this.window = window;
        this.threshold = threshold;
        this.cooldown = cooldown;
    }

    public final synchronized boolean tryAcquire(Object id, boolean push) {
        long time = System.currentTimeMillis();
        Sink times = (Sink) this.store.get(id);
        if (times == null) {
            if (push) {
                BoundedBlockingQueue q =
                        new BoundedBlockingQueue(this.threshold, null);
                q.add(Long.valueOf(time));
                this.store.put(id, q);
            }
            return false;
        }
        try {
            // With threshold 3, window 1000, cooldown 500 and times 0, 200, 400, a call at 900
            // returns true. At 1600 both limits have passed and it returns false.
            if (times.size() < this.threshold || (((Long) times.first())
                    .longValue() + this.window < time && (((Long) times
                    .last()).longValue() + this.cooldown < time))) {
                return false;
            }
            return true;
        } finally {
            if (push) {
                times.add(Long.valueOf(time));
            }
        }
    }
}
