package com.dorvarel.quransaadelghamidi;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, which only records startService and bindService: it runs the
 * app's services as Android would. Make one per test, in the test or in {@code @Before}, before the
 * app starts or binds anything:
 * <pre>{@code
 * ServiceHost host = new ServiceHost();
 * context.startService(intent);                 // or the app does: startService,
 * context.bindService(intent, connection, 0);   // startForegroundService, bindService, stopService
 * host.runUntil(() -> condition, 5000);         // serves and runs the main looper until true
 * AudioCacheService service = host.get(AudioCacheService.class);
 * host.stop(AudioCacheService.class);           // ends it as the system would
 * host.close();                                 // in {@code @After}: ends all that the test started
 * }</pre>
 * <ul>
 * <li>One instance per service class, created (onCreate) by the first start or bind.</li>
 * <li>Each start delivers onStartCommand with the next start id of that instance.</li>
 * <li>Each bind calls onBind at once and posts onServiceConnected with its binder to the main
 * looper. unbindService calls no onServiceDisconnected, as on Android.</li>
 * <li>A service is destroyed once it is neither started nor bound: a start ends with stopSelf()
 * or stopSelf(id) of its latest start id, or with stopService; onUnbind is called when its last
 * connection unbinds.</li>
 * <li>IntentService work and AsyncTask work run on their own threads.</li>
 * </ul>
 * {@link #idle()} and {@link #runUntil} run the main looper, so local broadcasts, AsyncTask results
 * and posted work are delivered; runUntil also moves the looper's clock on with real time, so
 * delayed posts run too.
 */
public class ServiceHost {
	private static class Hosted {
		final ServiceController<? extends Service> controller;
		int lastStartId;
		boolean started;
		boolean bound;

		Hosted(ServiceController<? extends Service> controller) {
			this.controller = controller;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, Hosted> services = new HashMap<>();
	/**
	 * The service each connection was bound to.
	 */
	private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
	/**
	 * Intents of binds: Robolectric lists them with the started services too, where each is skipped
	 * once.
	 */
	private final List<Intent> bindIntents = new ArrayList<>();
	/**
	 * The activities set up through {@link #setup}, for {@link #close()}.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	public ServiceHost() {
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		// Robolectric asks this map for the binder of each bindService call, right after it has
		// added the connection to the bound connections.
		ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
				"serviceConnectionDataForIntent", new HashMap<Object, Object>() {
					@Override
					public Object getOrDefault(Object key, Object fallback) {
						if (containsKey(key)) return get(key);
						Intent intent = ((Intent.FilterComparison) key).getIntent();
						// Taken before create: a service's onCreate may bind another.
						List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
						ServiceConnection connection = bound.get(bound.size() - 1);
						Hosted hosted = create(intent);
						if (hosted == null) return fallback;
						bindIntents.add(intent);
						connections.put(connection, intent.getComponent());
						shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
								intent.getComponent(), hosted.controller.get().onBind(intent));
						return remove(key);
					}
				});
	}

	/**
	 * The running instance of the class, or null.
	 */
	public <T extends Service> T get(Class<T> serviceClass) {
		Hosted hosted = services.get(serviceClass.getName());
		return hosted != null ? serviceClass.cast(hosted.controller.get()) : null;
	}

	/**
	 * Destroys the running instance of the class, as when the system ends it; its connections
	 * are not told. The next start or bind creates a new instance.
	 */
	public void stop(Class<? extends Service> serviceClass) {
		Hosted hosted = services.remove(serviceClass.getName());
		if (hosted != null) hosted.controller.destroy();
	}

	/**
	 * Takes the controller's activity to resumed, as a start by the user would, and keeps it for
	 * {@link #close()}.
	 */
	public <T extends Activity> T setup(ActivityController<T> controller) {
		activities.add(controller);
		return controller.setup().get();
	}

	/**
	 * Ends what the test started, as the system would: destroys the activities it set up, delivers
	 * their unbinds, then destroys every service still running. The app's receivers are kept by
	 * the one LocalBroadcastManager of the test run, so a service left running would hear later
	 * tests' broadcasts.
	 */
	public void close() {
		for (ActivityController<? extends Activity> controller : activities) controller.pause().stop().destroy();
		activities.clear();
		idle();
		for (Hosted hosted : services.values()) hosted.controller.destroy();
		services.clear();
	}

	/**
	 * Delivers the starts and stops asked for so far and runs the main looper until it has nothing
	 * due, again while that asks for more starts.
	 */
	public void idle() {
		do {
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) start(intent);
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				Hosted hosted = services.get(intent.getComponent().getClassName());
				if (hosted != null) hosted.started = false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			settle();
		} while (shadowApp.peekNextStartedService() != null);
	}

	/**
	 * Repeats {@link #idle()}, letting time pass, until the condition holds.
	 *
	 * @throws AssertionError when it does not hold within timeoutMs
	 */
	public void runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Condition not met within " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private Hosted create(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) return null;
		Hosted hosted = services.get(component.getClassName());
		if (hosted == null) {
			try {
				Class<? extends Service> serviceClass =
						Class.forName(component.getClassName()).asSubclass(Service.class);
				hosted = new Hosted(Robolectric.buildService(serviceClass, intent).create());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(component.getClassName(), hosted);
		}
		return hosted;
	}

	private void start(Intent intent) {
		for (Iterator<Intent> it = bindIntents.iterator(); it.hasNext(); ) {
			if (it.next() == intent) {
				it.remove();
				return;
			}
		}
		Hosted hosted = create(intent);
		if (hosted == null) return;
		hosted.started = true;
		hosted.controller.withIntent(intent).startCommand(0, ++hosted.lastStartId);
	}

	/**
	 * Ends the start of each service that stopped itself, calls onUnbind where the last connection
	 * has gone and destroys the services that are neither started nor bound.
	 */
	private void settle() {
		for (Iterator<Hosted> it = services.values().iterator(); it.hasNext(); ) {
			Hosted hosted = it.next();
			Service service = hosted.controller.get();
			ShadowService shadow = shadowOf(service);
			if (shadow.isStoppedBySelf()) {
				int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
				if (id == 0 || id == hosted.lastStartId) hosted.started = false;
				ReflectionHelpers.setField(shadow, "selfStopped", false);
				ReflectionHelpers.setField(shadow, "stopSelfId", 0);
				ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
			}
			boolean bound = false;
			for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
				bound |= new ComponentName(service, service.getClass()).equals(connections.get(connection));
			}
			if (hosted.bound && !bound) hosted.controller.unbind();
			hosted.bound = bound;
			if (!bound && !hosted.started) {
				it.remove();
				hosted.controller.destroy();
			}
		}
	}
}
