package ch.torlerix.aritag.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ch.torlerix.aritag.R;

/**
 * STAND-IN start of the app on the phone that Robolectric plays (not one of the tests): starts
 * the launcher, adds a stand-in tag in range through menu "add", prints what the launcher shows
 * and saves a screenshot as target/launcher.png.
 * Run it with: mvn -q test -Dtest=PhoneStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        Activity launcher = Phone.start();
        StandInTag tag = new StandInTag(launcher, "C0:FF:EE:00:00:01", "Keys", "V_1.0.4.2");
        try {
            shadowOf(launcher).clickMenuItem(R.id.add);
            Activity scan = Phone.next(launcher);
            Phone.waitFor(() -> scan.isFinishing(), 6000);
            ListView list = launcher.findViewById(R.id.container);
            Phone.waitFor(() -> list.getChildCount() > 0 && (tag.battery + "%").equals(text(list.getChildAt(0), R.id.battery)), 8000);

            System.out.println("== " + launcher.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println(text(row, R.id.device_name) + "  battery " + text(row, R.id.battery));
            }

            View screen = launcher.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/launcher.png");
        } finally {
            tag.shutdown();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
