/*
 * Opens the real MainActivity under Robolectric with native graphics, after starting the local
 * provider server, and lets Host run the app's services and main looper for two seconds. It then
 * lays the window out by hand at 1080×1920, draws it into a bitmap saved as a PNG, and prints
 * every visible text, including that of an update dialog if one is open.
 */
package app.lorririx.vpn;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ProviderServer;

/**
 * The start command (see README): starts the stand-in servers, opens MainActivity as Android
 * would, writes target/screen.png and prints the texts on screen. Not a test: surefire runs it
 * only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ProviderServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so the host runs for the full two seconds and startup network
        // calls and service starts settle before the capture.
        new Host().until(() -> false, 2);
        View root = activity.getWindow().getDecorView().getRootView();
        // No real window exists, so measure and layout are called with exact sizes before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        print(root);
        // A dialog lives in its own window, so its texts are printed apart from the activity's.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Only texts shown on screen are printed; the tree is walked depth first.
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
