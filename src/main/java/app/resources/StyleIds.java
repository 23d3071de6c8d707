/*
 * Integer id for one style, kept in a public static field that callers can reassign.
 */
package app.resources;

public abstract class StyleIds {
    public static int AppTheme_NoActionBar = 2131623943;
}
