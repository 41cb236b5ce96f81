// Stand-in for an ad network SDK's init config under its obfuscated names (no registry serves it).
package p2;

public class h_2 extends AdInitConfig {

    public h_2(String appId) {
        super(appId);
    }
}
