package app.nativelib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NativeLoader {
    private static AtomicBoolean loading = new AtomicBoolean(false);

    public static synchronized void loadLibrary(String libName) {
        // Only one caller at a time runs the load; a call made while another load is in progress
        // waits for it, then loads its own library.
        if (loading.compareAndSet(false, true)) {
            try {
                System.loadLibrary(libName);
            } finally {
                loading.set(false);
            }
        }
    }
}
