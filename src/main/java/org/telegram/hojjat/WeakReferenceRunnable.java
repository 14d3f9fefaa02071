package org.telegram.hojjat;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly, so run does nothing once the target has been collected.
 */
public abstract class WeakReferenceRunnable<T> implements Runnable {
    WeakReference<T> reference;


    public WeakReferenceRunnable(T referent) {
        this.reference = new WeakReference<T>(referent);
    }

    @Override
    final public void run() {
        T ref = reference.get();
        if (ref != null) {
            onReferentReady(ref);
        }
    }

    abstract public void onReferentReady(T referent);
}
