/*
 * Describes the bundle update source: checking for and downloading a bundle as Kotlin suspend
 * calls, looking up bundle paths and manifests, reporting update state and switching the channel.
 */
package com.dordaren;

import kotlin.coroutines.Continuation;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public interface UpdateRepository {
    Object checkForUpdate(Continuation continuation);

    BundleDownloader createDownloader(DownloaderOptions options);

    Object downloadBundle(String bundleId, String fileUrl, String fileHash, Function1 onProgress, Continuation continuation) throws UpdateException;

    String getBundlePath(String bundleId);

    Map getBundleMap();

    UpdateState getState();

    boolean isUpdateAvailable();

    Map getManifestFor(String bundleId);

    void setChannel(String channel);
}
