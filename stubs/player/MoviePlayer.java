// Stand-in for the ad SDK's movie player, its decoder and renderer (no registry serves it): keeps
// what it is handed on its handler.
package player;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.moviecache.DriverListener;
import error.ErrorReport;

public final class MoviePlayer implements DriverListener {
    public final Handler handler;
    public MediaFormat videoFormat;
    public MediaFormat audioFormat;
    public final List<Long> positions = new ArrayList<>();
    public final List<ErrorReport> errors = new ArrayList<>();

    public MoviePlayer(Looper looper) {
        this.handler = new Handler(looper);
    }

    public void onError(ErrorReport error) {
        this.errors.add(error);
    }
}
