/*
 * Integer ids for two layouts, kept in public static fields that callers can read or reassign.
 */
package app.resources;

public abstract class LayoutIds {
    public static int capacitor_bridge_layout_main = 2131427362;
    public static int no_webview = 2131427366;
}
