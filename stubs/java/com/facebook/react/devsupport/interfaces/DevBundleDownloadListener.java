package com.facebook.react.devsupport.interfaces;

/** Stand-in for React Native's dev bundle download listener (a devsupport type; nothing is called). */
public interface DevBundleDownloadListener {
}
