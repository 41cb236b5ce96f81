// Stand-in for the Google Mobile Ads SDK's AdListener under its obfuscated package (no registry serves it).
package x3;

public abstract class AdListener extends com.google.android.gms.ads.AdListener {
}
