/*
 * Checks what MainApplication sets up on start and how MainActivity hosts React. Starting the
 * application installs the no-op logger, releases the attribution waiter and starts the update
 * check. It also builds a ReactHost from the DordaRen, bundle-version and token-store packages and
 * registers it in ReactHostHolder. The activity tests read the content view and the splash
 * registration, and the back-press tests change Build.VERSION.SDK_INT to choose a branch.
 */
package com.dratavik.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.ViewGroup;

import app.apk.BundleVersionPackage;
import app.apk.TokenStorePackage;
import app.auth.AttributionWaiter;
import com.dordaren.DordaRenPackage;
import com.dordaren.ReactHostHolder;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import logging.LoggerRegistry;
import logging.NoOpLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The app's start (MainApplication) and its React host activity (MainActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainApplicationTest {
    @After
    public void restoreSdk() {
        // The back-press tests overwrite the static SDK_INT, so this puts 35 back before the next
        // test runs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void appStartSetsLoggerRunsStartupReleasesAttributionAndBuildsTheHost() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        assertSame(NoOpLogger.instance, LoggerRegistry.getLogger());
        // The wait is zero, so the release must already have happened during the application's
        // start.
        assertTrue("the empty AfDevKey releases the attribution waiter", AttributionWaiter.awaitConversion(0));
        // AppStartup's update check runs (and ends, with or without a server on the API's port).
        boolean checked = false;
        // Polls the log up to 100 times at 50 ms intervals, about five seconds, because the
        // check's log entry can appear after start has returned.
        for (int i = 0; i < 100 && !checked; i++) {
            Thread.sleep(50);
            checked = ShadowLog.getLogsForTag("UpdatePolicy").stream().anyMatch(log -> log.msg.startsWith("refreshFromServerAsync"));
        }
        assertTrue(checked);

        ReactHost host = app.getReactHost();
        List<ReactPackage> packages = host.getPackages();
        // The package order is fixed: DordaRen first, then bundle version, then token store.
        assertEquals(3, packages.size());
        assertTrue(packages.get(0) instanceof DordaRenPackage);
        assertTrue(packages.get(1) instanceof BundleVersionPackage);
        assertTrue(packages.get(2) instanceof TokenStorePackage);
        assertNull("no hot update installed: the built-in bundle", host.getJsBundleFilePath());
        assertSame(host, ReactHostHolder.getReactHost());
        // The three packages together give three native modules.
        assertEquals(3, host.createNativeModules(new com.facebook.react.bridge.ReactApplicationContext(app)).size());
    }

    @Test
    public void mainActivityHostsComponentMainWithTheSplashRegistered() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The root React view carries the component name main as its tag.
        assertEquals("main", content.getChildAt(0).getTag());
        assertSame(activity, expo.modules.splashscreen.SplashScreenManager.getActivity());
        assertSame(((MainApplication) activity.getApplication()).getReactHost(), ReactHostHolder.getReactHost());
    }

    @Test
    public void backOnApi30MovesTheTaskBack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Set after setupActivity, so only onBackPressed sees API 30.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);

        activity.onBackPressed();

        // On API 30, back moves the task to the background and leaves the activity running.
        assertTrue(org.robolectric.Shadows.shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnApi31RunsTheDefault() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 31);

        activity.onBackPressed();

        assertFalse(org.robolectric.Shadows.shadowOf(activity).isTaskMovedToBack());
        // On API 31 the default back handling runs and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
