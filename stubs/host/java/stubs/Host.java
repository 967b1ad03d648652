/*
 * Stand-in for the Android device that hosts the app, for the part Robolectric leaves to whoever
 * runs it: it fills the media stand-in from a library file, runs MediaPlayerService and
 * HandsFreeService, hands them the intents that the app starts and stops them with, and answers
 * the activities' binding to the player.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import br.com.daldavia.handsfreemusiclite.service.HandsFreeService;
import br.com.daldavia.handsfreemusiclite.service.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {
	public final ServiceController<MediaPlayerService> player;
	public boolean playerDestroyed = false;
	/** Null while voice commands are off */
	public ServiceController<HandsFreeService> voice;

	private final Application application = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApplication = shadowOf(application);
	private int startId = 0;
	/**
	 * Starts delivered so far. They stay listed until the voice service stops, so that stopService
	 * tells whether it runs, as on a device.
	 */
	private int started = 0;

	/**
	 * The library file holds a track a line: title, album, artist, track number and duration in ms,
	 * tab-separated, # for comments.
	 */
	public Host(File library) throws IOException {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		for (String line : Files.readAllLines(library.toPath())) {
			String[] field = line.split("\t");
			if (line.startsWith("#") || field.length < 5)
				continue;
			ContentValues track = new ContentValues();
			track.put(MediaStore.Audio.Media.TITLE, field[0]);
			track.put(MediaStore.Audio.Media.ALBUM, field[1]);
			track.put(MediaStore.Audio.Media.ARTIST, field[2]);
			track.put(MediaStore.Audio.Media.TRACK, Integer.valueOf(field[3]));
			track.put(MediaStore.Audio.Media.DURATION, Integer.valueOf(field[4]));
			application.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track);
		}
		player = Robolectric.buildService(MediaPlayerService.class).create();
		shadowApplication.setComponentNameAndServiceForBindService(
				new ComponentName(application, MediaPlayerService.class), player.get().onBind(null));
	}

	/** Runs the main looper and delivers the service starts and stops until none is left. */
	public void run() {
		boolean delivered;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			delivered = false;
			Intent intent;
			List<Intent> starts = shadowApplication.getAllStartedServices();
			for (; started < starts.size(); started++) {
				intent = starts.get(started);
				delivered = true;
				if (isFor(intent, MediaPlayerService.class)) {
					if (!playerDestroyed)
						player.withIntent(intent).startCommand(0, ++startId);
				} else if (isFor(intent, HandsFreeService.class)) {
					if (voice == null)
						voice = Robolectric.buildService(HandsFreeService.class, intent).create();
					voice.withIntent(intent).startCommand(0, ++startId);
				}
			}
			while ((intent = shadowApplication.getNextStoppedService()) != null) {
				delivered = true;
				if (isFor(intent, MediaPlayerService.class))
					stopPlayer();
				else if (isFor(intent, HandsFreeService.class) && voice != null) {
					voice.destroy();
					voice = null;
					// Every start is delivered by now, so none is lost.
					shadowApplication.clearStartedServices();
					started = 0;
				}
			}
			if (!playerDestroyed && shadowOf(player.get()).isStoppedBySelf()) {
				delivered = true;
				stopPlayer();
			}
		} while (delivered);
	}

	private void stopPlayer() {
		if (!playerDestroyed) {
			playerDestroyed = true;
			player.destroy();
		}
	}

	private static boolean isFor(Intent intent, Class<?> service) {
		return intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(service.getName());
	}

	/** Runs the host until the app's background work makes the condition true, for 10 s at most. */
	public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			run();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(10);
		}
		return false;
	}
}
