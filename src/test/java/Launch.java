/*
 * Starts the launcher screen under Robolectric with native graphics and draws its whole window
 * into a bitmap. The bitmap is written to target/screen.png, and the screen's title and the file
 * path are printed.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evmenex.lib.yuhe.ThuLibClient;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app: its launcher screen in Robolectric, with a picture of what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		ThuLibClient screen = Robolectric.setupActivity(ThuLibClient.class);
		View window = screen.getWindow().getDecorView();
		// The bitmap takes its size from the decor view after setup, with full colour and alpha.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory and made absolute for the printed line.
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Opened " + screen.getTitle() + "; its picture: " + file);
	}
}
