package com.facebook.react.devsupport;

import G2.h_2;

import O2.c_2;
import O2.d_2;
import O2.f_2;
import O2.i_2;
import O2.j_2;

import android.content.Context;

import java.util.Map;

/**
 * Both methods return f_2 and take the same eleven leading parameters. b adds only a trailing
 * redBoxEnabled flag.
 */
public interface b0_2 {

    /**
     * customPackagerCommandHandlers is a raw Map, so its key and value types go unchecked at
     * compile time.
     */
    f_2 a(
            Context context,
            t0_2 host,
            String bundlePath,
            boolean enableOnCreate,
            j_2 reloadCallback,
            c_2 devSettings,
            int minNativeModuleCallExceptionReportFrequency,
            Map customPackagerCommandHandlers,
            h_2 surfaceDelegateFactory,
            d_2 devLoadingViewController,
            i_2 pausedInDebuggerOverlayManager
    );

    f_2 b(
            Context context,
            t0_2 host,
            String bundlePath,
            boolean enableOnCreate,
            j_2 reloadCallback,
            c_2 devSettings,
            int minNativeModuleCallExceptionReportFrequency,
            Map customPackagerCommandHandlers,
            h_2 surfaceDelegateFactory,
            d_2 devLoadingViewController,
            i_2 pausedInDebuggerOverlayManager,
            boolean redBoxEnabled
    );
}
