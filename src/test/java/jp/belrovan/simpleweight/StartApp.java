/*
 * Opens a screen of the app under Robolectric from system properties and follows the screens it
 * starts within the app's own package. It prints the visible texts of each and saves the final
 * window as a PNG. The intent is built from start.component, start.extras and start.data, falling
 * back to the launcher's intent. launch() starts one screen and printTexts walks its views.
 */
package jp.belrovan.simpleweight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, under Robolectric: the launcher's intent (or the one given),
 * create, start, resume, visible; each screen the app opens from there is started the same way.
 * Prints the texts each screen shows and writes a PNG of the last one. Not part of the test run:
 * mvn -B -q test -Dtest=StartApp -Dstart.png=screen.png
 *   [-Dstart.component=.graph.GraphActivity] [-Dstart.extras=EDIT_TIME=long:1700000000000,HELP_MODE=int:2]
 *   [-Dstart.data=https://...] [-Dstart.follow=false]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String component = System.getProperty("start.component");
        Intent intent = component == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, component.startsWith(".") ? context.getPackageName() + component : component);
        String extras = System.getProperty("start.extras", "");
        // Extras are comma-separated name=type:value entries, so no value may contain a comma. An
        // entry missing = or : makes the array indexing below fail.
        for (String extra : extras.isEmpty() ? new String[0] : extras.split(",")) {
            String[] nameValue = extra.split("=", 2);
            // Split limit 2 lets a value keep further = or : characters, such as those in a URL.
            String[] typeValue = nameValue[1].split(":", 2);
            switch (typeValue[0]) {
                case "long": intent.putExtra(nameValue[0], Long.parseLong(typeValue[1])); break;
                case "int": intent.putExtra(nameValue[0], Integer.parseInt(typeValue[1])); break;
                case "boolean": intent.putExtra(nameValue[0], Boolean.parseBoolean(typeValue[1])); break;
                // Any other type word stores the value as a String.
                default: intent.putExtra(nameValue[0], typeValue[1]);
            }
        }
        if (System.getProperty("start.data") != null) {
            // A data URI also turns the intent into ACTION_VIEW.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("start.data")));
        }
        Activity activity = launch(intent);
        boolean follow = Boolean.parseBoolean(System.getProperty("start.follow", "true"));
        // getNextStartedActivity removes the intent it returns, so each started screen is followed
        // once. The chain stops at an implicit intent with no component, or at one for another
        // package.
        for (Intent next; follow && (next = shadowOf(activity).getNextStartedActivity()) != null
                && next.getComponent() != null && context.getPackageName().equals(next.getComponent().getPackageName()); ) {
            activity = launch(next);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view has been laid out at the configured 360x640 dp size, which gives the
        // bitmap its pixel size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG of " + activity.getClass().getSimpleName() + ": " + png);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        return activity;
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so nothing beneath it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print their labels too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
