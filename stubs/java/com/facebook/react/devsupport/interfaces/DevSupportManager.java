package com.facebook.react.devsupport.interfaces;

/** Stand-in for React Native's dev support manager (a devsupport type; nothing is called). */
public interface DevSupportManager {
}
