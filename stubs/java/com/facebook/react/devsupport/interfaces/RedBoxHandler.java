package com.facebook.react.devsupport.interfaces;

/** Stand-in for React Native's red box handler (a devsupport type; nothing is called). */
public interface RedBoxHandler {
}
