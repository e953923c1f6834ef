/*
 * Exposes a drawable resource id as a public, static, non-final int.
 */
package com.dratavik.webshell;

public final class R$drawable {
    public static int webshell_splash_bg = 2131231297;
}
