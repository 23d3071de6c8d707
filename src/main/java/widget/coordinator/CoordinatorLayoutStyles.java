/*
 * Holds a single integer constant as a non-final static field.
 */
package widget.coordinator;

public abstract class CoordinatorLayoutStyles
{
    public static int Widget_Support_CoordinatorLayout = 2131624300;
}
