/*
 * Exposes a raw resource id, also as a public static non-final int.
 */
package com.dratavik.webshell;

public final class R$raw {
    public static int webshell_splash = 2131755017;
}
