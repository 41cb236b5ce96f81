// Stand-in for an ad network SDK's init config under its obfuscated package (no registry serves it): the app id.
package p2;

public class AdInitConfig {
    public final String appId;

    public AdInitConfig(String appId) {
        this.appId = appId;
    }
}
