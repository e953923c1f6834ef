/*
 * Declares the factory through which the React Native dev support code gets a DevSupportManager,
 * built from a context, a ReactInstanceDevHelper host, the bundle path and the dev tools' handlers
 * and managers. An implementer supplies both overloads, and the compiler picks between them by
 * argument count alone, eleven or twelve.
 */
package com.facebook.react.devsupport;

import com.facebook.react.common.SurfaceDelegateFactory;

import com.facebook.react.devsupport.interfaces.DevBundleDownloadListener;
import com.facebook.react.devsupport.interfaces.DevLoadingViewManager;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.devsupport.interfaces.PausedInDebuggerOverlayManager;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;

import android.content.Context;

import java.util.Map;

/**
 * Both methods return DevSupportManager and take the same eleven leading parameters. The second
 * adds only a trailing useDevSupport flag.
 */
public interface DevSupportManagerFactory {

    /**
     * customPackagerCommandHandlers is a raw Map, so its key and value types go unchecked at
     * compile time.
     */
    DevSupportManager create(
            Context context,
            ReactInstanceDevHelper host,
            String bundlePath,
            boolean enableOnCreate,
            RedBoxHandler redBoxHandler,
            DevBundleDownloadListener devBundleDownloadListener,
            int minNumShakes,
            Map customPackagerCommandHandlers,
            SurfaceDelegateFactory surfaceDelegateFactory,
            DevLoadingViewManager devLoadingViewManager,
            PausedInDebuggerOverlayManager pausedInDebuggerOverlayManager
    );

    /**
     * Reached only by passing the twelfth argument. The eleven shared parameters keep the same
     * order and types as in the other overload, so a call moves between the two by adding or
     * dropping useDevSupport.
     */
    DevSupportManager create(
            Context context,
            ReactInstanceDevHelper host,
            String bundlePath,
            boolean enableOnCreate,
            RedBoxHandler redBoxHandler,
            DevBundleDownloadListener devBundleDownloadListener,
            int minNumShakes,
            Map customPackagerCommandHandlers,
            SurfaceDelegateFactory surfaceDelegateFactory,
            DevLoadingViewManager devLoadingViewManager,
            PausedInDebuggerOverlayManager pausedInDebuggerOverlayManager,
            boolean useDevSupport
    );
}
