/*
 * Integer ids for two views, kept in public static fields that callers can read or reassign.
 */
package app.resources;

public abstract class ViewIds {
    public static int webview = 2131230942;
    public static int textView = 2131230925;
}
