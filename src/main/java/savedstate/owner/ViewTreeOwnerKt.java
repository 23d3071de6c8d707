/*
 * Stores the owner on the view as a tag under the ResourceIds key, replacing any tag already
 * stored under that key.
 */
package savedstate.owner;

import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

public abstract class ViewTreeOwnerKt {

    public static final void setViewTreeOwner(View view, SavedStateRegistryOwner owner) {
        view.setTag(ResourceIds.view_tree_saved_state_registry_owner, owner);
    }
}
