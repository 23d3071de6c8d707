/*
 * Holds integer constants for coordinator layout names such as anchors, behaviors, keylines, inset
 * edges and status bar background, as non-final static fields.
 */
package widget.coordinator;

public abstract class CoordinatorLayoutAttrs
{
    public static int coordinatorLayoutStyle = 2130903140;
    public static int keylines = 2130903198;
    public static int layout_anchor = 2130903202;
    public static int layout_anchorGravity = 2130903203;
    public static int layout_behavior = 2130903204;
    public static int layout_dodgeInsetEdges = 2130903205;
    public static int layout_insetEdge = 2130903206;
    public static int layout_keyline = 2130903207;
    public static int statusBarBackground = 2130903276;
}
