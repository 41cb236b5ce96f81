// Stand-in for the Play services Tasks API's completion listener (no registry serves it as a jar).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
