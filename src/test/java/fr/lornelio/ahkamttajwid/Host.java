/*
 * Stands in for the system around the app under Robolectric. At construction it creates the cache
 * service and then the audio service, and registers each one's binder for its START action, so a
 * screen's bindService connects to those instances. The same two instances are also reused for
 * every intent started to their classes. idle() alternates running the loopers with delivering the
 * next started intent, building a fresh service for any other class, until no intent is pending.
 * Tests call launch() for a screen and then idle() after each user action.
 */
package fr.lornelio.ahkamttajwid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android system for the tests: it creates the app's services, connects the
 * screens' bindService calls to them, delivers the intents the app starts, and starts screens as the
 * launcher does.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	// The cache service first: AudioService binds it in its onCreate.
	final AudioCacheService cacheService = bindable(AudioCacheService.class, "fr.lornelio.ahkamttajwid.AudioCache.action.START");
	final AudioService audioService = bindable(AudioService.class, "fr.lornelio.ahkamttajwid.audio.action.START");
	/**
	 * Classes whose intents go to an existing instance in idle(); any other class is built anew.
	 */
	private final Map<Class<?>, Service> started = new HashMap<Class<?>, Service>();
	/** The IntentService that took the last intent of each class */
	final Map<Class<?>, Service> lastStarted = new HashMap<Class<?>, Service>();

	Host() {
		started.put(AudioService.class, audioService);
		started.put(AudioCacheService.class, cacheService);
		// Registers the audio service a second time under the action getPlayAction() returns, so
		// an intent with that action binds to the same instance.
		for (String action : new String[] {audioService.getPlayAction()}) {
			bind(AudioService.class, action, audioService);
		}
	}

	private <T extends Service> T bindable(Class<T> serviceClass, String action) {
		// create() runs the service's onCreate here, during field initialisation, which is why the
		// field order matters.
		T service = Robolectric.buildService(serviceClass).create().get();
		bind(serviceClass, action, service);
		return service;
	}

	private void bind(Class<? extends Service> serviceClass, String action, Service service) {
		// Robolectric answers bindService for an equal intent with this binder, which is taken
		// once from onBind(null).
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
				new ComponentName(app, serviceClass), service.onBind(null));
	}

	<T extends SherlockListActivity> T launch(Class<T> screen) {
		// The same MAIN/LAUNCHER intent the launcher sends, with the class set explicitly.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		// setup() runs create, start, postCreate, resume and visible. idle() then delivers
		// whatever the screen started or bound along the way.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Hands every intent the app started to its service, as the system would, and runs the loopers
	 * (the main one and the IntentServices' own) until nothing is left. An IntentService is made anew
	 * for each intent.
	 */
	@SuppressWarnings("unchecked")
	void idle() {
		Intent intent;
		do {
			// All loopers first, then the main one again, because work on either can post to the
			// other or start intents.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				Class<? extends Service> serviceClass;
				try {
					// Every started intent must name its component, because the target class is
					// read from it.
					serviceClass = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
				}
				catch (ClassNotFoundException e) {
					// A class that cannot be found fails the test at once.
					throw new AssertionError(e);
				}
				Service service = started.get(serviceClass);
				if (service == null) {
					// Built with the intent. lastStarted is overwritten by each new instance of
					// the class, so it always holds the latest one.
					service = Robolectric.buildService(serviceClass, intent).create().get();
					lastStarted.put(serviceClass, service);
				}
				// startId is always 1. That holds for each newly built service and for the two
				// shared ones alike.
				service.onStartCommand(intent, 0, 1);
			}
		} while (intent != null);
	}
}
