// Stand-in for the Google Mobile Ads SDK's initialisation listener under its obfuscated package (no registry serves it).
package D3;

public interface AdsInitListener {
    void onInitialized(AdsInitStatus initializationStatus);
}
