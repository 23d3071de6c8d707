/*
 * Reads and sets the screen orientation of one activity, using names such as "portrait-primary"
 * and "landscape-secondary". getCurrentOrientation turns the display rotation into such a name,
 * and setOrientation turns a name back into a requested orientation. updateOrientation remembers
 * the last value it was given, so callers can tell whether it changed.
 */
package app.orientation;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;

public class OrientationHelper {
    private AppCompatActivity activity;

    /**
     * Last value passed to updateOrientation; it starts at 0.
     */
    private int lastOrientation;

    public OrientationHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Unknown names fall back to portrait rather than unspecified, so only "any" releases the
     * lock; a null name throws NullPointerException.
     */
    private int parseOrientation(String orientation) {
        switch (orientation) {
            case "portrait":
            case "portrait-primary":
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case "portrait-secondary":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case "landscape":
            case "landscape-primary":
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case "landscape-secondary":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case "any":
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Names a display rotation; ROTATION_0 and any other value give "portrait-primary".
     */
    private String orientationName(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90: return "landscape-primary";
            case Surface.ROTATION_180: return "portrait-secondary";
            case Surface.ROTATION_270: return "landscape-secondary";
            default: return "portrait-primary";
        }
    }

    @SuppressWarnings("deprecation")
    private int getDisplayRotation() {
        return this.activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    public String getCurrentOrientation() {
        // From API 30 the activity's own display gives the rotation; older releases go through the
        // window manager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return this.orientationName(
                this.activity.getDisplay().getRotation()
            );
        } else {
            return this.orientationName(this.getDisplayRotation());
        }
    }

    /**
     * Stores the value and returns true only when it differs from the last one: 2 then 2 gives
     * true then false. Because the field starts at 0, a first call with 0 returns false.
     */
    public boolean updateOrientation(int newconfigorientation) {
        if (newconfigorientation == lastOrientation) {
            return false;
        }
        lastOrientation = newconfigorientation;
        return true;
    }

    /**
     * For example, "landscape-secondary" requests reverse landscape.
     */
    public void setOrientation(String orientation) {
        int newOrientation = this.parseOrientation(orientation);
        this.activity.setRequestedOrientation(newOrientation);
    }

    /**
     * Has the same effect as setOrientation("any").
     */
    public void unlockOrientation() {
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
