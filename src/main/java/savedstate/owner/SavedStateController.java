package savedstate.owner;

import android.os.Bundle;

import androidx.savedstate.Recreator;

import n1.g_2;

public final class SavedStateController {

    private final androidx.savedstate.SavedStateRegistry savedStateRegistry;
    private final SavedStateOwner owner;

    public static final savedstate.owner.SavedStateController.Factory Companion = new savedstate.owner.SavedStateController.Factory(null);
    private boolean restored;

    public SavedStateController(SavedStateOwner owner, g_2 defaultConstructorMarker) {
        this(owner);
    }

    public final androidx.savedstate.SavedStateRegistry getSavedStateRegistry() {
        return savedStateRegistry;
    }

    public final void performAttach() {
        var lifecycle = owner.getLifecycle();

        if (lifecycle.b() != androidx.lifecycle.Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        } else {
            lifecycle.a(new Recreator(owner));
            savedStateRegistry.e(lifecycle);
            restored = true;
        }
    }

    public final void performRestore(Bundle savedState) {
        if (!restored) {
            performAttach();
        }

        var lifecycle = owner.getLifecycle();

        if (lifecycle.b().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
            var message = "performRestore cannot be called when owner is " + lifecycle.b();
            throw new IllegalStateException(message.toString());
        } else {
            savedStateRegistry.f(savedState);
        }
    }

    public final void performSave(Bundle outBundle) {
        savedStateRegistry.g(outBundle);
    }

    private SavedStateController(SavedStateOwner owner) {
        this.owner = owner;
        this.savedStateRegistry = new androidx.savedstate.SavedStateRegistry();
    }

    public static final class Factory {

        public final SavedStateController create(SavedStateOwner owner) {
            return new SavedStateController(owner, null);
        }

        private Factory() {

        }

        public Factory(g_2 defaultConstructorMarker) {
            this();
        }
    }
}
