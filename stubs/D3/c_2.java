// Stand-in for the Google Mobile Ads SDK's initialisation listener under its obfuscated names (no registry serves it).
package D3;

public interface c_2 {
    void a(b_2 initializationStatus);
}
