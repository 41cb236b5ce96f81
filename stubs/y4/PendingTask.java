// Stand-in for the Play services Tasks API's Task (no registry serves it): a task that has already finished.
package y4;

import android.app.Activity;

public class PendingTask extends h_2 {

    public PendingTask(boolean successful) {
        super(successful);
    }

    public boolean isSuccessful() {
        return p();
    }

    /** The task is already complete, so the listener runs at once. */
    public PendingTask addOnCompleteListener(Activity activity, OnCompleteListener<PendingTask> listener) {
        listener.onComplete(this);
        return this;
    }
}
