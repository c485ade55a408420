/*
 * Keeps a reference count per absolute file path so that cleanup of a media directory skips files
 * still in use. protect adds one count and returns a lease whose close removes it. clearUnused
 * walks the directory tree and deletes each entry not covered by a live lease. All access to the
 * shared map happens under one lock on it.
 */
package com.belralix.chat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class ChatMediaFiles {
    private static final Map<String, Integer> ACTIVE = new HashMap<>();

    static final class Lease implements AutoCloseable {
        /**
         * Set to null on the first close, so later closes do nothing and the count drops only once
         * per lease.
         */
        private String path;

        private Lease(String path) {
            this.path = path;
        }

        @Override
        public void close() {
            synchronized (ACTIVE) {
                if (path == null) {
                    return;
                }
                int count = ACTIVE.get(path) - 1;
                if (count == 0) {
                    ACTIVE.remove(path);
                } else {
                    ACTIVE.put(path, count);
                }
                path = null;
            }
        }
    }

    static Lease protect(File file) {
        synchronized (ACTIVE) {
            String key = file.getAbsolutePath();
            ACTIVE.put(key, ACTIVE.getOrDefault(key, 0) + 1);
            return new Lease(key);
        }
    }

    static void clearUnused(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        // Children are cleared before their parent is tested, so a directory emptied by the
        // recursion can itself be deleted. File.delete fails on a directory that is not empty.
        for (File child : children) {
            if (child.isDirectory()) {
                clearUnused(child);
            }
            synchronized (ACTIVE) {
                String path = child.getAbsolutePath();
                // A file stays while it, a derived ".suffix" sibling, or something inside it is leased.
                boolean inUse = false;
                // Example with a lease on "/m/a.mp4": "/m/a.mp4.jpg" is kept by the dot rule and
                // "/m" by the separator rule, while "/m/b.mp4" is deleted.
                for (String active : ACTIVE.keySet()) {
                    if (path.equals(active) || path.startsWith(active + ".")
                            || active.startsWith(path + File.separator)) {
                        inUse = true;
                        break;
                    }
                }
                if (!inUse) {
                    child.delete();
                }
            }
        }
    }

    private ChatMediaFiles() { }
}
