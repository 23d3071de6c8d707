/*
 * Holds integer constants for font-related names (provider, style, weight, variation settings,
 * collection index) plus a few others such as alpha, lStar and scrolling style, each as a public
 * static field.
 */
package font.attr;

public abstract class FontAttrs
{
    /**
     * The fields are not final, so callers read the current value at run time and any code can
     * reassign it.
     */
    public static int alpha = 2130903081;
    public static int font = 2130903170;
    public static int fontProviderAuthority = 2130903172;
    public static int fontProviderCerts = 2130903173;
    public static int fontProviderFallbackQuery = 2130903174;
    public static int fontProviderFetchStrategy = 2130903175;
    public static int fontProviderFetchTimeout = 2130903176;
    public static int fontProviderPackage = 2130903177;
    public static int fontProviderQuery = 2130903178;
    public static int fontProviderSystemFontFamily = 2130903179;
    public static int fontStyle = 2130903180;
    public static int fontVariationSettings = 2130903181;
    public static int fontWeight = 2130903182;
    public static int lStar = 2130903199;
    public static int nestedScrollViewStyle = 2130903233;
    public static int queryPatterns = 2130903252;
    public static int shortcutMatchRequired = 2130903263;
    public static int ttcIndex = 2130903328;
}
