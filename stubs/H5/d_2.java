// Stand-in for the encoders library's encoder builder under its obfuscated names (no registry serves it):
// j takes the app's configuration and i builds the encoder; the app never encodes, so the configuration is not kept.
package H5;

import F5.a_2;

public class d_2 {

    public d_2 j(Object config) {
        return this;
    }

    public a_2 i() {
        return new a_2();
    }
}
