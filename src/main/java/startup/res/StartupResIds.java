/*
 * Holds a single integer constant as a non-final static field.
 */
package startup.res;

public abstract class StartupResIds
{
    public static int androidx_startup = 2131558427;
}
