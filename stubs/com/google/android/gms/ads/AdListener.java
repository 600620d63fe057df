// Stand-in for Google Mobile Ads (not served by the registries here): only what Lecteur calls.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
