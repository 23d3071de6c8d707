/*
 * Owns one SavedStateRegistry for one SavedStateRegistryOwner and drives it through the owner's
 * lifecycle. performAttach is allowed only while the lifecycle is still INITIALIZED; it adds a
 * Recreator observer and attaches the registry to that lifecycle. performRestore attaches first if
 * that has not happened yet, then restores from the bundle, but only before the owner reaches
 * STARTED. performSave writes the registry's state into the given bundle. Callers get instances
 * through Companion.create, since the one-argument constructor is private.
 */
package savedstate.owner;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SavedStateController {

    private final SavedStateRegistry savedStateRegistry;
    private final SavedStateRegistryOwner owner;

    public static final Factory Companion = new Factory(null);
    /**
     * Set only by performAttach, so despite its name it records that the attach step has run;
     * performRestore reads it to attach at most once.
     */
    private boolean restored;

    /**
     * The marker argument is ignored; this constructor exists only so Factory can reach the
     * private one.
     */
    public SavedStateController(SavedStateRegistryOwner owner, DefaultConstructorMarker defaultConstructorMarker) {
        this(owner);
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return savedStateRegistry;
    }

    public final void performAttach() {
        var lifecycle = owner.getLifecycle();

        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        } else {
            lifecycle.addObserver(new Recreator(owner));
            savedStateRegistry.performAttach$savedstate_release(lifecycle);
            restored = true;
        }
    }

    public final void performRestore(Bundle savedState) {
        if (!restored) {
            performAttach();
        }

        var lifecycle = owner.getLifecycle();

        // INITIALIZED and CREATED pass this check; STARTED and RESUMED throw, because restoring
        // must happen before the owner starts.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
        } else {
            savedStateRegistry.performRestore$savedstate_release(savedState);
        }
    }

    public final void performSave(Bundle outBundle) {
        savedStateRegistry.performSave(outBundle);
    }

    private SavedStateController(SavedStateRegistryOwner owner) {
        this.owner = owner;
        this.savedStateRegistry = new SavedStateRegistry();
    }

    public static final class Factory {

        public final SavedStateController create(SavedStateRegistryOwner owner) {
            return new SavedStateController(owner, null);
        }

        private Factory() {

        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
