// Stand-in for Firebase Remote Config's settings under its obfuscated names (no registry serves it):
// b_2 is the builder, d sets the minimum fetch interval in seconds and c builds.
package g6;

public class i_2 extends RemoteConfigSettings {

    public i_2(long minimumFetchIntervalInSeconds) {
        super(minimumFetchIntervalInSeconds);
    }

    public static class b_2 {
        private long minimumFetchIntervalInSeconds;

        public b_2 d(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public i_2 c() {
            return new i_2(minimumFetchIntervalInSeconds);
        }
    }
}
