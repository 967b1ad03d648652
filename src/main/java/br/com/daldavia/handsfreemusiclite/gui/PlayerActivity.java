/*
 * Shows a music player screen that mirrors and drives a bound playback service. While in the
 * foreground, the activity binds to MediaPlayerService and listens for its broadcasts. The
 * connection callback fills in the title, album art, playlist position, seek bar and toggle
 * buttons, and a background task polls the playback position once a second. Button taps and
 * seek-bar drags go back to the service as started-service intents whose action names the command,
 * and the options menu starts or stops HandsFreeService. On pause the activity unbinds, stops
 * polling and stores the current song in its preferences, so the next connection can show it when
 * the service has nothing playing.
 */
package br.com.daldavia.handsfreemusiclite.gui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.daldavia.handsfreemusiclite.R;
import br.com.daldavia.handsfreemusiclite.aux.MusicEntity;
import br.com.daldavia.handsfreemusiclite.imgproc.BitmapWorkerTask;
import br.com.daldavia.handsfreemusiclite.service.HandsFreeService;
import br.com.daldavia.handsfreemusiclite.service.MediaPlayerService;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PlayerActivity extends SherlockFragmentActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

	static{
	
		// Loads the native pocketsphinx_jni library when the class is first initialized, before
		// any instance runs; System.loadLibrary throws UnsatisfiedLinkError if the library cannot
		// be found.
		System.loadLibrary("pocketsphinx_jni");
	}
	
	/**
	 * The song shown on screen. It is null until the service first connects, is replaced on each
	 * connection and each song-change broadcast, and is written to preferences in onPause.
	 */
	private MusicEntity					music;
	/**
	 * Local mirrors of the service state, used to pick button icons and toggle directions.
	 * seekBarChangedByUser is true only between the start and end of a touch on the seek bar, and
	 * it blocks the poller from moving the thumb.
	 */
	private boolean						isPlaying							= false,
			voiceCommandsEnabled = false,
			randomOn							= false,
			repeatOn							= false,
			seekBarChangedByUser	= false;
	
	/**
	 * Formats a millisecond count as minutes and seconds, e.g. 125000 ms gives "02:05". Minutes
	 * wrap at 60, so 3725000 ms (62:05) also shows "02:05". It works in UTC (set in onCreate), so
	 * a zone offset such as +05:30 does not shift the minutes.
	 */
	private final SimpleDateFormat	formatter							= new SimpleDateFormat(
																														"mm:ss");
	
	/**
	 * Created when a drag starts, updated with the latest position while the thumb moves, and sent
	 * to the service on release; null outside a drag.
	 */
	private Intent								seekBarIntent					= null;
	private SeekBar								seekBar								= null;
	
	private TextView							currentSongPosition		= null,
			songDuration					= null,
			playListInfo					= null;
	
	private ImageView							playPauseButton				= null,
			random								= null,
			artImg 								= null,
			repeatButton					= null;
	
	/**
	 * Non-null only between onServiceConnected and either onPause or onServiceDisconnected, so
	 * code outside the connection callback checks it before use.
	 */
	private MediaPlayerService		serviceInstance				= null;
	
	/**
	 * Also the loop condition of SeekBarUpdater, so setting it to false ends polling after the
	 * current one-second sleep.
	 */
	private boolean								isBound								= false;
	
	private SeekBarUpdater				seekBarUpdater;
	
	private ActionBar 						actionBar;
	
	private Resources							resources							= null;
	
	/**
	 * Album-art size in pixels, used for both the width and the height of the decoded bitmap.
	 */
	private int										artSize;
	
	/**
	 * Callbacks for the binding made in onResume. On connect they choose which song to show, start
	 * polling and sync every widget with the service; on an unexpected disconnect they stop
	 * polling.
	 */
	private ServiceConnection			serviceConnection			= new ServiceConnection() {
																										
																										@Override
																											public void onServiceConnected(
																													ComponentName name,
																													IBinder service) {
																											
																												// The cast throws ClassCastException unless the
																												// IBinder returned for this binding is the service's
																												// ServiceBinder.
																												serviceInstance = ((MediaPlayerService.ServiceBinder) service).getService();
																												isBound = true;
																												// A new task is built for each connection because an
																												// AsyncTask instance can be executed only once.
																												seekBarUpdater = new SeekBarUpdater();
																										    seekBarUpdater.execute(serviceInstance);
																										    if (serviceInstance != null) {
	                                                        if (serviceInstance.getNowPlayingMusic() != null) {
                                                              // The service reported a song, so a copy of it is
                                                              // shown; if that copy is an empty entity, there is
                                                              // nothing to play and the user is sent back to the
                                                              // song list.
                                                              music = new MusicEntity(
                                                              serviceInstance.getNowPlayingMusic());
                                                          if (music.isNull()) {
                                                            // FLAG_ACTIVITY_SINGLE_TOP reuses a
                                                            // PlayerTabsActivity already at the top instead of
                                                            // stacking a second one, and finish removes this
                                                            // screen from the back stack.
                                                            Intent intent = new Intent(PlayerActivity.this, PlayerTabsActivity.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            startActivity(intent);
																	
                                                            finish();
                                                          }
                                                        } else {
                                                          // With no song from the service, the last song saved
                                                          // in onPause is rebuilt from preferences; -1 and ""
                                                          // are the defaults when nothing has been saved yet.
                                                          SharedPreferences sharedPrefs = PlayerActivity.this.getPreferences(Context.MODE_PRIVATE);
          
                                                          music = new MusicEntity(sharedPrefs.getInt("ID", -1), sharedPrefs.getInt("albumId", -1), sharedPrefs.getInt("artistId", -1), sharedPrefs.getString("title", ""), sharedPrefs.getString("album", ""), sharedPrefs.getString("artist", ""), sharedPrefs.getInt("duration", -1));
                                                        }
																										    } else {
                                             SharedPreferences sharedPrefs = PlayerActivity.this.getPreferences(Context.MODE_PRIVATE);
        
                                              music = new MusicEntity(sharedPrefs.getInt("ID", -1), sharedPrefs.getInt("albumId", -1), sharedPrefs.getInt("artistId", -1), sharedPrefs.getString("title", ""), sharedPrefs.getString("album", ""), sharedPrefs.getString("artist", ""), sharedPrefs.getInt("duration", -1));
                                                    }
																										
																												// For an empty entity, the title falls back to the
																												// "nothing" string resource and the subtitle is
																												// blank.
																												actionBar.setTitle(music.isNull()?resources
                                                          .getString(R.string.nothing):music.getTitle());
                                                      actionBar.setSubtitle(music.isNull()?"":music.getArtist());
                                                      BitmapWorkerTask.loadBitmapWithoutCache(music.getAlbumId(), artImg, PlayerActivity.this, artSize, artSize);
	                                                    

																										    // The duration in milliseconds becomes the seek-bar
																										    // maximum, so progress and maximum share one unit;
																										    // for example, a maximum of 125000 and a position of
																										    // 62000 show "01:02" against "02:05".
																										    int duration = music.getDuration();
                                                    int position = 0;
                                                    if (serviceInstance != null) {
                                                        position = serviceInstance.getPlayerCurrentPosition();
                                                    }
																										
																										    playListInfo.setText(serviceInstance.getActualPlaylistPosition() + "/" + serviceInstance.getPlaylistSize());
                                                    seekBar.setMax(duration);
                                                    seekBar.setProgress(position);
                                                    currentSongPosition.setText(formatter.format(new Date(position)));
                                                    songDuration.setText(formatter.format(new Date(duration)));

																										    // Each toggle flag is taken from the service, or is
																										    // false when no service is connected, and its icon
																										    // is set to match.
																										    isPlaying = serviceInstance != null && serviceInstance.isPlaying();
																										    if (isPlaying) {
                                                        playPauseButton.setImageDrawable(resources.getDrawable(R.drawable.btnpause));
                                                    } else {
                                                        playPauseButton.setImageDrawable(resources.getDrawable(R.drawable.btnplay));
                                                    }
                                                    
                                                    randomOn = serviceInstance != null && serviceInstance.isRandomEnabled();
                                                    if (randomOn) {
                                                        random.setImageDrawable(resources.getDrawable(R.drawable.btnrandomon));
                                                    } else {
                                                        random.setImageDrawable(resources.getDrawable(R.drawable.btnrandomoff));
                                                    }

                                            // Repeat follows the same pattern as play and random:
                                            // the service state, or off without a service.
                                            repeatOn = serviceInstance != null && serviceInstance.isRepeatEnabled();
                                            if (repeatOn){
                                                repeatButton.setImageDrawable(resources.getDrawable(R.drawable.btnrepeaton));
                                            }
                                            else{
                                                repeatButton.setImageDrawable(resources.getDrawable(R.drawable.btnrepeatoff));
                                            }
																											}
																										
																										@Override
																											public void onServiceDisconnected(
																													ComponentName name) {
																											
																												// Android calls this when the service's process is
																												// lost, not after unbindService, so onPause does its
																												// own cleanup.
																												isBound = false;
																												serviceInstance = null;
																												// cancel(true) interrupts the poller's sleep, and
																												// the InterruptedException breaks its loop.
																												seekBarUpdater.cancel(true);
																											}
																									};
	
	/**
	 * Polls the service on a worker thread once a second and hands each position to the UI thread
	 * through publishProgress, where onProgressUpdate moves the seek bar and elapsed-time label.
	 */
	private class SeekBarUpdater extends AsyncTask<MediaPlayerService, Integer, Void> {
		        
		        @Override
		        protected Void doInBackground(MediaPlayerService... values) {
		
		            // Reads the activity's isBound field on each pass, so unbinding or an
		            // interrupt from cancel(true) ends the loop; a null service ends it at once.
		            while (isBound && values != null && values[0] != null) {
		                publishProgress(values[0].getPlayerCurrentPosition());
		                try {
		                    Thread.sleep(1000);
		                } catch (InterruptedException e) {
		                    break;
		                }
		            }
		            return null;
		        }
		
		        @Override
		        protected void onProgressUpdate(Integer... values) {
		
		            super.onProgressUpdate(values);
		            int position = 0;
		            // A missing value or -1 from the service is shown as 0, so a position of -1
		            // displays "00:00".
		            if(values != null && values[0] != null && values[0] != -1){
		                position = values[0];
		            }
		            // While the user is dragging, poll results are dropped so the thumb does not
		            // jump back under the finger.
		            if(!seekBarChangedByUser){
		                if (seekBar != null) {
		                    seekBar.setProgress(position);
		                }
		                if (currentSongPosition != null) {
		                    currentSongPosition.setText(formatter.format(new Date(position)));
		                }
		            }
		        }
		    }
	
	/**
	 * Receives the service's state broadcasts, but only while registered, between onResume and
	 * onPause. Each action updates one part of the screen, and FINISH closes the app's screens.
	 */
	private BroadcastReceiver	musicInfoReceiver	= new BroadcastReceiver() {
																								
																								@Override
																								public void onReceive(Context context, Intent intent) {
																									
																									if (intent != null) {
																										String action = intent.getAction();
																										if (action != null) {
                                                                            // A song change is handled only while the service is
                                                                            // bound, because the new song and playlist position
                                                                            // are read from it.
                                                                            if (action
                                                                                    .equals(MediaPlayerService.BROADCAST_MUSIC_CHANGE)
                                                                                    && serviceInstance != null) {
																										music = new MusicEntity(
																												serviceInstance.getNowPlayingMusic());
																										// The new song starts at zero, so both the seek bar
																										// and the elapsed-time label are reset along with
																										// the title, art and playlist counter.
																										seekBar.setMax(music.getDuration());
																										seekBar.setProgress(0);
																										actionBar.setTitle(music.getTitle());
																										actionBar.setSubtitle(music.getArtist());
																										currentSongPosition
																												.setText(formatter.format(new Date(
																														0)));
																										songDuration.setText(formatter
																												.format(new Date(music.getDuration())));
																										BitmapWorkerTask.loadBitmapWithoutCache(music.getAlbumId(), artImg, context, artSize, artSize);
																										playListInfo.setText(serviceInstance
																												.getActualPlaylistPosition()
																												+ "/"
																												+ serviceInstance
																														.getPlaylistSize());
																										// Re-syncs the voice-command flag and menu title
																										// with whether HandsFreeService is running; the menu
																										// item is null until onCreateOptionsMenu has run.
																										if(HandsFreeService.isRunning()){
																										    if(startVoiceCommandItem != null){
																	
                                                                            startVoiceCommandItem
                                                                                    .setTitle(R.string.disableVoiceCommand);
                                                                      }
                                                                    voiceCommandsEnabled = true;
                                                                  }else{
                                                                    if(startVoiceCommandItem != null){
                                                                        startVoiceCommandItem
                                                                            .setTitle(R.string.enableVoiceCommand);
                                                                    }
                                                                    voiceCommandsEnabled = false;
                                                                  }
																									}
																									else if (action
																											.equals(MediaPlayerService.STATUS_PAUSED)) {
																										// Pausing stops the poller, because the position
																										// does not change until playback resumes.
																										isPlaying = false;
																										playPauseButton
																												.setImageDrawable(resources
																														.getDrawable(R.drawable.btnplay));
																										if (seekBarUpdater != null) {
																											seekBarUpdater.cancel(true);
																										}
																									}
																									else if (action
																											.equals(MediaPlayerService.STATUS_PLAYING)) {
																										isPlaying = true;
																										playPauseButton
																												.setImageDrawable(resources
																														.getDrawable(R.drawable.btnpause));
																										// A new poller starts only if the previous one has
																										// finished or been cancelled, so two tasks never
																										// poll at once.
																										if (seekBarUpdater != null) {
																											if (seekBarUpdater
																													.getStatus()
																													.equals(AsyncTask.Status.FINISHED) || seekBarUpdater.isCancelled()) {
																												seekBarUpdater = new SeekBarUpdater();
																												seekBarUpdater
																														.execute(serviceInstance);
																											}
																										}
																										else {
																											seekBarUpdater = new SeekBarUpdater();
																											seekBarUpdater
																													.execute(serviceInstance);
																										}
																									}
																									else if (action
																											.equals(MediaPlayerService.RANDOM_ON)) {
																										randomOn = true;
																										random.setImageDrawable(resources
																												.getDrawable(R.drawable.btnrandomon));
																									}
																									else if (action
																											.equals(MediaPlayerService.RANDOM_OFF)) {
																										randomOn = false;
																										random.setImageDrawable(resources
																												.getDrawable(R.drawable.btnrandomoff));
																									}
																									else if (action
																											.equals(MediaPlayerService.FINISH)) {
                                      // FINISH stops the voice service, opens the home screen and
                                      // closes this activity.
                                      Intent stopServiceIntent = new Intent(PlayerActivity.this,
                                          HandsFreeService.class);
                                      stopService(stopServiceIntent);

                                      Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                      // ACTION_MAIN with CATEGORY_HOME launches the device's home
                                      // screen.
                                      homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                      homeIntent.addCategory(Intent.CATEGORY_HOME);
                                      PlayerActivity.this.startActivity(homeIntent);

                                      finish();
                                  } else if (action.equals(MediaPlayerService.REPEAT_ON)) {
                                      repeatOn = true;
                                      repeatButton.setImageDrawable(resources.getDrawable(R.drawable.btnrepeaton));
                                  } else if (action.equals(MediaPlayerService.REPEAT_OFF)) {
                                      repeatOn = false;
                                      repeatButton.setImageDrawable(resources.getDrawable(R.drawable.btnrepeatoff));
																											}
																									}
																								}
																							}
																						};
	
	@Override
	protected void onResume(){

	
		super.onResume();
		// Explicit intent for MediaPlayerService; BIND_AUTO_CREATE creates the service if it is
		// not running.
		Intent intent = new Intent(this, MediaPlayerService.class);
		// Binding here and unbinding in onPause keeps the connection alive only while the activity
		// is in the foreground.
		// Bound from here on, so onPause unbinds even before the connection arrives.
		isBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		
		// registers the receiver for those actions
		IntentFilter actionsFilter = new IntentFilter();
		// These are the actions the receiver branches on; an action not added to this filter never
		// reaches onReceive.
		actionsFilter.addAction(MediaPlayerService.BROADCAST_MUSIC_CHANGE);
		actionsFilter.addAction(MediaPlayerService.STATUS_PAUSED);
		actionsFilter.addAction(MediaPlayerService.STATUS_PLAYING);
		actionsFilter.addAction(MediaPlayerService.RANDOM_ON);
		actionsFilter.addAction(MediaPlayerService.RANDOM_OFF);
		actionsFilter.addAction(MediaPlayerService.REPEAT_ON);
    actionsFilter.addAction(MediaPlayerService.REPEAT_OFF);
		actionsFilter.addAction(MediaPlayerService.FINISH);

		registerReceiver(musicInfoReceiver, actionsFilter);
		// Turns the flag and menu title on when the voice service is already running; when it is
		// not running, the flag keeps its current value.
		if(HandsFreeService.isRunning()){
                    if(startVoiceCommandItem != null){

                        startVoiceCommandItem
                            .setTitle(R.string.disableVoiceCommand);
                    }
                    voiceCommandsEnabled = true;
                  }
	}
	
	/**
	 * Adds nothing beyond the superclass; all teardown happens in onPause.
	 */
	@Override
	protected void onStop(){

	
		super.onStop();
	}
	
	@Override
	protected void onPause(){
	
		super.onPause();
		// Pairs with registerReceiver in onResume, so broadcasts are not handled while the
		// activity is in the background.
		unregisterReceiver(musicInfoReceiver);
		// Unbinding, clearing the service and cancelling the poller are done here because
		// onServiceDisconnected is not called for a normal unbind.
		if (isBound) {
			unbindService(serviceConnection);
			isBound = false;
			serviceInstance = null;
			if (seekBarUpdater != null)
				seekBarUpdater.cancel(true);
		}
		//Save to shared preferences
		SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Writes the same keys that onServiceConnected reads back; commit writes synchronously
		// before onPause returns.
		if(music != null && editor != null){
		editor.putInt("ID", music.getID());
		editor.putInt("albumId", music.getAlbumId());
		editor.putInt("artistId", music.getArtistId());
		editor.putString("title", music.getTitle());
		editor.putString("album", music.getAlbum());
		editor.putString("artist", music.getArtist());
		editor.putInt("duration", music.getDuration());
		editor.commit();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicplayer);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		resources = getResources();
		// getDimension returns the size in pixels as a float, and the cast truncates it to an int.
		artSize = (int)resources.getDimension(R.dimen.playerActivityArtSize);
		artImg = (ImageView) findViewById(R.id.artImg);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		playPauseButton = (ImageView) findViewById(R.id.playPauseButton);
    currentSongPosition = (TextView) findViewById(R.id.currentSongPosition);
    songDuration = (TextView) findViewById(R.id.songLength);
		random = (ImageView) findViewById(R.id.randomButton);
		repeatButton = (ImageView) findViewById(R.id.repeatButton);
    ImageView previousButton = (ImageView) findViewById(R.id.previousButton);
    ImageView nextButton = (ImageView) findViewById(R.id.nextButton);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		playListInfo = (TextView) findViewById(R.id.playListTextView);
		// The seek bar and all five buttons report to this activity's listener methods, which turn
		// them into service commands.
		seekBar.setOnSeekBarChangeListener(this);
		random.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		
		seekBar.setProgress(0);
	}
	
	/**
	 * Null until onCreateOptionsMenu runs; onResume and the song-change broadcast check it before
	 * setting its title.
	 */
	private MenuItem startVoiceCommandItem = null;
	
	@Override
	public boolean	onCreateOptionsMenu(Menu menu) {

	
		getSupportMenuInflater().inflate(R.menu.player_activity_menu, menu);
		// Sets the item title from the voiceCommandsEnabled value current when the menu is built.
		startVoiceCommandItem = menu.findItem(R.id.voiceControlOption);
		if(voiceCommandsEnabled){
		    startVoiceCommandItem.setTitle(R.string.disableVoiceCommand);
		}else{
		    startVoiceCommandItem.setTitle(R.string.enableVoiceCommand);
		}
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// Stays true for this activity's own menu items; unknown ids defer to the superclass
		// result.
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.settings:
			    Intent intent = new Intent(this, SettingsActivity.class);
                                    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
                                    // SettingsActivity forward instead of creating another.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
				break;
			case R.id.about:
				LayoutInflater inflater = getLayoutInflater();
				View aboutDialogLayout = inflater.inflate(R.layout.aboutdialog, null);
				TextView linksTextView = (TextView)aboutDialogLayout.findViewById(R.id.links);

			    // LinkMovementMethod lets the user follow links in the about text.
			    linksTextView.setMovementMethod(LinkMovementMethod.getInstance());

				
				AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this)
																															.setTitle(R.string.about)
																															.setView(aboutDialogLayout);
				aboutDialogBuilder.create().show();
				break;
			case R.id.voiceControlOption:
			
			
			    // Stops the service if voice commands are on and starts it otherwise, then flips
			    // the flag so the next tap does the reverse.
			    Intent sphinxIntent = new Intent(this, HandsFreeService.class);
				//deactivate
				if(this.voiceCommandsEnabled){
					stopService(sphinxIntent);
					item.setTitle(R.string.enableVoiceCommand);
				}
				//start voice command
				else{
					startService(sphinxIntent);
					item.setTitle(R.string.disableVoiceCommand);
				}
				voiceCommandsEnabled = ! voiceCommandsEnabled;
				break;
			case R.id.musicList: {
			    // Reuses the intent variable declared in the settings case, because all cases of a
			    // switch share one scope.
			    intent = new Intent(this,
						PlayerTabsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				break;
			}
			case R.id.exit: {
			    // Exit stops both services before sending the user to the home screen and closing
			    // this activity.
			    intent = new Intent(this, MediaPlayerService.class);
					stopService(new Intent(this, HandsFreeService.class));
					stopService(intent);
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startMain.addCategory(Intent.CATEGORY_HOME);
		            startActivity(startMain);
					finish();
					break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Expects isPlaying to have been toggled already, and returns the command that matches the new
	 * state. For example, tapping while paused flips isPlaying from false to true, shows the pause
	 * icon and returns PLAY.
	 */
	private String updatePlayButtonDrawableAndGetAction() {
	
		String action;
		if (isPlaying) {
			playPauseButton.setImageDrawable(resources.getDrawable(R.drawable.btnpause));
			action = MediaPlayerService.PLAY;
		}
		else {
			playPauseButton.setImageDrawable(resources.getDrawable(R.drawable.btnplay));
			action = MediaPlayerService.PAUSE;
		}
		return action;
	}
	
	@Override
	public void onClick(final View view) {
	
		
		
		// At most one service intent is built per tap. Toggle icons change at once, before the
		// service replies; the service's later broadcasts set them again.
		if (view != null) {
			Intent musicPlayerIntent = null;
			switch (view.getId()) {
				case R.id.repeatButton:
					repeatOn = !repeatOn;
					if(repeatOn){
                            repeatButton.setImageDrawable(resources.getDrawable(R.drawable.btnrepeaton));
                        }
                        else{
                            repeatButton.setImageDrawable(resources.getDrawable(R.drawable.btnrepeatoff));
                        }
					musicPlayerIntent = new Intent(this, MediaPlayerService.class);
                    if(!repeatOn){
                        musicPlayerIntent.setAction(MediaPlayerService.REPEAT_OFF);
                    }
                    else{
                        musicPlayerIntent.setAction(MediaPlayerService.REPEAT_ON);
                    }
					break;
				case R.id.randomButton:
					randomOn = !randomOn;
					if (randomOn) {
						random.setImageDrawable(resources.getDrawable(R.drawable.btnrandomon));
					}
					else {
						random.setImageDrawable(resources.getDrawable(R.drawable.btnrandomoff));
					}
					musicPlayerIntent = new Intent(this, MediaPlayerService.class);
					if (!randomOn) {
						musicPlayerIntent.setAction(MediaPlayerService.RANDOM_OFF);
					}
					else {
						musicPlayerIntent.setAction(MediaPlayerService.RANDOM_ON);
					}
					break;
				case R.id.playPauseButton:
					// Play/pause, previous and next are ignored while the shown song is an empty
					// entity.
					if (!music.isNull()) {
						musicPlayerIntent = new Intent(this, MediaPlayerService.class);
                                            	isPlaying = !isPlaying;
	                                            musicPlayerIntent
	                                                                                .setAction(updatePlayButtonDrawableAndGetAction());
                                            }
					break;
				case R.id.previousButton:
					if (!music.isNull()) {
						musicPlayerIntent = new Intent(this, MediaPlayerService.class);
						musicPlayerIntent.setAction(MediaPlayerService.PREVIOUS);
					}
					break;
				case R.id.nextButton:
					if (!music.isNull()) {
						musicPlayerIntent = new Intent(this, MediaPlayerService.class);
						musicPlayerIntent.setAction(MediaPlayerService.NEXT);
					}
					break;
			}
			// Nothing is sent when no case built an intent, for example for an unrecognised view
			// id or an empty song.
			if (musicPlayerIntent != null) {
				startService(musicPlayerIntent);
			}
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	
		// Acts only during a drag. The extra is overwritten on each move, so only the last
		// position is sent on release, and the label tracks the thumb; for example, progress 90000
		// shows "01:30".
		if (seekBarChangedByUser && seekBarIntent != null) {
			seekBarIntent.setAction(MediaPlayerService.SEEK_TO);
			seekBarIntent.putExtra(MediaPlayerService.SEEK_TO, progress);
			if (currentSongPosition == null) {
				currentSongPosition = (TextView) findViewById(R.id.currentSongPosition);
			}
			currentSongPosition.setText(formatter.format(new Date(progress)));
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
		// The flag is set first so the poller stops moving the thumb while the user holds it.
		seekBarChangedByUser = true;
		seekBarIntent = new Intent(this, MediaPlayerService.class);
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	
		// Clears the flag so polling updates resume, then sends the intent. If the thumb never
		// moved, it carries no SEEK_TO action or extra.
		seekBarChangedByUser = false;
		startService(seekBarIntent);
		seekBarIntent = null;
	}
}
