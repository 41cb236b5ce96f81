// Stand-in for the Google Mobile Ads SDK's initialisation status under its obfuscated package (no registry serves it):
// no adapters, so it carries nothing.
package D3;

public class AdsInitStatus {
}
