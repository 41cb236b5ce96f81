// Stand-in for the Play services Tasks API's completion listener (no registry serves it).
package y4;

public interface OnCompleteListener<T extends h_2> {
    void onComplete(T task);
}
