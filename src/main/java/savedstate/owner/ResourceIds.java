/*
 * Integer key that views use as the tag for a saved-state registry owner.
 */
package savedstate.owner;

public abstract class ResourceIds
{
    public static int view_tree_saved_state_registry_owner = 2131230939;
}
