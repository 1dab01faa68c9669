package com.dorvarel.quransaadelghamidi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertFalse;

/**
 * Starts the app as its launcher would, outside the test run (surefire takes no class of this
 * name): with the stub media server up, each MAIN/LAUNCHER activity of the manifest is started in
 * turn, the services it starts or binds run through ServiceHost, and its screen is saved as
 * target/ACTIVITY.png. Run with
 * {@code mvn test -Dtest=LaunchScreens -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreens {
	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String feed = context.getResources().getStringArray(R.array.Podcast6035_track_files)[0];
		MediaServer server = MediaServer.start(Uri.parse(feed).getPort());
		ServiceHost host = new ServiceHost();
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(context.getPackageName());
			List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
			assertFalse(launchers.isEmpty());
			for (ResolveInfo launcher : launchers) {
				String name = launcher.activityInfo.name;
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(
						Class.forName(name).asSubclass(Activity.class), new Intent(main).setClassName(context, name));
				Activity activity = controller.setup().get();
				// The screen settles: playlists load and the services answer.
				long settled = System.currentTimeMillis() + 3000;
				host.runUntil(() -> System.currentTimeMillis() >= settled, 10000);
				View root = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream("target/" + activity.getClass().getSimpleName() + ".png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				controller.pause().stop().destroy();
				host.idle();
			}
		} finally {
			host.close();
			server.stop();
		}
	}
}
