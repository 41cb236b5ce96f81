// Stand-in for the encoders library's data encoder under its obfuscated names (no registry serves it):
// what H5.d_2 builds; the app calls none of its members.
package F5;

public class a_2 {
}
