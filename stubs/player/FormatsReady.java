// Stand-in for the ad SDK's formats-ready player task (no registry serves it): hands the formats to
// the player.
package player;

import android.media.MediaFormat;

public final class FormatsReady implements Runnable {
    private final MoviePlayer player;
    private final MediaFormat video;
    private final MediaFormat audio;

    public FormatsReady(MoviePlayer player, MediaFormat video, MediaFormat audio) {
        this.player = player;
        this.video = video;
        this.audio = audio;
    }

    @Override
    public void run() {
        this.player.videoFormat = this.video;
        this.player.audioFormat = this.audio;
    }
}
