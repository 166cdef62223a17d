// The app's host here (not a test; run by `mvn test -Dtest=StartApp`): starts the stand-in server and the launcher, follows the screens it opens and saves the last one as a PNG.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solvidor.activities.Listbingo;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			Activity activity = Robolectric.buildActivity(Listbingo.class).setup().get();
			// The app works on AQuery's threads: run its main looper for a while, then open the screen
			// that the current one started, until one stays.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
				if (next != null) {
					activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup().get();
				}
			}
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			String file = System.getProperty("start.png");
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(activity.getClass().getSimpleName() + " shown; saved to " + file);
		} finally {
			server.stop();
		}
	}
}
