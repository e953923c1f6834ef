/*
 * Downloads a URL into a file as a Kotlin suspend call, reporting progress and the outcome through
 * callbacks.
 */
package com.dordaren;

import kotlin.coroutines.Continuation;

import java.io.File;
import java.net.URL;

import kotlin.jvm.functions.Function1;

public interface FileDownloader {
    Object downloadFile(URL url, File destination, Function1 onProgress, Function1 onResult, Continuation continuation);
}
