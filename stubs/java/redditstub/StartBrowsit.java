/*
 * The start command's host: runs the reddit stand-in on its sample data, launches MainActivity in
 * Robolectric, lets it load its feed, prints what the screen shows and writes a screenshot to
 * target/browsit-start.png. Not part of the normal test run (see the README).
 */
package redditstub;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedex.browsit.R;
import com.raltedex.browsit.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartBrowsit {

    @Test
    public void start() throws Exception {
        RedditStub stub = RedditStub.start(new String(Files.readAllBytes(Paths.get("stubs/data/reddit.json")), StandardCharsets.UTF_8));
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup list = null;
        for (int i = 0; i < 100 && (list == null || list.getChildCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            list = (ViewGroup) activity.findViewById(R.id.linearList);
        }
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        ListView pages = (ListView) activity.findViewById(R.id.drawer_pages);
        for (int i = 0; i < pages.getCount(); i++)
            System.out.println("Drawer: " + pages.getItemAtPosition(i));
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            System.out.println("Post: " + text(card, R.id.titleText) + " | r/" + text(card, R.id.subredditText)
                    + " | " + text(card, R.id.usernameText) + " | " + text(card, R.id.pointsText) + " points");
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/browsit-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/browsit-start.png");
        stub.stop();
    }

    private static CharSequence text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText();
    }
}
