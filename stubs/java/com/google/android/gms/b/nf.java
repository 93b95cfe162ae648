package com.google.android.gms.b;

/**
 * Stand-in for an obfuscated Google Play services request type, named only by uc.
 */
public class nf<T> {
}
