package savedstate.owner;

import android.view.View;

public abstract class ViewTreeOwnerKt {

    public static final void setViewTreeOwner(View view, SavedStateOwner owner) {
        view.setTag(ResourceIds.view_tree_saved_state_registry_owner, owner);
    }
}
