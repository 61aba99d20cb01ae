/*
 * Stand-in for the AdMob SDK, which is not served: an ad request that asks for nothing.
 */
package com.google.ads;

public class AdRequest {
}
