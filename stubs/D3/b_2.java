// Stand-in for the Google Mobile Ads SDK's initialisation status under its obfuscated names (no registry serves it).
package D3;

public class b_2 extends AdsInitStatus {
}
