package com.dordaren;

/** The options UpdateRepository.createDownloader takes. */
public final class DownloaderOptions {
}
