package savedstate.owner;

import android.os.Bundle;

import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SavedStateController {

    private final androidx.savedstate.SavedStateRegistry savedStateRegistry;
    private final SavedStateRegistryOwner owner;

    public static final savedstate.owner.SavedStateController.Factory Companion = new savedstate.owner.SavedStateController.Factory(null);
    private boolean restored;

    public SavedStateController(SavedStateRegistryOwner owner, DefaultConstructorMarker defaultConstructorMarker) {
        this(owner);
    }

    public final androidx.savedstate.SavedStateRegistry getSavedStateRegistry() {
        return savedStateRegistry;
    }

    public final void performAttach() {
        var lifecycle = owner.getLifecycle();

        if (lifecycle.getCurrentState() != androidx.lifecycle.Lifecycle.State.INITIALIZED) {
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

        if (lifecycle.getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
            var message = "performRestore cannot be called when owner is " + lifecycle.getCurrentState();
            throw new IllegalStateException(message.toString());
        } else {
            savedStateRegistry.performRestore$savedstate_release(savedState);
        }
    }

    public final void performSave(Bundle outBundle) {
        savedStateRegistry.performSave(outBundle);
    }

    private SavedStateController(SavedStateRegistryOwner owner) {
        this.owner = owner;
        this.savedStateRegistry = new androidx.savedstate.SavedStateRegistry();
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
