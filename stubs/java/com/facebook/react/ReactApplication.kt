package com.facebook.react

/** Stand-in for React Native's ReactApplication: the application that owns the ReactHost. */
interface ReactApplication {
    val reactHost: ReactHost
}
