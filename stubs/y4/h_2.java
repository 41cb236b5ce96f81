// Stand-in for the Play services Tasks API's Task under its obfuscated names (no registry serves it):
// a task that has already finished; p() is isSuccessful and b adds a completion listener.
package y4;

import android.app.Activity;

public class h_2 {
    private final boolean successful;

    public h_2(boolean successful) {
        this.successful = successful;
    }

    public boolean p() {
        return successful;
    }

    /** The task is already complete, so the listener runs at once. */
    public h_2 b(Activity activity, OnCompleteListener<h_2> listener) {
        listener.onComplete(this);
        return this;
    }
}
