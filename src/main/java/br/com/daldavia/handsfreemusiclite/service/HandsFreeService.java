/*
 * Runs hands-free voice control as a sticky foreground service, with a RecognizerTask on its own
 * thread reporting partial and final results back to this listener. Each partial result hands its
 * last word and score to a HypothesisCheck on a separate thread, which later calls onResults with
 * the best-scoring word. Unless compatibility mode is on, PAUSE, PLAY and RESUME become actions
 * sent to MediaPlayerService. A repeating alarm broadcasts every 15 seconds so that a live
 * recognizer thread is replaced with a fresh one. Creation copies the model assets to external
 * storage, and destruction stops the threads and deletes loose files in that folder.
 */
package br.com.daldavia.handsfreemusiclite.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import br.com.daldavia.handsfreemusiclite.R;
import br.com.daldavia.handsfreemusiclite.aux.PreferencesRetriever;
import br.com.daldavia.handsfreemusiclite.gui.PlayerActivity;
import br.com.daldavia.handsfreemusiclite.sphinx.RecognitionListener;
import br.com.daldavia.handsfreemusiclite.sphinx.RecognizerTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HandsFreeService extends Service implements RecognitionListener{
	
	/**
	 * The same action string builds the alarm's PendingIntent and the receiver's filter.
	 */
	private static final String RESET_REC_THREAD = HandsFreeService.class.getName() + ".RESET_REC_THREAD";
	
	private static int NOTIFICATION_ID = 1;
	
	/**
	 * Static guard so repeated onStartCommand calls skip setup; a Thread can be started only once.
	 */
	private static boolean isRunning = false;
	
	private static final String filesPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HandsFreeMusicLite/";
	
	private RecognizerTask rec;
	
	private Thread rec_thread;
	
	private HypothesisCheck checker;
	
	private Thread checkerThread;
	
	private PendingIntent pi;
	
	private BroadcastReceiver restartRecThreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a live recognizer thread is replaced; a broadcast after it has ended does
			// nothing.
			if (rec_thread.isAlive()) {
				updateRecordingThread();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		createDirTree();
		rec = new RecognizerTask();
		rec_thread = new Thread(rec);
		// The checker reports back to this service, so its chosen word arrives in onResults.
		checker = new HypothesisCheck(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		
		Toast.makeText(getApplicationContext(),
				getResources().getText(R.string.disablingVoiceCommands), Toast.LENGTH_SHORT).show();
		
		HandsFreeService.isRunning = false;
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The alarm and receiver are removed before the recognizer stops, so no restart broadcast
		// can start a new thread during shutdown.
		am.cancel(pi);
		unregisterReceiver(restartRecThreadReceiver);
		rec.stop();
		rec.shutdown();
		checker.stop();
		
		try {
			// The recognizer thread is allowed to finish before files in the folder are deleted.
			rec_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		deleteTempFiles();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(!HandsFreeService.isRunning) {
			Notification n = new NotificationCompat.Builder(this)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.running_notification))
					.setSmallIcon(R.drawable.ic_launcher)
					.setOngoing(true)
					.setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, PlayerActivity.class), 0))
					.build();
			
			if (n != null) {
				startForeground(NOTIFICATION_ID, n);
			}
			
			Toast.makeText(getApplicationContext(),
					getResources().getText(R.string.startingVoiceCommands), Toast.LENGTH_SHORT).show();			

			rec.setRecognitionListener(this);
			// The thread starts before rec.start(), the same order updateRecordingThread uses.
			rec_thread.start();
			
			HandsFreeService.isRunning = true;
			
			rec.start();
			
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(RESET_REC_THREAD);
			pi = PendingIntent.getBroadcast(this, 0, i, 0);
			// The first alarm fires at once, then every 15000 ms; the wakeup type also fires while
			// the device sleeps.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 15000, pi);
			registerReceiver(restartRecThreadReceiver, new IntentFilter(RESET_REC_THREAD));
		}
	
		return START_STICKY;
	}
	
	public static boolean isRunning () {
		return HandsFreeService.isRunning;
	}

	@Override
	public void onPartialResults(Bundle b) {
		String hyp = b.getString("hyp");
		// The hypothesis is split on whitespace, and only its last word goes to the checker.
		String[] hypSplitted = hyp.split("\\s");
		
		// The first partial result after a report starts a new checker thread. The thread, not
		// its running flag, tells: the flag is set only once the thread runs.
		if (checkerThread == null || !checkerThread.isAlive()) {
			checkerThread = new Thread(checker);
			checkerThread.start();
		}
		
		// The absolute score is the key; the checker reports the largest, and an equal score
		// replaces the word stored earlier.
		checker.addHypothesis(Math.abs(b.getInt("hypScore")), hypSplitted[hypSplitted.length-1]);
	}

	@Override
	public void onResults(Bundle b) {
		String hyp = b.getString("hyp");
		String action = null;
		Intent intent;
		
		// Compatibility mode turns off both commands; any other word is ignored.
		boolean compatibility = PreferencesRetriever.getCompatibilityModeStatus(this);
		
		if (hyp.equals("PAUSE") && !compatibility) {
			action = MediaPlayerService.PAUSE;
		} else if ((hyp.equals("RESUME") || hyp.equals("PLAY")) && !compatibility) {
			action = MediaPlayerService.PLAY;
		}
		
		if (action != null) {
			intent = new Intent(this, MediaPlayerService.class);
			intent.setAction(action);
			startService(intent);
		}
	}

	@Override
	public void onError(int err) {	}
	
	private void updateRecordingThread () {
		// The old thread must end before its replacement starts; rec.stop() is not called here,
		// unlike in onDestroy.
		rec.shutdown();
		
		try {
			rec_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		rec = new RecognizerTask();
		rec_thread = new Thread(rec);
		
		System.gc();
		
		rec.setRecognitionListener(this);
		rec_thread.start();
		rec.start();
	}
	
	private void deleteTempFiles() {
		File mainPath = new File(filesPath);
		File[] files = mainPath.listFiles();
		
		// listFiles gives null when the folder is missing or unreadable.
		if (files == null) {
			return;
		}
		
		for (File f : files) {
			// Subdirectories, which hold the copied models, are kept.
			if (!f.isDirectory()) {
				f.delete();
			}
		}
	}
	
	private void createDirTree () {
		//Cria a árvore de diretórios para os modelos de linguagem e acústico
		File lm = new File(filesPath + "lm/en_US");
		// Copying runs only while either model directory is missing, and then only assets absent
		// on disk are copied; listing errors are ignored.
		File hmm = new File (filesPath + "hmm/en_US");
		
		//Verifica se os diretórios existem
		if (!lm.exists() || !hmm.exists()) {
			
			//Cria os diretórios
			lm.mkdirs();
			hmm.mkdirs();
	
			//Copia os arquivos binários necessários para o funcionamento do reconhecedor de fala
			try {
				String[] assetFiles = getAssets().list("hmm/en_US");
				
				
				for (String filename : assetFiles) {
					if (!new File(filesPath + "hmm/en_US/" + filename).exists()) {
						copyAsset("hmm/en_US/" + filename);
					}
				}
				
				assetFiles = getAssets().list("lm/en_US");
				
				for (String filename : assetFiles) {
					if (!new File(filesPath + "lm/en_US/" + filename).exists()) {
						copyAsset("lm/en_US/" + filename);
					}
				}
			} catch (IOException e) {}
		}
	}
	
	private void copyAsset(String fileToCopy) {
		String filename = filesPath + fileToCopy;

		// Both streams are closed on a failed copy too.
		try (InputStream istream = getAssets().open(fileToCopy);
				OutputStream ostream = new FileOutputStream(filename)) {

			byte[] buffer = new byte[1024];

			int length;

			// Only the bytes actually read are written, so a short last read adds no trailing
			// data.
			while ((length=istream.read(buffer))!=-1) {
				ostream.write(buffer,0,length);
			}

			ostream.flush();
		} catch (IOException e) {}
	}
	
	public static String getFilesPath() {
		return HandsFreeService.filesPath;
	}
}
