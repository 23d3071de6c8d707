/*
 * Checks helper classes bundled with the app under Robolectric. It covers the stages in which
 * SavedStateController allows restore, save and attach, the stepping of IntRangeIterator, the bit
 * range of IntMapper's values, how OrientationHelper maps names and display rotations, the folder
 * copying and hardware tagging in AssetCopier, LogLevel priorities, and NativeLoader's failure on
 * an unknown library.
 */
package top.ai.eanagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import app.core.AssetCopier;
import app.core.LogLevel;
import app.nativelib.NativeLoader;
import app.orientation.OrientationHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import range.IntRangeIterator;
import savedstate.owner.SavedStateController;
import savedstate.owner.ViewTreeOwnerKt;
import util.ints.IntMapper;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * A minimal registry owner. Its lifecycle starts at INITIALIZED, and its registry comes from a
     * controller created for this owner.
     */
    static class Owner implements SavedStateRegistryOwner {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        final SavedStateController controller = SavedStateController.Companion.create(this);

        @Override public Lifecycle getLifecycle() { return lifecycle; }
        @Override public SavedStateRegistry getSavedStateRegistry() { return controller.getSavedStateRegistry(); }
    }

    @Test
    public void savedStateControllerSavesAndRestoresOnlyInItsStages() {
        Owner first = new Owner();
        // The registry is restored (here from nothing) before a provider is registered.
        // performSave then writes the "form" provider's bundle into saved.
        first.controller.performRestore(null);
        first.getSavedStateRegistry().registerSavedStateProvider("form", () -> {
            Bundle state = new Bundle();
            state.putString("name", "Ada");
            return state;
        });
        Bundle saved = new Bundle();
        first.controller.performSave(saved);

        Owner second = new Owner();
        // Restores while the owner is still INITIALIZED. The state is only consumed after the
        // owner moves to CREATED.
        second.controller.performRestore(saved);
        second.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        assertEquals("Ada", second.getSavedStateRegistry().consumeRestoredStateForKey("form").getString("name"));

        Owner late = new Owner();
        late.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        // performAttach throws once the lifecycle has moved past INITIALIZED.
        assertThrows(IllegalStateException.class, late.controller::performAttach);
        Owner started = new Owner();
        started.controller.performRestore(null);
        started.lifecycle.setCurrentState(Lifecycle.State.STARTED);
        // Restoring also throws once the owner is STARTED, and the message names that state.
        assertEquals("performRestore cannot be called when owner is STARTED",
                assertThrows(IllegalStateException.class, () -> started.controller.performRestore(null)).getMessage());

        View view = new View(RuntimeEnvironment.getApplication());
        // The owner stored on the view is the same one AndroidX's lookup returns.
        ViewTreeOwnerKt.setViewTreeOwner(view, first);
        assertSame(first, ViewTreeSavedStateRegistryOwner.get(view));
    }

    private static List<Integer> walk(IntRangeIterator it) {
        List<Integer> values = new ArrayList<>();
        // Drains every remaining value, so the iterator is spent afterwards.
        it.forEachRemaining(values::add);
        return values;
    }

    @Test
    public void intRangeIteratorStepsToLastThenStops() {
        // Going 1 to 7 by 3 gives 1, 4, 7, so the end value is included. A step of -2 counts down
        // 5, 3, 1, and a positive step from 3 to 1 gives nothing.
        IntRangeIterator up = new IntRangeIterator(1, 7, 3);
        assertEquals(Arrays.asList(1, 4, 7), walk(up));
        // After the last value, nextInt throws instead of starting over.
        assertThrows(NoSuchElementException.class, up::nextInt);
        assertEquals(Arrays.asList(5, 3, 1), walk(new IntRangeIterator(5, 1, -2)));
        assertFalse(new IntRangeIterator(3, 1, 1).hasNext());
    }

    @Test
    public void intMapperGivesValuesThatFitTheBits() {
        // Repeats over many calls. apply(3) must fall in 0..7, which fits 3 bits, and apply(1) may
        // set no bit above bit 0, checked through both the instance and the companion.
        for (int i = 0; i < 200; i++) {
            int value = IntMapper.getInstance().apply(3);
            assertTrue(value >= 0 && value < 8);
            assertTrue((IntMapper.Companion.apply(1) & ~1) == 0);
        }
    }

    @Test
    public void orientationHelperMapsNamesAndRotations() {
        MainActivity activity = PageCalls.startApp().get();
        OrientationHelper helper = new OrientationHelper(activity);
        // Each name maps to an ActivityInfo constant, and "any" unlocks. The unknown "sideways"
        // falls back to the same PORTRAIT as "portrait".
        String[] names = { "portrait", "portrait-secondary", "landscape-primary", "landscape-secondary", "any", "sideways" };
        int[] expected = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT };
        for (int i = 0; i < names.length; i++) {
            helper.setOrientation(names[i]);
            assertEquals(names[i], expected[i], activity.getRequestedOrientation());
        }
        helper.unlockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // A display rotated by 270 degrees reads back as "landscape-secondary".
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals("landscape-secondary", helper.getCurrentOrientation());
        // Here 0 reports no change, 2 reports a change, and a repeated 2 reports none, so only a
        // new value returns true.
        assertFalse(helper.updateOrientation(0));
        assertTrue(helper.updateOrientation(2));
        assertFalse(helper.updateOrientation(2));
    }

    @Test
    public void assetCopierCopiesFoldersAndTagsHardware() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // The test assets hold no copy list, so readCopyList returns an empty list.
        assertTrue(AssetCopier.readCopyList(assets).isEmpty());
        File target = Files.createTempDirectory("assets").toFile();
        // Copies the "public" folder under its own name, so index.html lands at
        // target/public/index.html.
        assertTrue(AssetCopier.copyAssetList(assets, Arrays.asList("public"), target.getPath(), false));
        assertTrue(new String(Files.readAllBytes(new File(target, "public/index.html").toPath())).contains("<html>"));

        // JSON with service_mode 1 or 4, or with no service_mode, comes back unchanged.
        // service_mode 2 gains a hardware_info field, and text that is not JSON gives an empty
        // string.
        for (String kept : new String[] { "{\"service_mode\":\"1\"}", "{\"service_mode\":\"4\"}", "{\"mode_type\":\"2\"}" }) {
            assertEquals(kept, AssetCopier.addHardwareInfo(kept));
        }
        assertTrue(AssetCopier.addHardwareInfo("{\"service_mode\":\"2\"}").contains("hardware_info"));
        assertEquals("", AssetCopier.addHardwareInfo("not json"));
    }

    @Test
    public void logLevelsAndNativeLoader() {
        for (LogLevel level : LogLevel.values()) {
            // Each level's priority equals its ordinal, so the order of the constants is the
            // priority order.
            assertEquals(level.ordinal(), LogLevel.priority(level));
        }
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLoader.loadLibrary("no_such_library"));
        // A second load of the same missing library throws again; the failed first load is not
        // remembered as success.
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLoader.loadLibrary("no_such_library"));
    }
}
