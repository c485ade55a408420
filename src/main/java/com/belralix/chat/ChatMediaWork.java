/*
 * Runs background tasks on three pools: two threads for general work, two for avatars and one for
 * cache work. Every task submitted here holds the read lock of one shared fair read-write lock
 * while it runs. clearCaches takes the write lock instead, so it waits for running tasks and holds
 * back new ones until it finishes. Keyed variants also serialize tasks whose keys map to the same
 * one of 32 monitors. whenVisible defers a task until a view first has visible pixels on screen.
 */
package com.belralix.chat;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class ChatMediaWork {
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);
    /**
     * Avatar tasks get their own two-thread pool, so they queue apart from tasks given to execute.
     */
    private static final ExecutorService AVATARS = Executors.newFixedThreadPool(2);
    private static final ExecutorService CACHE = Executors.newSingleThreadExecutor();
    /**
     * Fairness hands the lock out roughly in arrival order, so a waiting clearCaches is not held
     * off indefinitely by a steady stream of readers.
     */
    private static final ReentrantReadWriteLock FILES = new ReentrantReadWriteLock(true);
    /**
     * Keys are striped over these monitors, so two different keys that land on the same stripe
     * also run one at a time.
     */
    private static final Object[] LOCKS = new Object[32];

    static {
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object();
    }

    private ChatMediaWork() {
    }

    private static Runnable reading(Runnable task) {
        return () -> {
            FILES.readLock().lock();
            try {
                task.run();
            } finally {
                FILES.readLock().unlock();
            }
        };
    }

    static void execute(Runnable task) {
        WORKERS.execute(reading(task));
    }

    static void executeCache(Runnable task) {
        CACHE.execute(reading(task));
    }

    /**
     * Because this runs on the single CACHE thread, it also runs after every earlier executeCache
     * task. The write lock then waits until each running reading task on the other pools has
     * released its read lock.
     */
    static void clearCaches(Runnable task) {
        CACHE.execute(() -> {
            FILES.writeLock().lock();
            try {
                task.run();
            } finally {
                FILES.writeLock().unlock();
            }
        });
    }

    static void executeAvatar(String key, Runnable task) {
        AVATARS.execute(reading(() -> {
            // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
            // and 2147483643 % 32 = 27. The key must be non-null. The read lock is taken before
            // the stripe monitor, in the same order as the keyed execute.
            Object lock = LOCKS[(key.hashCode() & Integer.MAX_VALUE) % LOCKS.length];
            synchronized (lock) {
                task.run();
            }
        }));
    }

    static void execute(String key, Runnable task) {
        // Same striping as executeAvatar, but the task runs on the general pool, inside the read
        // lock added by execute.
        execute(() -> {
            Object lock = LOCKS[(key.hashCode() & Integer.MAX_VALUE) % LOCKS.length];
            synchronized (lock) {
                task.run();
            }
        });
    }

    static void whenVisible(View view, Runnable task) {
        new VisibleTask(view, task).install();
    }

    /**
     * Watches attach, scroll and pre-draw events, runs the work once the view is visible, and then
     * removes all of its listeners.
     */
    private static final class VisibleTask implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnPreDrawListener {
        private final View view;
        private final Runnable work;
        private final android.graphics.Rect rect = new android.graphics.Rect();
        private ViewTreeObserver observer;
        private boolean started;

        VisibleTask(View view, Runnable work) {
            this.view = view;
            this.work = work;
        }

        void install() {
            view.addOnAttachStateChangeListener(this);
            // An already attached view gets no attach callback, so observing has to start here.
            if (view.isAttachedToWindow()) observe();
        }

        void observe() {
            removeObservers();
            observer = view.getViewTreeObserver();
            observer.addOnScrollChangedListener(this);
            observer.addOnPreDrawListener(this);
            // The posted check handles a view that is already visible but gets no scroll or
            // pre-draw event soon.
            view.post(this::check);
        }

        void removeObservers() {
            // A ViewTreeObserver that has been replaced is no longer alive and throws if it is
            // used, so listeners are removed only from a live one.
            if (observer != null && observer.isAlive()) {
                observer.removeOnScrollChangedListener(this);
                observer.removeOnPreDrawListener(this);
            }
            observer = null;
        }

        void check() {
            // getGlobalVisibleRect returns false when no part of the view is on screen, such as a
            // view scrolled fully out of its parent.
            if (started || !view.isAttachedToWindow() || !view.isShown()
                    || !view.getGlobalVisibleRect(rect)) return;
            // The flag is set before the work runs, so callbacks fired during cleanup or during
            // the work return early and the work runs only once.
            started = true;
            removeObservers();
            view.removeOnAttachStateChangeListener(this);
            work.run();
        }

        @Override
        public void onViewAttachedToWindow(View attached) {
            if (!started) observe();
        }

        @Override
        public void onViewDetachedFromWindow(View detached) {
            removeObservers();
        }

        @Override
        public void onScrollChanged() {
            check();
        }

        @Override
        public boolean onPreDraw() {
            check();
            // Returning true lets the frame draw as normal.
            return true;
        }
    }
}
