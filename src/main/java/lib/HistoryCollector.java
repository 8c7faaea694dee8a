/*
 * Samples values on a Timer and keeps a time-keyed history of them. Every sampleRate ms, starting
 * after one second, run lets the listener fill the samples array, then stores a snapshot keyed by
 * the current time, either on every tick or once per flushInterval. A single-slot buffer stores
 * samples[0] in countStore; larger buffers store a copy of the whole array in sumStore. snapshot
 * writes and toReport reads under one read-write lock, so a report never sees a half-stored tick.
 */
package lib;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class HistoryCollector
    extends TimerTask {
    private final IndexVisitor listener;
    private final long intervalMillis;
    private final MutableTable countStore, sumStore;
    private final Object[] samples;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final boolean singleSlot;

    public final Object tag;
    private long nextFlush;

    public HistoryCollector(Timer timer, IndexVisitor listener, Object tag,
            Object sampleArray, int bufferSize, int sampleRate, int flushInterval,
            int cap) {
        if (bufferSize <= 0)
            throw new IllegalArgumentException();
        this.listener = listener;
        this.intervalMillis = flushInterval;
        this.tag = tag;
        // When both periods match, every tick is stored, and the listener gets index 0 instead of
        // 1.
        this.singleSlot = (flushInterval == sampleRate);
        if (bufferSize == 1) {
            // Capacity is cap / flushInterval: cap 3600000 with flushInterval 60000 gives 60. A
            // zero flushInterval throws ArithmeticException here.
            this.countStore = new JsonMap(5, cap / flushInterval);
            this.sumStore = null;
        } else {
            this.countStore = null;
            this.sumStore = new JsonMap(5, cap / flushInterval);
        }
        this.nextFlush = System.currentTimeMillis() + flushInterval;
        // Builds an array whose elements have sampleArray's type: a long[] gives a long[][] of
        // bufferSize nulls.
        this.samples = ((Object[]) Array
                .newInstance(sampleArray.getClass(), bufferSize));
        timer.schedule(this, 1000L, sampleRate);
    }

    public final JsonArray toReport(JsonArray out) {
        // Read under the lock that snapshot writes under, so a tick stored meanwhile waits.
        this.lock.readLock().lock();
        try {
            if (this.sumStore == null) {
                for (Map.Entry k : (Iterable<Map.Entry>) this.countStore.entries()) {
                    out.add(new JsonArray().add(k.getKey()).add(k.getValue()));
                }
            } else {
                for (Map.Entry k : (Iterable<Map.Entry>) this.sumStore.entries()) {
                    out.add(new JsonArray().add(k.getKey())
                            .addAll((Object[]) k.getValue()));
                }
            }
        } finally {
            this.lock.readLock().unlock();
        }
        return out;
    }

    private static void snapshot(ReentrantReadWriteLock lock, long tick,
            MutableTable count, MutableTable avg, Object[] samples) {
        lock.writeLock().lock();
        try {
            if (count == null) {
                // clone copies only the outer array, so the stored row keeps its slots even when
                // the listener later reassigns samples.
                avg.put(Long.valueOf(tick), samples.clone());
            } else
                count.put(Long.valueOf(tick), samples[0]);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public final void run() {
        try {
            long tick = System.currentTimeMillis();
            if (this.singleSlot) {
                this.listener.accept(0, this.samples, this.tag);
                snapshot(this.lock, tick, this.countStore, this.sumStore,
                        this.samples);
                return;
            }
            this.listener.accept(1, this.samples, this.tag);
            if (this.nextFlush > tick) {
                return;
            }
            snapshot(this.lock, tick, this.countStore, this.sumStore,
                    this.samples);
            this.nextFlush = (tick + this.intervalMillis);
        } catch (Exception x) {
            Log.log((byte) 4, new Object[] { "CollectHistory.run", x });
        }
    }
}
