/*
 * A playlist screen that shows tracks built from resource arrays, with play controls, a seek bar,
 * shuffle and repeat indicators, a per-track context menu and a track-info dialog. Playback goes
 * to AudioService and downloads go to AudioCacheService. Both are bound in onStart and released in
 * onStop, and three broadcast receivers are registered over the same span. When the track arrays
 * are expandable, the list is loaded or expanded by the Audio63055_PlaylistManager service;
 * PlaylistManagerReceiver then swaps the activity's playlist and hands it to the player through
 * syncPlaylist. Shuffle and repeat choices live in the AUDIO_SETTINGS preferences, the list scroll
 * position in the activity preferences, and dialog and title state in the instance Bundle.
 */
package fr.lornelio.ahkamttajwid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * The nested receivers below keep a reference to this activity and reach its package-private
 * fields and methods directly. Any field they touch (audioService, playlist, seekBar, statusText,
 * timeBlinker, currentTimeView) must stay visible within the package and be null-checked there.
 */
public class Audio63055 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Keys for saved state. Most go into the instance Bundle. PLAYER_STATE and CURRENT_TRACK are
	 * written by savePlaylistState to the activity preferences. PLAYLIST_MODE and REPEAT_MODE are
	 * written to the AUDIO_SETTINGS preferences, and getPlayOrder and getRepeatMode read them
	 * back.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String NOW_PLAYING_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String LIST_STATE = "listState";
	
	/** Shared preferences holding the shuffle and repeat modes */
	private static final String AUDIO_SETTINGS = "fr.lornelio.ahkamttajwid.AudioActivity";
	
	/** Extracts album name, artist and year from audio item and returns formatted string */
	private String formatListeningTo(AudioItem item) {
		// The result always passes through the listening_to format string. With a null item, the
		// empty string is substituted into it.
		String listeningTo = "";
		
		if (item != null) {
			listeningTo = item.getTitle();
			// With no title, the URI stands in for it, and the artist, album, year and remote
			// suffix are all skipped. With neither title nor URI, "" is used.
			if ((listeningTo == null) || (listeningTo.length() <= 0)) {
				String uri = item.getUri();
				listeningTo = ((uri != null) && (uri.length() > 0)) ?
						item.getUri() :
						"";
			}
			else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Builds a parenthesised list of the parts that are present, separated by ", ".
				// For example, title "T", artist "A", no album and year "Y" give "T (A, Y)"; album
				// "B" alone gives "T (B)".
				if (hasArtist ||
					hasAlbum ||
					hasYear) {
					listeningTo += " (";
					if (hasArtist) {
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					}
					else if (hasAlbum) {
						listeningTo += album;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					}
					else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				}
				if (item.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}
	
	/**
	 * True when the track arrays describe an expandable playlist. It decides whether onStop saves
	 * the list and onRestart reloads or re-expands it. It survives rotation through the Bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * Inflated once in onCreateDialog for TRACK_INFO_PI. It is filled on each onPrepareDialog, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Set when showRefreshProgress runs before the options menu has produced refreshItem.
	 * onCreateOptionsMenu then starts the spinner once the item exists.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Whether the options menu keeps the refresh action. When false, onCreateOptionsMenu removes
	 * the item and refreshItem stays null.
	 */
	private boolean needRefreshAction;
	
	/** Context menu group to get info about a track */
	private static final int AUDIO_LIST_CONTEXT_MENU_TRACK_INFO_ITEM = 6;
	
	/**
	 * Name of the saved playlist file, passed to the playlist manager for load, expand-and-save
	 * and save requests.
	 */
	private static final String AUDIO_LIST_DEFAULT_FILENAME = "Audio63055_playlist.json";
	
	/**
	 * Folder given to PlaylistExpander for every playlist this activity builds. onPrepareDialog
	 * prefixes it to asset names when opening track files.
	 */
	private static final String AUDIO_LIST_FOLDER_NAME = "Audio63055/playlist_469316_511117_63055";
	
	/** Maximum age of the saved playlist */
	private static final long AUDIO_SURAH_EXPIRATION_MILLISECS = 86400000L;
	
	// Save across orientation changes
	boolean showingTrackInfo;
	// Save across orientation changes
	String trackInfoTitle;
	// Save across orientation changes
	String trackInfoAlbum;
	// Save across orientation changes
	String trackInfoArtist;
	// Save across orientation changes
	String trackInfoYear;
	// Save across orientation changes
	String trackInfoShoutcast;
	// Save across orientation changes
	String trackInfoDescription;
	// Keeps track of track info position across orientation changes
	int trackInfoScrollY;
	// Save across orientation changes
	AudioItem trackInfoItem;
	
	/**
	 * Captured in onSaveInstanceState, read back in onRestoreInstanceState, and applied once to
	 * the list in onResume, which then clears it.
	 */
	private Parcelable listState;
	
	/**
	 * The last text passed to setTrackTitle, even when the title view is missing. It is saved
	 * across rotation and compared with the no_track string by AudioServiceReceiver.
	 */
	String statusText;
	
	/**
	 * refreshList acts on this only while it is set, then clears it. onCreate resets it to false.
	 */
	boolean needsPlaybackSync;

	/**
	 * The metadata task started while preparing the PROGRESS_PI dialog. onDestroy cancels it.
	 */
	MetadataProvider metadataTask;
	
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int ABOUT_PI = 0;
	static final int TRACK_INFO_PI = 2;
	static final int PROGRESS_PI = 3;

	/**
	 * Looked up again on every refreshSeekBar and cleared in onStop. AudioServiceReceiver may look
	 * it up itself on a Stopped state.
	 */
	SeekBar seekBar;
	
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Added to list row positions to get playlist indexes, and subtracted again when scrolling to
	 * the current track. With an offset of 2, row 0 is track 2.
	 */
	private int listOffset;
		
	/**
	 * The player service. It is null before the connection supplies it and after onDestroy, so
	 * most callers check for null first. canSeek requires it to be set.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * When this is null, the context-menu download and delete actions fall back to starting
	 * AudioCacheService with an intent. Cancel has no such fallback.
	 */
	AudioCacheService audioCacheService;
	
	static boolean defaultFlag = true;

	/**
	 * Cancelled with interruption in onStop.
	 */
	CacheRefreshTask cacheRefreshTask;
	
	/**
	 * A value of -1 means the theme is not resolved yet. onCreate resolves it, and share texts and
	 * action bar theming reuse it.
	 */
	int themeId = -1;
	
	/**
	 * A single Toast is reused, so a new message replaces the text of the one showing instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * bindRequested is set as soon as bindService is called, before the connection arrives. onStop
	 * unbinds when either flag is set and then clears both.
	 */
	boolean bound = false;
	/** Set when the cache service connects, cleared on disconnect or unbind */
	boolean cacheBound;
	private boolean bindRequested = false;
	boolean playerReady;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * These flags gate both the context-menu entries offered and the actions taken when they are
	 * picked.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	boolean hasPendingState = false;
	
	/**
	 * One connection object per activity instance. unbindService must receive the same object that
	 * bindService got.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * The playlist shown in the list. PlaylistManagerReceiver replaces it when a load or expansion
	 * finishes, and it may differ from the one the service is playing.
	 */
	Playlist playlist;
	
	AudioCacheApi cacheApi;
	
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	
	/** Blinks the current time display while playback is paused */
	TimeBlinker timeBlinker = new TimeBlinker(new BlinkRunnable(this));
	
	/** Whether the next blink shows the current time display */
	boolean blinkVisible;
	
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity. onPrepareDialog uses it to report metadata failures after preparation returns.
	 */
	private final Handler handler = new Handler();
	
	/** Updates progress bar and time display */
	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * Creates the adapter on first use and otherwise points the existing adapter at the current
	 * playlist. It then restores the scroll position and, if a sync is pending, may start
	 * playback. It requires the list adapter to be a PlaylistAdapter.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter;
			if (getListAdapter() == null) {
				listAdapter = new PlaylistAdapter(
						Audio63055.this,
						playlist,
						R.layout.audio_list_row_audio63055);
				setListAdapter(listAdapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Get current position from shared preferences and restore position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Restores the values written by savePlaylistState. With nothing saved yet, both
			// default to 0, which is the top of the list.
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// If setting was saved for later sync, check current track and repeat state
			if (needsPlaybackSync && (playlist != null) && (audioService != null)) {
				// Because && binds tighter than ||, track 0 starts when the service asks for
				// auto-play, or when it is active on a different playlist.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.shouldAutoPlay() || audioService.isActive() && !sameList) {
					playTrack(0);
				}
				needsPlaybackSync = false;
			}			
		}
	}
	
	/**
	 * Any order other than SHUFFLE, including one added later, shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlayOrder order) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (order) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/** Updates the current playlist using new PlayOrder */
	private void setPlayOrder(PlayOrder order, String message) {
		// Applies the order to the activity's playlist and to the service's playlist, updates the
		// indicator, saves the choice, and then shows the message if one is given.
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServiceList = null;
		if (audioService != null) {
			audioServiceList = audioService.getPlaylist();
		}
		if (audioServiceList != null) {
			audioServiceList.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				boolean differentPlaylist = true;
				// The service list is reshuffled only when hasSameOrder says its order differs
				// from the activity playlist that was just shuffled. With no activity playlist, it
				// is always reshuffled.
				if (playlist != null) {
					differentPlaylist = !audioServiceList.hasSameOrder(playlist);
				}
				if (differentPlaylist) {
					audioServiceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);
		SharedPreferences settings = getSharedPreferences(AUDIO_SETTINGS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE, order.name());
				// commit writes synchronously, so getPlayOrder sees the new value immediately.
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Any mode other than ONE_TRACK or ALL_TRACKS shows the repeat-off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/** Updates the current playlist using new RepeatMode */
	private void setRepeatMode(RepeatMode mode, String message) {
		// The service gets the mode first, so a running track follows it even when the activity
		// has no playlist. The choice is then saved to AUDIO_SETTINGS.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences(AUDIO_SETTINGS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void showToast(String text) {
		// Null or empty text shows nothing. A blank message from callers such as the menu shuffle
		// items therefore only updates the state.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/** Toggles Play and Pause buttons by hiding one and showing
	 * the other depending on player state */
	private void updatePlayPauseButtons(boolean playing) {
		// "Playing" counts only when the service is playing this activity's own playlist. When the
		// service plays another list, the play button shows here. Exactly one of the two buttons
		// is visible whenever both exist.
		boolean isPlaying =
				playing &&
				isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
		    if (isPlaying) {
		        playButton.setVisibility(View.GONE);
		    }
		    else {
		        playButton.setVisibility(View.VISIBLE);
		    }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
		    if (isPlaying) {
		        pauseButton.setVisibility(View.VISIBLE);
		    }
		    else {
		        pauseButton.setVisibility(View.GONE);
		    }
		}
	}
	
	/** Returns whether the given file has been downloaded to the cache */
	boolean isCached(String uri) {
		// Returns false when the cache service is not bound or the URI is null or empty. Otherwise
		// it checks that the service's file path for the URI exists on disk.
		return (audioCacheService != null) &&
			(uri != null) &&
			(uri.length() > 0) &&
			new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/** Returns whether the service's current item can be sought, that is, it is not a live stream */
	boolean canSeek() {
		// Live streams cannot be sought, and neither can a service with no current item.
		// audioService must be non-null.
		AudioItem item = audioService.getCurrentItem();
		return (item != null) && !item.getType().isLiveStream();
	}
	
	/** Starts the specified track */
	private void playTrack(int trackNumber) {
		// Marks the track current, hands the playlist to the service and commits it, turns
		// auto-play off, and starts the service with the play action and TRACK_INDEX. It needs the
		// list adapter to exist already, which refreshList ensures.
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		
		AudioItem item = (AudioItem)getListAdapter().getItem(trackNumber);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.commitPlaylist();
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("fr.lornelio.ahkamttajwid.extra.TRACK_INDEX", trackNumber);
				startService(intent);
				
				// Force status text to update by invalidating previously saved values
				trackTitleView = null;

				// A first play before binding also binds with the same intent. The seek bar then
				// refreshes once the connection arrives rather than here.
				if (!bound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshSeekBar();
				}
			}
		}
	}
	
	/**
	 * Moves the service's current track and playback state onto the new playlist,
	 * then hands the new playlist to the service
	 * @param newPlaylist - the new playlist
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		// Moves the service's current position and state onto newPlaylist, then makes it the
		// service's playlist. If the service has no playlist, newPlaylist is handed over without
		// any state copy.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service list matches the activity's current playlist, its index is not
				// transferred; only the playback state is copied. When it is neither matching nor
				// the same as newPlaylist, the method returns and the service keeps its own list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the item
					// actually playing. Otherwise the playing item is searched for in newPlaylist,
					// for example found at index 5 even though the old index was 3.
					if ((currentTrack == -1) ||
						!AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							// A lookup by object comes first. If that fails, the search is by URI,
							// so a reloaded copy of the same track still matches.
							if (currentTrack == -1) {
								// Fall back to matching by name
								currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.commitPlaylist();
		}
	}
	
	/**
	 * The view is looked up once and cached. onStop does not clear it.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/** Returns name of sound type specified by int constant.
	 * @param type - the sound type.
	 * @return the String descriptor of the type.
	 * @throws IllegalArgumentException if type is not a RingtoneManager type constant.
	 */
	private String getSoundTypeName(int type) {
		// Used only to build error toasts in setAsSound. Any type other than ringtone,
		// notification or alarm throws.
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * Set the specified track as the specified sound type.
	 * @param position - position of track in list.
	 * @param soundType - the RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION, 
	 * TYPE_ALARM) to set the sound as.
	 */
	private void setAsSound(int position, int soundType) {
	    // The checks run in this order: external storage mounted, playlist present, valid index,
	    // not a live stream, and phone radio present for ringtones. Each failure shows its own
	    // toast. Only when all pass is SetRingtoneService started with the item, folder and type,
	    // and its outcome broadcasts reach SetRingtoneReceiver.
	    if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ?
                        playlist.getItem(position) :
                            null;
                if (item != null) {
                    // Disallow setting stream as ringtone
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    // Disallow setting as ringtone if no cellular connectivity
                    else if (!hasCellular() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    // Let the service set the sound
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.lornelio.ahkamttajwid.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.lornelio.ahkamttajwid.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("fr.lornelio.ahkamttajwid.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
	    }
	    else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	    }
	}
	
	/** Asks the playlist manager to load the saved playlist */
	private void loadPlaylist(long maxAgeMillis) {
		// The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver, and not-loaded triggers expandPlaylist. Callers pass
		// AUDIO_SURAH_EXPIRATION_MILLISECS, which is 86,400,000 ms or 24 hours, or 0 when
		// restoring track info.
		Intent intent = new Intent("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.action.LOAD", null, this, Audio63055_PlaylistManager.class);
		intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", AUDIO_LIST_DEFAULT_FILENAME);
		intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Caches the view on first lookup. A missing view makes the call a no-op.
	 */
	void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	final void setTrackTitle(String text) {
		// statusText is recorded before the view check, so the text survives rotation even when
		// the title view is absent.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	final void expandPlaylist() {
		// The manager reads the playlist from a static slot rather than from the intent.
		// setCurrentPlaylist must therefore run before startService. The resource ids, file name
		// and SAVE_AFTER_EXPANDING=true tell it what to expand and to save the result.
		Intent intent = new Intent("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63055_PlaylistManager.class);
		
		Playlist expandablePlaylist = new PlaylistExpander(Audio63055.this)
			.setFolder(AUDIO_LIST_FOLDER_NAME)
			.setType(PlaylistType.AUTOMATIC)
			.setPlayOrder(getPlayOrder())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getClass().getName())
			.build();
		// On success the refresh spinner starts and the result comes back as PLAYLIST_EXPANDED or
		// ERROR. On failure a toast is shown and the current list is redrawn.
		if (expandablePlaylist != null) {
			Audio63055_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
			intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63055_track_files);
			intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63055_track_titles);
				intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63055_track_descriptions);
				intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63055_track_types);
				intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", AUDIO_LIST_DEFAULT_FILENAME);
			intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(Audio63055.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		// The saved preference wins and defaults to OFF when nothing has been stored. valueOf
		// throws for a stored name that is not a RepeatMode constant. The playlist and service
		// fallbacks are reached only if getSharedPreferences returns null.
		RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(AUDIO_SETTINGS, MODE_PRIVATE);
		if (settings != null) {
			String name = settings.getString(REPEAT_MODE,
					RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	final PlayOrder getPlayOrder() {
		// Mirrors getRepeatMode. The stored name defaults to SEQUENTIAL, valueOf throws on an
		// unknown name, and the playlist and service fallbacks apply only when no preferences
		// object is returned.
		PlayOrder order = null;
		SharedPreferences settings = getSharedPreferences(AUDIO_SETTINGS, MODE_PRIVATE);
		if (settings != null) {
			String name = settings.getString(PLAYLIST_MODE,
					PlayOrder.SEQUENTIAL.name());
			order = PlayOrder.valueOf(name);
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				order = audioService.getPlayOrder();
			}
			else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/** Saves current list position and, if there is a playlist, its state and current track */
	private void savePlaylistState() {
		// Get current list view items and position
		int index = getListView().getFirstVisiblePosition();
		// Saves the first visible row and the pixel offset of its top. If row 7 is first and
		// scrolled 20 px up, this stores index 7 and top -20, and refreshList's
		// setSelectionFromTop(7, -20) puts it back. An empty list stores 0 and 0.
		View first = getListView().getChildAt(0);
		int top = (first == null) ?
			0 :
			first.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);
				// The playback state and current index are stored only when a playlist exists.
				// Otherwise only the scroll position is written.
				if (playlist != null) {
					edit.putString(PLAYER_STATE, playlist.getPlaybackState().name());
					edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and playing the same playlist the activity shows.
	 * Transport buttons and broadcasts are routed by this test.
	 */
	final boolean isPlaylistActive() {
		return
			(audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE blocks
	 * ringtone entries.
	 */
	private boolean hasCellular() {
	    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    return
	    (manager == null) ||
	    (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Picks the share text in this order: the service's now-playing text, unless it is the
	 * no_track placeholder, plus the URI of a remote item; then the activity playlist's current
	 * item through formatListeningTo; then the app name.
	 */
	private Intent createShareIntent() {
		String nowListeningTo = "";
		
		if ((audioService != null) &&
			audioService.hasMedia()) {
			String title = audioService.getNowPlayingText();
			if ((title != null) &&
				(title.length() > 0) &&
				!title.equals(getString(R.string.no_track))) {
				nowListeningTo = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isRemote()) {
				if (nowListeningTo.length() > 0) {
					nowListeningTo += " ";
				}
				nowListeningTo += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			nowListeningTo = formatListeningTo(playlist.getCurrentItem());
		}
		if (nowListeningTo.length() == 0) {
			String appName = ActivityHelper.getAppName(this, themeId);
			nowListeningTo = getString(R.string.listening_to, appName);
		}
		
		// Create share intent
		Intent comeListenIntent = new Intent(Intent.ACTION_SEND);
		comeListenIntent.setType("text/plain");
		comeListenIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
		return comeListenIntent;
	}
	
	/**
	 * Swaps the refresh action for an indeterminate progress view. Before the options menu exists
	 * there is no item, so the request is deferred through startProgressWhenReady.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears the deferred flag, so a menu created later does not restart the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/** Updates the seek bar, time displays and play buttons from the audio service */
	final void refreshSeekBar() {
		// The seek bar is disabled and the play button shown unless the service is playing this
		// playlist. When it is, the max is set to the duration, and a position or duration of -1
		// shows "0:00".
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlaylistActive()) {
				seekBar.setEnabled(false);
				updatePlayPauseButtons(false);
			}
			else {
				seekBar.setEnabled(true);
				
				if (audioService.hasMedia()) {
					seekBar.setMax(audioService.getDuration());
					// Sets the title only when the cached title view was cleared, as done by
					// playTrack, onStop or a fresh start.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}
					
					// Don't post seek bar and time updates if they won't get refreshed
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Attach listener to seek bar
				seekBar.setOnSeekBarChangeListener(
						new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The playlist goes through the manager's static slot, which must be set before the SAVE
	 * request starts. Completion is broadcast as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.action.SAVE", null, this, Audio63055_PlaylistManager.class);
		intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", AUDIO_LIST_DEFAULT_FILENAME);
		Audio63055_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Only forwards to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the current playlist to the service and starts it at the playlist's current
	 * index, or 0 with no playlist. Prev and next go to the service when this playlist is active.
	 * Otherwise they only move the playlist's own index and redraw the list, without starting
	 * playback.
	 */
	@Override
	public void onClick(View source) {
		if (source != null) {
			int id = source.getId();
			if (id == R.id.play) {
				if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.commitPlaylist();
						Intent intent = new Intent(
								audioService.getPlayAction(),
								null, this, audioService.getClass());
						intent.putExtra("fr.lornelio.ahkamttajwid.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("fr.lornelio.ahkamttajwid.extra.PLAYER_TYPE", 0);
						startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between its two orders. Repeat cycles OFF → ONE_TRACK →
				// ALL_TRACKS → OFF, with a toast for each change.
				if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
					setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Entries are added with the list row position as item id. Adding listOffset turns it back
	 * into a playlist index, and the group id selects the action. An item id of -1 goes straight
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		else {
			menuItemIndex += listOffset;
		}
		switch (item.getGroupId()) {
		// Remembers the item and shows the progress dialog. Its onPrepareDialog starts the
		// metadata task that fills the track-info dialog.
		case AUDIO_LIST_CONTEXT_MENU_TRACK_INFO_ITEM:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null) {
					audioItem.getType().isLiveStream();
					trackInfoItem = audioItem;
					showDialog(PROGRESS_PI);
				}
			}
			handled = true;
			break;
		// Set As Ringtone
		case RingtoneManager.TYPE_RINGTONE:
			// The enabled flag is checked again here, so a disabled action does nothing even if
			// picked. setAsSound performs the remaining checks.
			if (ringtoneEnabled) {
				setAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			handled = true;
			break;
			// Set As Notification
			case RingtoneManager.TYPE_NOTIFICATION:
				if (notificationEnabled) {
					setAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			// Set As Alarm
			case 3:
				if (alarmEnabled) {
					setAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			// Share
			case 4:
				// Builds a plain-text share intent for the chosen row rather than for the playing
				// track. A missing item or playlist gives a toast and no intent.
				if (shareEnabled) {
					Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if (audioItem != null) {
								String nowListeningTo = formatListeningTo(audioItem);
								if (nowListeningTo.length() == 0) {
									String appName = ActivityHelper.getAppName(this, themeId);
									nowListeningTo = getString(R.string.listening_to, appName);
								}
								// Create share intent
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
							}
							else {
								Toast.makeText(Audio63055.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio63055.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
				// Start playback
			case 14:
				playTrack(menuItemIndex);
				handled = true;
				break;
				// Start playback
			case 15:
				playTrack(menuItemIndex);
				handled = true;
				break;
				// Pause the track if it is the current one
			case 16:
				// Acts only when the chosen row is the current track of the list the service is
				// playing. Otherwise the selection is consumed silently.
				if ((audioService != null) &&
					(playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(menuItemIndex)) {
					audioService.commitPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Stop the track if it is the current one
			case 17:
				if ((audioService != null) &&
					(playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(menuItemIndex)) {
					audioService.commitPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				// Rewind the track and reset its cached progress
			case 18:
				// Resets the track's cached progress to 0. If the row is the track currently
				// playing, the service also seeks to the start. The list is redrawn only when
				// something changed.
				if ((audioService != null) &&
					(playlist != null)) {
					boolean refreshList = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(menuItemIndex)) {
						audioService.commitPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
						}
						refreshList = true;
					}
					else if (audioCacheService != null){
						audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
						refreshList = true;
					}
					if (refreshList) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
				
				// Download with playback
			case 11:
				// Only cacheable, non-live items are downloaded. A bound cache service is called
				// directly; otherwise an intent starts it, with AUTOPLAY matching the third
				// download argument.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if ((audioItem != null) &&
						audioItem.isCacheable() &&
						!audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						}
						else {
							Intent intent = new Intent("fr.lornelio.ahkamttajwid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("fr.lornelio.ahkamttajwid.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
				// Download without playback
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if ((audioItem != null) &&
						audioItem.isCacheable() &&
						!audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						}
						else {
							Intent intent = new Intent("fr.lornelio.ahkamttajwid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("fr.lornelio.ahkamttajwid.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Cancel download
			case 13:
				// Needs a bound cache service. Unlike download and delete, there is no intent
				// fallback.
				if ((playlist != null) &&
					(audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				handled = true;
				break;
			// Delete contents of cache for this file
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						}
						else {
							Intent intent = new Intent("fr.lornelio.ahkamttajwid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls, wires listeners and the action bar, restores dialog and title
		// state, then either builds the playlist directly or asks the playlist manager for it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

	    // Inflate the music controls
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
	        // With an inflated id of NO_ID, the inflated view keeps its own id, so lookups by
	        // R.id.play and the other ids still work.
	        stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(android.view.View.NO_ID);
	        View stubView = stub.inflate();
	        if (stubView == null) {
	            stub.setVisibility(View.GONE);
	        } else {
	            TextView textView = (TextView)stubView.findViewById(R.id.track_title);
	            if (textView != null) {
	                // parseColor throws IllegalArgumentException on a bad color string. The
	                // exception is ignored and the title keeps its default color.
	                try {
	                    textView.setTextColor(android.graphics.Color.parseColor("#bebebe"));
	                }
	                catch (IllegalArgumentException e) {
	                }
	            }
	        }
	    }

		// The same listener serves play, pause, prev, next, stop and both indicator boxes. onClick
		// tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false,
					actionBarHelper.lookup(this, "list"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}
						
		ListView listView = getListView();
		
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio63055_background_image);
		}
		
        // True when the track-info dialog was open or its metadata was being fetched before
        // rotation. The saved playlist is then loaded with a maximum age of 0.
        boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// Title, flags and track-info strings are restored before the playlist logic below,
			// because that logic reads playlistExpandable and needRefreshAction.
			restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(NOW_PLAYING_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
				savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		
		needsPlaybackSync = false;
		
		// If the playlist manager holds no playlist yet
		if (!Audio63055_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63055_track_types, R.array.Audio63055_track_files);
			if (playlistExpandable) {
				// Load the saved playlist, ignoring its age when restoring track info
				needRefreshAction = true;
				loadPlaylist(restoringTrackInfo ? 0 : AUDIO_SURAH_EXPIRATION_MILLISECS);
			}
			else {
				// Build the playlist directly from the track arrays
				playlist = new PlaylistExpander(Audio63055.this)
				.setFolder(AUDIO_LIST_FOLDER_NAME)
				.setTracks(this, R.array.Audio63055_track_files, R.array.Audio63055_track_titles, R.array.Audio63055_track_descriptions, R.array.Audio63055_track_types)
				.setType(PlaylistType.AUTOMATIC)
				.setPlayOrder(getPlayOrder())
				.setRepeatMode(getRepeatMode())
				.setActivityClassName(getClass().getName())
				.build();
				// Unlike the load path, the directly built playlist is shown and the indicators
				// set here, with no broadcast round trip.
				refreshList(listView);
				updateShuffleIndicator(getPlayOrder());
				updateRepeatIndicator(getRepeatMode());
			}
		}
		// Playlist manager already holds a playlist
		else {
			// When the manager is busy, its broadcast will deliver the playlist. On a fresh start
			// the expandable flag is derived here; after rotation it comes from the Bundle. The
			// chained assignment sets both fields.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio63055_track_types, R.array.Audio63055_track_files);
			}
			if (Audio63055_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate(this);
		ActivityInitializer.initialize(this);
		
		// Records the display rotation at creation in currentDisplayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			currentDisplayRotation = display.getRotation();
		}
	}
	
	/** Called when the context menu for the view is about to be shown. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The id of each entry is the row position, not the track index. onContextItemSelected
		// adds listOffset back. Nothing is offered for rows without a valid track.
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackNumber = info.position + listOffset;
		if ((playlist != null) &&
			playlist.isValidIndex(trackNumber)) {
			// Use the track title as header and offer track info if the track exists
			AudioItem item = playlist.getItem(trackNumber);
			String title = null;
			if (item != null) {
				title = item.getTitle();
				menu.setHeaderTitle(title);
				// Track info is offered only when the track's item exists. A null item gets a
				// generic header instead.
				menu.add(AUDIO_LIST_CONTEXT_MENU_TRACK_INFO_ITEM, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);				
			}
			
			// Setting a ringtone needs a phone
			if (ringtoneEnabled && hasCellular()) {
			    // The ringtone entry needs a phone radio, matching the check setAsSound performs
			    // again.
			    menu.add(RingtoneManager.TYPE_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
			    menu.add(RingtoneManager.TYPE_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
			    // Group 3 is the alarm entry and group 4 the share entry. onContextItemSelected
			    // switches on the same numbers.
			    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/** Creates the dialogs shown by this activity */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id and reused by showDialog. Its content is filled every
		// time in onPrepareDialog.
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_PI:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The OK button and cancel listeners get the activity, so dismissing can update the
			// activity's track-info state.
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
						new ClickFlagListener(this))
				.setOnCancelListener(
						new CancelFlagListener(this))
				.create();
			break;
		case ABOUT_PI:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case PROGRESS_PI:
			// The progress dialog shows while metadata is fetched. Cancelling it goes to
			// CancelTaskListener with the activity.
			ProgressDialog pDialog = new ProgressDialog(Audio63055.this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(
					new CancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// Create shareActionProvider menu item
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider's intent is computed when the menu is built, so it reflects the track
		// playing at that moment.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Create default menu items
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshItem exists only while the refresh action is kept. A spinner requested earlier is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	// Refresh action item, used to show the progress indicator while refreshing
	private MenuItem refreshItem;
	
	@Override
	protected void onDestroy() {
		// Cancels the metadata task with interruption, drops the service reference, and releases
		// the background image's drawables.
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		if (trackInfoItem != null) {
			trackInfoItem = null;
		}
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/** Starts playback of the selected list item */
	@Override
	protected void onListItemClick(ListView listView, View itemView, int position, long id) {
		// A negative index after adding the offset is ignored. The click is still passed to the
		// superclass.
		int offsetPosition = listOffset + position;
		if (offsetPosition >= 0) {
			playTrack(offsetPosition);
		}
		super.onListItemClick(listView, itemView, position, id);
	}
	
	/** Default ActionBar click listener */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Items that stay unhandled go first to ActivityHelper.handleMenuItem and then to the
	    // superclass. The method returns false only if neither takes them.
	    boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);

			}
            handled = true;
            break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
            handled = true;
            break;
		case R.id.share:
			startActivity(createShareIntent());
            handled = true;
            break;
		case R.id.shuffle_mode_on:
			setPlayOrder(PlayOrder.SHUFFLE, null);
            // After applying the order, handled stays false, so the item is also offered to
            // ActivityHelper and the superclass.
            handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlayOrder(PlayOrder.SEQUENTIAL, null);
            handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat options apply only with a playlist. Without one they fall through to the
			// shared handlers.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
                handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the current track only when the service is active on this same playlist,
			// converting the index back to a row by subtracting listOffset. Otherwise a toast
			// reports that there is no current track.
			if (playlist != null) {
				AudioService service = audioService;
				if ((service != null) && service.isActive() && playlist.isSameAs(service.getPlaylist())) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(Audio63055.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (!handled) {
			if (ActivityHelper.handleMenuItem(this, item)) {
			} else if (super.onOptionsItemSelected(item)) {
			} else {
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();

		savePlaylistState();
		retainingConfig = false;
	}

	/** Called before a dialog is shown each time that dialog is shown */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// TRACK_INFO_PI fills the already inflated view from the trackInfo fields. PROGRESS_PI
		// starts the metadata fetch for trackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_PI: {
				// Fills the view only while the info is marked as showing and the view exists.
				// Otherwise the dialog keeps its previous content.
				if (showingTrackInfo &&
					(trackInfoView != null)) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					// An empty or missing title shows the track_has_no_title string rather than a
					// blank line.
					if (textView != null) {
						if ((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Show or hide artist entry if available
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Heading, separator line and text are hidden or shown together, so an empty
					// artist leaves no orphaned heading. Album, year, Shoutcast and description
					// follow the same rule.
					if (
						(trackInfoArtist == null) ||
						(trackInfoArtist.length() == 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					
					// Show or hide album entry if available
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (
						(trackInfoAlbum == null) ||
						(trackInfoAlbum.length() == 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					
					// Show or hide year entry if available
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (
						(trackInfoYear == null) ||
						(trackInfoYear.length() == 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					
					// Show or hide Shoutcast entry if available
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (
						(trackInfoShoutcast == null) ||
						(trackInfoShoutcast.length() == 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					
					// Show or hide description entry if available
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (
						(trackInfoDescription == null) ||
						(trackInfoDescription.length() == 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// Adjust the scroll position once the text has been laid out
							ScrollView outerScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// Posting delays the scroll until after layout. Without that, a
							// restored scroll offset would apply to a view that has not been
							// measured yet.
							if (outerScrollView != null) {
								outerScrollView.post(new ScrollRunnable(this, outerScrollView));
							}
						}
					}
				}
				break;
			}
			case PROGRESS_PI: {
				// Chooses the task by item kind: a live stream goes to StreamMetadataTask on the
				// URI, an asset to MetadataLoadTask on an asset descriptor, and anything else to
				// FileMetadataTask on the URI. Each task is kept in metadataTask so onDestroy can
				// cancel it.
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						PlayerTrackInfoCallback playerCallback = new PlayerTrackInfoCallback(Audio63055.this, item);
						StreamMetadataTask streamTask = new StreamMetadataTask(playerCallback);
						metadataTask = streamTask;
						streamTask.execute(item.getUri());
					}
					else {
						MetadataResultCallback metadataCallback = new MetadataResultCallback(Audio63055.this, item);
						if (item.isAsset()) {
							MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataCallback);
							metadataTask = metadataLoadTask;
							
							try {
								String filename = item.getUri();
								// Assumes a playlist exists. With folder "f" and URI "a.mp3" the
								// asset opened is "f/a.mp3"; with a null or empty folder it is
								// "a.mp3".
								String path = playlist.getFolder();
								if ((path != null) &&
									!("".equals(path))) {
									filename = path + "/" + filename;
								}
								metadataLoadTask.execute(getAssets().openFd(filename));
								
							}
							catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								trackInfoItem = null;
								// A failed open clears the task and the item, then reports through
								// the handler so the reset runs after this preparation returns.
								if (handler != null) {
									// Report the failure on the handler queue
									handler.post(new ResetTrackInfoRunnable(this, item));
								}
							}
						}
						else {
							FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
							metadataTask = fileTask;
							fileTask.execute(item.getUri());
						}
					}
				}
				else {
					// With no item to describe, the error is posted to the handler instead of
					// shown during preparation.
					if (handler != null) {
						// Report the missing item on the handler queue
						handler.post(new ShowTrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat preferences every
		// time the menu opens. An unknown repeat mode checks "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				PlayOrder order = getPlayOrder();
				MenuItem modeItem = submenu.findItem((order == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = 0;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed. A stored EXPANDED status triggers a new
		// expansion, and SAVED reloads the file with the 24-hour age limit. Any other status does
		// nothing here.
		super.onRestart();
		
        if (playlistExpandable) {
        	LifecycleTracker.onRestart();
			ManagerStatus status = Audio63055_PlaylistManager.getStoredStatus(this);
        	if (status == ManagerStatus.EXPANDED) {
        		expandPlaylist();
        	}
        	else if (status == ManagerStatus.SAVED) {
        		loadPlaylist(AUDIO_SURAH_EXPIRATION_MILLISECS);
        	}
        }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The list state is only stored here. onResume applies it to the list view.
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume() {
		// Restores the list state once and then drops it, so later resumes do not jump back to an
		// old position.
		super.onResume();
		
		// Restore list position saved with the instance state
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The flag stays set until the next onPause.
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// trackInfoItem is saved only when present. The scroll offset is read from the dialog only
		// while it is showing; otherwise the last stored value, which starts at 0, is not written.
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);
		
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo &&
			(trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(NOW_PLAYING_TEXT, statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getStreamType(this);
		
		// bindRequested keeps a start that arrives before the first connection from binding twice.
		if (!bound &&
			!bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("fr.lornelio.ahkamttajwid.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.lornelio.ahkamttajwid.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the player service; onStop unbinds it.
		if (!cacheBound) {
			bindService(new Intent("fr.lornelio.ahkamttajwid.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if it is not already held, and onStop unregisters it
		// and nulls it, so there is one registration per start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("fr.lornelio.ahkamttajwid.broadcast.STATE_CHANGED");
			intentFilter.addAction("fr.lornelio.ahkamttajwid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.lornelio.ahkamttajwid.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.lornelio.ahkamttajwid.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.lornelio.ahkamttajwid.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("fr.lornelio.ahkamttajwid.SetRingtoneService.RINGTONE_SET");
		    intentFilter.addAction("fr.lornelio.ahkamttajwid.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio63055_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// A bind still waiting for its connection is released too.
		if (bound || bindRequested) {
			unbindService(playerConnection);
			bound = false;
			bindRequested = false;
		}
		// onStart bound the cache service, connected or not yet.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drop cached views so they are looked up again on restart
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
	}

	private int currentDisplayRotation = -1;
	
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
		}
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio63055 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 *	Broadcast receiver for AudioService
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is playing the playlist this activity shows,
		 * so another list's progress never moves this seek bar.
		 */
		final Audio63055 activity;
		
		public AudioServiceReceiver(Audio63055 activity) {
			super();
			this.activity = activity;
		}
			
		@Override
		public void onReceive(Context context, Intent intent) {
			// For STATE_CHANGED, the STATE extra must name a PlaybackState constant; valueOf
			// throws on any other value, including null. Every handled state redraws the list
			// afterwards.
			String action = intent.getAction();
		    if (activity.isPlaylistActive()) {
		    	if ("fr.lornelio.ahkamttajwid.broadcast.STATE_CHANGED".equals(action)) {
		    		String status = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.STATE");
		    		intent.getIntExtra("fr.lornelio.ahkamttajwid.extra.PLAYER_TYPE", 0);
		    		PlaybackState mediaState = PlaybackState.valueOf(status);
		    		switch (mediaState) {
		    		// Preparing shows the new title and the pause button, stops the blinking, and
		    		// resets progress to 0:00 before the duration is known.
		    		case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
		    			}
		    			activity.updatePlayPauseButtons(true);
						if ((activity.timeBlinker != null) &&
							(activity.currentTimeView != null)) {
							activity.timeBlinker.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
		    			break;
		    		case Playing:
		    			activity.refreshSeekBar();
		    			activity.updatePlayPauseButtons(true);
						if ((activity.timeBlinker != null) &&
							(activity.currentTimeView != null)) {
							activity.timeBlinker.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
		    			break;
		    		// Paused only swaps the buttons and starts blinking the current time. The seek
		    		// bar position is kept.
		    		case Paused:
		    			activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null) {
							activity.timeBlinker.startBlinking();
						}
		    			break;
		    		case Stopped:
		    			if (activity.seekBar == null) {
		    				activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		    			}
		    			if (activity.seekBar != null) {
		    				activity.seekBar.setProgress(0);
		    			}
						activity.setCurrentTime("0:00");
		    			activity.updatePlayPauseButtons(false);
						if ((activity.timeBlinker != null) &&
							(activity.currentTimeView != null)) {
							activity.timeBlinker.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping blanks the title unless it is already the no_track placeholder,
						// so that placeholder stays visible.
						if ((activity.statusText != null) &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
		    			break;
		    		default:
		    			break;
		    		}
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		    	}
		    	else if ("fr.lornelio.ahkamttajwid.broadcast.POSITION_CHANGED".equals(action)) {
		    		if (activity.seekBar != null) {
						// A missing SEEK_POSITION extra moves the bar to 0 and shows "0:00".
						int progress = intent.getIntExtra("fr.lornelio.ahkamttajwid.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(progress);
						activity.setCurrentTime(TimeFormatter.format(progress));
		    		}
		    	}
		    	else if ("fr.lornelio.ahkamttajwid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		// Empty text becomes the no_track string. Text that arrives while the service
		    		// is stopped and a real title is showing becomes "", which matches the
		    		// blanking on Stopped.
		    		String text = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.NOW_PLAYING_TEXT");
					if ((text == null) ||
						(text.length() == 0)) {
						text = activity.getString(R.string.no_track);
					}
					else if ((activity.audioService != null) &&
							(activity.audioService.getState() == PlaybackState.Stopped) &&
							(activity.statusText != null) &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
					activity.setTrackTitle(text);
		    	}
		    	else if ("fr.lornelio.ahkamttajwid.broadcast.TRACK_CHANGED".equals(action)) {
		    	}
				else if ("fr.lornelio.ahkamttajwid.broadcast.ERROR".equals(action)) {
					// The error message replaces the title. A null message leaves the title
					// unchanged.
					String error = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.ERROR_MESSAGE");
					if (error != null) {
						activity.setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 *	Broadcast receiver for the playlist manager
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies playlist manager results to the activity. Loaded and expanded lists replace
		 * activity.playlist, keep the saved shuffle and repeat modes, and go to the service
		 * through syncPlaylist.
		 */
		final Audio63055 activity;
		
		public PlaylistManagerReceiver(Audio63055 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new list if it has none or was using the old one
				boolean oldListWasActive = (activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
					 activity.audioService.getPlaylist().isSameAs(activity.playlist));
				// oldListWasActive is computed before the swap, comparing the service's list with
				// the old activity playlist. The modes are read from preferences so the loaded
				// list takes the user's current choices, not the saved ones.
				RepeatMode oldRepeatMode = activity.getRepeatMode();
				PlayOrder oldPlayOrder = activity.getPlayOrder();
				Playlist intentPlaylist = Audio63055_PlaylistManager.getCurrentPlaylist();
				if (intentPlaylist != null) {
					activity.playlist = intentPlaylist;
					activity.playlist.setRepeatMode(oldRepeatMode);
					activity.playlist.setPlayOrder(oldPlayOrder);
					activity.syncPlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlayOrder());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// The loaded list is saved again, and then handed to the service only if the
					// service had no list or was playing the old one.
					activity.savePlaylist();
					
					if (oldListWasActive) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.commitPlaylist();
					}
					
					// After the swap the seek bar is re-read, and a paused active track resumes
					// blinking its time.
					activity.refreshSeekBar();
					if ((activity.audioService != null) && activity.isPlaylistActive() &&
						(activity.audioService.getState() == PlaybackState.Paused)) {
						if (activity.timeBlinker != null) {
							activity.timeBlinker.startBlinking();
						}
					}
				}
			}
			else if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt by expansion, which
				// shows the refresh spinner.
				activity.expandPlaylist();
			}
			else if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED but without the save or seek-bar refresh, since the
				// manager already saved after expanding. The spinner stops even when the manager
				// returned no playlist.
				boolean oldListWasActive = (activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
					 activity.audioService.getPlaylist().isSameAs(activity.playlist));
				RepeatMode oldRepeatMode = activity.getRepeatMode();
				PlayOrder oldPlayOrder = activity.getPlayOrder();
				Playlist intentPlaylist = Audio63055_PlaylistManager.getCurrentPlaylist();
				if (intentPlaylist != null) {
					activity.playlist = intentPlaylist;
					activity.playlist.setRepeatMode(oldRepeatMode);
					activity.playlist.setPlayOrder(oldPlayOrder);
					activity.syncPlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlayOrder());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					if (oldListWasActive) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.commitPlaylist();
					}
				}
				activity.hideRefreshProgress();
			}
			else if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.ERROR".equals(action)) {
				// With no STATUS extra, the error changes nothing on screen.
				String status = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must name a ManagerStatus constant, or valueOf throws. Only
					// ERROR_EXPANDING stops the spinner; other errors leave it as is.
					ManagerStatus error = ManagerStatus.valueOf(status);
					switch (error) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 *	Broadcast receiver for SetRingtoneService
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives SetRingtoneService's outcome broadcasts. Both actions are matched and neither
         * changes the activity.
         */
        final Audio63055 activity;

        public SetRingtoneReceiver(Audio63055 activity) {
            super();
            this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.lornelio.ahkamttajwid.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("fr.lornelio.ahkamttajwid.SetRingtoneService.ERROR".equals(action)) {}
        }
	}
	
}
