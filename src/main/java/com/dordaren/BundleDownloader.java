package com.dordaren;

/** A download of one bundle, as UpdateRepository.createDownloader makes it. */
public interface BundleDownloader {
}
