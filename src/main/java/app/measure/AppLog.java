/*
 * Writes each message to the Android log at info, debug or error level and also keeps a
 * timestamped copy in an in-memory queue of at most 500 lines. sendDebugLog joins that queue and
 * offers it to a share chooser. add and getLog are synchronized on the class, so an append and a
 * read never interleave.
 */
package app.measure;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

// Logs through android.util.Log and keeps the latest lines in memory for the "send debug log" button.
public abstract class AppLog {
    private static final int MAX_LINES = 500;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
        add("I", tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        add("D", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        add("E", tag, msg);
    }

    private static synchronized void add(String level, String tag, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        lines.addLast(time + " " + level + "/" + tag + ": " + msg);
        // Drops the oldest lines first, so after the 501st add the deque again holds only the
        // latest 500.
        while (lines.size() > MAX_LINES)
            lines.removeFirst();
    }

    public static synchronized String getLog() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines)
            sb.append(line).append('\n');
        return sb.toString();
    }

    public static void sendDebugLog(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Debug log (" + context.getPackageName() + ")");
        intent.putExtra(Intent.EXTRA_TEXT, getLog());
        // The chooser lets the user pick the app that receives the subject and the joined log
        // text.
        context.startActivity(Intent.createChooser(intent, "Send debug log"));
    }
}
