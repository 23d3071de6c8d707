/*
 * Holds integer identifiers for drawable resources as public static fields that are not final, so
 * any code may reassign them.
 */
package top.ai.eanagent;

public abstract class DrawableIds {

    public static int ic_mic = 2131165291;

    public static int ic_splash = 2131165292;

    public static int ic_splash_dark = 2131165293;

    public static int splash_background = 2131165308;

    public static int splash_background_dark = 2131165309;
}
