/*
 * Shows a playlist with playback controls and keeps it in step with a bound AudioService. The
 * playlist is either built straight from resource arrays in onCreate or, when it is expandable,
 * loaded, expanded and saved by the Audio63082_PlaylistManager service, whose results come back as
 * broadcasts. onStart binds the audio and cache services and registers three receivers, and onStop
 * releases all of them, so these two callbacks must stay paired. Play order and repeat mode are
 * written to shared preferences and also pushed into both this activity's playlist and the
 * service's playlist. The context menu, options menu and dialogs send their work to the ringtone,
 * cache and audio services, to share intents, or to background metadata tasks.
 */
package fr.lornelio.ahkamttajwid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * Playlist screen with play, pause, previous, next, shuffle and repeat controls. It binds to
 * AudioService and listens for broadcasts from the audio service, the ringtone service and the
 * playlist manager. Play order and repeat mode are stored in the shared preferences file named
 * "fr.lornelio.ahkamttajwid.AudioActivity", so every reader of that file sees the same mode.
 */
public class Audio63082 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog; any other id falls through to the
     * superclass.
     */
    private static final int            DIALOG_ABOUT_ID = 0;
    static final int                    DIALOG_TRACK_INFO_ID = 2;
    static final int                    DIALOG_PROGRESS_INFO_ID = 3;
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
     * loadPlaylist receives it widened to long as the MAX_AGE_MILLISECS extra.
     */
    private static final int            MAX_MS_SINCE_LAST_PLAYLIST_UPDATE = (24 * 60 * 60 * 1000); // 1 day
    static boolean                      sInitialized = true;

    /**
     * Static, so one helper is shared by every instance of this activity; onCreate asks it for the
     * "list" entry when setting up the action bar.
     */
    private static ActionBarHelper      sHelper = new ActionBarHelper();
    
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart is what prevents a second registration.
     */
    private Audio63082_PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and cleared in onStop, so no load outlives the visible activity.
     */
    CacheRefreshTask2                   loadTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View                        trackInfoView;
    /**
     * Scroll offset of the track info text; it is saved only while the dialog is showing and is
     * restored in onCreate with a default of 0.
     */
    int                                 trackInfoScrollY;
    /**
     * These fields carry the last metadata result through instance state; a null or empty value
     * hides that row in the track info dialog.
     */
    String                              trackInfoTitle;
    String                              trackInfoAlbum;
    String                              trackInfoArtist;
    String                              trackInfoYear;
    String                              trackInfoShoutcast;
    String                              trackInfoDescription;
    /**
     * Item whose metadata lookup is running. Being saved as "GettingTrackInfo" marks track info as
     * active after a restart, which makes onCreate load the playlist with a max age of 0.
     */
    AudioItem                           pendingItem;
    /**
     * Running metadata task; onDestroy cancels it so no result arrives after the activity is gone.
     */
    MetadataProvider                    pendingTask;
    /**
     * When true, onStop saves the playlist and onRestart reloads or re-expands it through the
     * playlist manager.
     */
    private boolean                     playlistExpandable;
    /**
     * Reset in onCreate; while true, the next updateListAdapter with a bound service may start
     * playback at index 0 and then clears it, so the sync happens once.
     */
    boolean                             needsPlaybackSync;
    /**
     * Feature switches, all true here: they decide which context menu entries are added and
     * whether the share action stays in the options menu.
     */
    private boolean                     ringtoneEnabled = true;
    private boolean                     notificationEnabled = true;
    private boolean                     alarmEnabled = true;
    private boolean                     shareEnabled = true;
    private boolean                     shareMenuEnabled = true;
    /**
     * -1 until onCreate reads the display rotation; it stays -1 when there is no default display.
     */
    private int                         lastRotation = -1;
    /**
     * Set by onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean                     configChanging;
    /**
     * The same connection objects must be passed to bindService and later to unbindService, so
     * they are created once per activity.
     */
    private ServiceConnection           audioConnection = new RemotePlayerServiceConnection(this);
    private ServiceConnection           cacheConnection = new RemoteCacheServiceConnection(this);
    TimeBlinker                         timeBlinker = 
                                            new TimeBlinker(new BlinkLabelRunnable(this));
    /**
     * Posted with a 1000 ms delay on the seek bar by refreshPlaybackUi, only while the service is
     * playing.
     */
    Runnable                            seekUpdater = new ProgressRunnable(this);
    boolean                             blinkOn;
    /**
     * -1 means not resolved yet. onCreate asks ActivityHelper for the theme id only while it is
     * still -1.
     */
    int                                 themeId = -1;
    /**
     * List scroll state from onRestoreInstanceState; onResume applies it once and then clears it,
     * so later resumes keep the user's scrolling.
     */
    private Parcelable                  listState;
    /**
     * Refresh action item, or null when the menu is not created yet or the refresh item was
     * removed; showRefreshProgress falls back to refreshProgressPending then.
     */
    private MenuItem                    refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it, and
     * it is saved so a rotation keeps it.
     */
    private boolean                     refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean                     needsRefreshAction;
    boolean                             showingTrackInfo;
    /**
     * Added to list positions to get playlist indices, and subtracted again when a playlist index
     * is selected in the list.
     */
    private int                         listOffset;
    Playlist                            playlist;
    AudioCacheApi             		    cacheApi;
    SeekBar                             seekBar;
    TextView                            currentTimeText;
    private TextView                    totalTimeText;
    private TextView                    trackTitleText;
    private ImageView                   backgroundImage;
    private ImageButton                 playButton;
    private ImageButton                 pauseButton;
    String                              statusText;
    /**
     * Null until the service connection supplies it and cleared in onDestroy; each use checks it
     * first.
     */
    AudioService                        audioService;
    private Audio63082_AudioServiceReceiver audioServiceReceiver;
    boolean                             playbackStarted;
    AudioCacheService             		cacheService;
    /**
     * Cleared in onStop together with the unconditional unbind of the cache connection.
     */
    boolean                             cacheBound = false;
    private Audio63082_SetRingtoneReceiver ringtoneReceiver;
    /**
     * Re-read from PodcastPreferences in each onStart, so a changed preference applies on return
     * to the screen.
     */
    private StreamType                  streamType = StreamType.STREAM;
    /**
     * One Toast reused by showMessage, so fast repeated mode changes update one message instead of
     * queuing new ones.
     */
    private Toast                       toast = null;
    /**
     * serviceBound means connected; bindRequested means a bind was issued and may still be
     * waiting. onStart checks both to avoid binding twice, and onStop unbinds if either is set.
     */
    boolean                             serviceBound = false;
    private boolean                     bindRequested = false;
    boolean                             autoStartPlayback = false;
    /**
     * Created on the thread that constructs the activity, the main thread; used to post dialog
     * follow-up runnables out of onPrepareDialog.
     */
    private final Handler               handler = new Handler();

    /**
     * Builds the controls, action bar and list, restores saved dialog and menu state, then decides
     * how the playlist is obtained: built synchronously from resource arrays, requested from the
     * playlist manager, or left to a manager job already in progress.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The control bar comes from a ViewStub; with no stub in the layout, the control lookups
        // below simply find nothing and every listener step is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout, so later
            // findViewById calls for the control ids still work.
            stub.setInflatedId(View.NO_ID);
            
            View inflatedLayout = stub.inflate();
            // A null inflate result hides the stub so it takes no space in the layout.
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView titleText = (TextView) inflatedLayout.findViewById(R.id.track_title);
                if (titleText != null) {
                    // Color.parseColor may throw IllegalArgumentException. It is caught so the
                    // title keeps the layout's color instead of crashing onCreate.
                    try {
                        titleText.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
        }

        // Buttons are looked up only while their fields are null; updatePlayPauseButtons uses the
        // same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next and stop share onClick with play and pause, which tells them apart by view
        // id.
        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.stop);
        if (control != null) {
            control.setOnClickListener(this);
        }
        // The outer box views receive the clicks; updateShuffleIcon and updateRepeatIcon change
        // the icons inside them.
        View shuffleView = findViewById(R.id.indicator_shuffle_box);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        View repeatView = findViewById(R.id.indicator_repeat_box);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ActivityHelper.getThemeId(this);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActivityHelper.setupActionBar(bar, false, sHelper.lookup(this, "list"));
            ActivityHelper.applyTheme(this, bar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio63082_background_image);
        }
        
        // True when a metadata lookup was running or the track info dialog was open at save time;
        // it only influences the max age passed to loadPlaylist below.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoActive = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Re-applying the saved title keeps the now-playing text across a rotation;
            // refreshPlaybackUi later re-reads the text only if the title view field is null.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Cleared on every create, so playback only auto-starts when some other code sets the flag
        // again later.
        needsPlaybackSync = false;
        // With no manager job running, the playlist source is decided here; otherwise the running
        // job's broadcast will deliver the playlist, and onCreate only restores flags and the
        // spinner.
        if (!Audio63082_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = 
                Playlist.isExpandable(
                    this, 
                    R.array.Audio63082_track_types, 
                    R.array.Audio63082_track_files);
            if (playlistExpandable) {
                // The max age is one day on a plain start and 0 when restoring with track info
                // active or showing.
                needsRefreshAction = true;
                // Outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // handled by Audio63082_PlaylistManagerReceiver.
                loadPlaylist(
                    (!showingTrackInfo && !trackInfoActive) ? MAX_MS_SINCE_LAST_PLAYLIST_UPDATE : 0);
            }
            else {
                // Non-expandable playlist: built at once from the resource arrays with the stored
                // play order and repeat mode, so the adapter and both icons can be set right away.
                playlist = 
                    new PlaylistExpander(this)
                    .setFolder("Audio63082/playlist_469316_511117_63082")				
                    .setTracks(
                        this, 
                        R.array.Audio63082_track_files, 
                        R.array.Audio63082_track_titles,
                        R.array.Audio63082_track_descriptions, 
                        R.array.Audio63082_track_types)
                    .setType(PlaylistType.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();
                updateListAdapter(listView);
                updateShuffleIcon(getPlaylistMode());
                updateRepeatIcon(getRepeatMode());
            }
        }
        else {
            // On a first start the flags are computed now; after a restart the values restored
            // from the Bundle above are kept.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = 
                    Playlist.isExpandable(
                        this, 
                        R.array.Audio63082_track_types, 
                        R.array.Audio63082_track_files);
            }
            // During an expansion the spinner is requested; before the menu exists this only sets
            // refreshProgressPending.
            if (Audio63082_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleTracker.onCreate(this);

        ActivityInitializer.initialize(this);
        
        // The current rotation is stored in lastRotation; the null check skips it when no default
        // display is returned.
        WindowManager wm = (WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Share actions are inflated before the default menu. The share intent is built now, so its
     * text reflects the track at menu creation time. A spinner requested before the menu existed
     * is shown once the refresh item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = 
                    (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The first call creates the adapter; later calls swap the playlist into the existing one. It
     * then restores the scroll position written by savePlaybackPosition and, if a sync is pending
     * with a bound service, starts index 0 when the service is stopped or is paused on a different
     * playlist. Example: service paused on this same playlist leaves playback alone.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = 
                    new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63082);
                setListAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // Defaults of 0 and 0 scroll to the top when no position was saved yet.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            if (needsPlaybackSync && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsPlaying = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playItemAt(0);
                }
                needsPlaybackSync = false;
            }
        }
    }
    
    /**
     * Hands thisPlaylist to the service. If the service already has a playlist that does not match
     * the activity's playlist and is not the same as thisPlaylist, nothing is handed over.
     * Otherwise the current index is carried over and the service's playback state is copied
     * before the playlist is set and committed.
     */
    void mergePlaylist(Playlist thisPlaylist) {
        if ((audioService != null) && (thisPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(thisPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if it points at the
                    // item the service is actually playing; otherwise that item is searched in
                    // thisPlaylist, first as an item, then by URI. No current item gives -1.
                    int index =
                        servicePlaylist.getCurrentIndex();
                    if ((index == -1) || 
                        !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem =
                            audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = thisPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = thisPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside thisPlaylist leaves its current index
                    // unchanged.
                    if (thisPlaylist.isValidIndex(index)) {
                        thisPlaylist.setCurrentIndex(index);
                    }
                }
                    
                PlaybackState state = audioService.getState();
                thisPlaylist.setPlaybackState(state);
            }
            audioService.setPlaylist(thisPlaylist);
            audioService.commitPlaylist();
        }
    }
    
    /**
     * Looks for the file at the path the cache service assigns to the URI; false without a cache
     * service or for a null or empty URI.
     */
    final boolean isTrackCached(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
            new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * True when the service's current item is not a live stream, so the seek bar may move it.
     */
    final boolean isSeekable() {
        AudioItem item = (audioService != null) ? audioService.getCurrentItem() : null;
        return (item != null) && !item.getType().isLiveStream();
    }
    
    /**
     * Builds the "listening to" text for sharing. Example: title "T", artist "A", album empty,
     * year "Y" gives "T (A, Y)". For a remote item, " " and the URI are added. An item with no
     * title falls back to its URI alone, with no metadata. A null item is formatted as an empty
     * description.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        
        if (item != null) {
            trackDescription = item.getTitle();
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackDescription += year;
                    }
                    
                    trackDescription += ")";
                }
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.getUri();
                }
            }
            else {
                String filename = item.getUri();
                if ((filename != null) && (filename.length() > 0)) {
                    trackDescription = item.getUri();
                }
                else {
                    trackDescription = "";
                }
            }
        }
        
        return getString(R.string.listening_to, trackDescription);
    }
    
    /**
     * Asks SetRingtoneService to use the item at the given position as a ringtone, notification
     * sound or alarm sound. It needs mounted external storage, refuses live streams, and refuses
     * ringtones on devices without a phone radio. soundType must be one of the three
     * RingtoneManager types, because getSoundTypeName throws on anything else when building the
     * messages. The result comes back as broadcasts to Audio63082_SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int soundType) {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Read-only media (Environment.MEDIA_MOUNTED_READ_ONLY) counts as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null and ends in the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(
                            this, 
                            getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG)
                        .show();
                    }
                    else if (isWifiOnlyDevice() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                        .show();
                    }
                    else {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "fr.lornelio.ahkamttajwid.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                            "fr.lornelio.ahkamttajwid.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra(
                            "fr.lornelio.ahkamttajwid.SetRingtoneService.RINGTONE_TYPE", soundType);
                            
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        this, 
                        R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG)
                    .show();
                }
            }
            else {
                Toast.makeText(
                    this, 
                    R.string.error_no_playlist, 
                    Toast.LENGTH_LONG)
                .show();
            }
        }
        else {
            Toast.makeText(
                this, 
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 
                Toast.LENGTH_LONG)
            .show();
        }
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file; the file name must match the one
     * used by savePlaylist and expandPlaylist. The result arrives later as a broadcast to
     * playlistReceiver.
     */
    private void loadPlaylist(long maxMillisecsSinceLastUpdate) {
        Intent intent =
            new Intent(
                "fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.action.LOAD", 
                null,
                this,
                Audio63082_PlaylistManager.class);
        intent.putExtra(
            "fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", 
            "Audio63082_playlist.json");
        intent.putExtra(
            "fr.lornelio.ahkamttajwid.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            maxMillisecsSinceLastUpdate);
        startService(intent);
    }
    
    /**
     * newMode must be non-null, because a switch on a null enum throws NullPointerException. Every
     * mode other than SHUFFLE shows the "off" icon.
     */
    void updateShuffleIcon(PlayOrder newMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                
                case SHUFFLE: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                
                default: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the order to the local playlist, then to the service's playlist, then updates the
     * icon, stores the mode name under PLAYLIST_MODE and shows msg if non-empty. Each playlist is
     * shuffled when SHUFFLE is chosen, but the service playlist is skipped when hasSameOrder
     * reports it already matches the freshly shuffled local one; with no local playlist it is
     * always shuffled.
     */
    private void setPlaylistMode(PlayOrder newMode, String msg) {
        if (playlist != null) {
            playlist.setPlayOrder(newMode);
            if (newMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(newMode);
            if (newMode == PlayOrder.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // Uses the shared file named in the class comment, not getPreferences, so getPlaylistMode
        // and getRepeatMode read the same value.
        SharedPreferences prefs = 
            getSharedPreferences("fr.lornelio.ahkamttajwid.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showMessage(msg);
        }
    }
    
    /**
     * newMode must be non-null for the switch; unknown values show the "off" icon.
     */
    void updateRepeatIcon(RepeatMode newMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                case OFF: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                
                case ONE_TRACK: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                
                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                
                default: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Sends the mode to the service, then the local playlist, then the icon, and stores the enum
     * name under REPEAT_MODE in the shared file; commit writes synchronously, so the next
     * getRepeatMode sees it.
     */
    private void setRepeatMode(RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = 
            getSharedPreferences("fr.lornelio.ahkamttajwid.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showMessage(msg);
        }
    }

    /**
     * Null or empty text shows nothing; the Toast is created on first use with an empty text and
     * reused afterwards.
     */
    private void showMessage(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {		
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Playing counts only when this activity's playlist is the one the service holds, so another
     * playlist playing still shows the play button. Exactly one of play and pause is visible when
     * both exist.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        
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
    
    /**
     * Makes index current, hands the whole playlist to the service with autoplay off, and starts
     * the play action with TRACK_INDEX. Nothing is sent when the adapter item is null or no
     * service object is present. Clearing trackTitleText makes refreshPlaybackUi re-read the
     * now-playing text.
     */
    private void playItemAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter is read at the playlist index, which matches the list position only while
        // listOffset is 0.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.commitPlaylist();
                audioService.setAutoPlay(false);
    
                Intent intent =
                    new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                    "fr.lornelio.ahkamttajwid.extra.TRACK_INDEX", 
                    index);
                startService(intent);
                trackTitleText = null;
                // Without a live connection, the play intent itself is used to bind; the UI
                // refresh then waits for the connection.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        
        return typeName;
    }

    void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Also stores the text in statusText, which onSaveInstanceState writes out and onCreate
     * re-applies.
     */
    final void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(statusText);
        }
    }

    /**
     * Builds a playlist with no tracks but with the folder, order, repeat mode and activity class,
     * and passes it through the manager's static setter. The intent carries only resource ids, the
     * file name and SAVE_AFTER_EXPANDING, so the manager fills in the tracks, saves the file and
     * answers with a broadcast.
     */
    final void expandPlaylist() {
        Intent intent = 
            new Intent(
                "fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.action.EXPAND", 
                null,
                getApplicationContext(),
                Audio63082_PlaylistManager.class);
        
        Playlist initialPlaylist = 
            new PlaylistExpander(this)
            .setFolder("Audio63082/playlist_469316_511117_63082")
            .setType(PlaylistType.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setActivityClassName(getClass().getName())
            .build();
        // A null build result gives a toast and refreshes the adapter with the current playlist
        // instead of starting the manager.
        if (initialPlaylist != null) {
            Audio63082_PlaylistManager.setPlaylist(initialPlaylist);
            intent.putExtra(
                "fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio63082_track_files);
            intent.putExtra(
                "fr.lornelio.ahkamttajwid.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio63082_track_titles);
            intent.putExtra(
                "fr.lornelio.ahkamttajwid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio63082_track_descriptions);
            intent.putExtra(
                "fr.lornelio.ahkamttajwid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio63082_track_types);
            intent.putExtra(
                "fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", 
                "Audio63082_playlist.json");
            intent.putExtra(
                "fr.lornelio.ahkamttajwid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                true);
    
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(
                this, 
                R.string.unable_to_expand_playlist, 
                Toast.LENGTH_LONG)
            .show();
            updateListAdapter(getListView());
        }
    }
    
    /**
     * Reads REPEAT_MODE from the shared file, defaulting to OFF. valueOf never returns null and
     * throws IllegalArgumentException for a stored name that is not a RepeatMode constant, so the
     * fallbacks below run only when no preferences object is returned. Example: a stored
     * "ALL_TRACKS" gives ALL_TRACKS.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = 
            getSharedPreferences("fr.lornelio.ahkamttajwid.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode =
                RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default; with no
     * preferences it falls back to the local playlist, then the service, then SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;
        SharedPreferences prefs = 
            getSharedPreferences("fr.lornelio.ahkamttajwid.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playlistMode =
                PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            }
            else {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    
    /**
     * Stores the first visible row and its pixel offset in this activity's own preferences, so
     * updateListAdapter can scroll back. Example: row 7 scrolled 12 px up stores listIndex 7 and
     * listTop -12. The playback state and current index are stored too when a playlist exists.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View listTopView = getListView().getChildAt(0);
        int listTop = (listTopView == null ? 0 : listTopView.getTop());

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                prefsEditor.putInt("listTop", listTop);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlaybackState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs this activity's playlist. Most UI
     * and broadcast handling is gated on this check.
     */
    final boolean isPlaylistPlaying() {
        boolean isPlaylistPlaying = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                isPlaylistPlaying = true;
            }
        }
        return isPlaylistPlaying;
    }

    /**
     * Binds the audio service unless a bind is already connected or pending, always binds the
     * cache service, registers the three receivers once each, and refreshes the controls. Before
     * the service connects, the refresh disables the seek bar and shows play.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        LifecycleTracker.onStart(this);
        ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        
        streamType = 
            PodcastPreferences.getStreamType(this);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                new Intent(
                    "fr.lornelio.ahkamttajwid.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // PLAYER_TYPE 0 is the same value onClick sends with the play action.
            intent.putExtra(
                "fr.lornelio.ahkamttajwid.extra.PLAYER_TYPE",
                0);
                    
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop always unbinds it, so the two calls must stay paired.
        bindService(new Intent("fr.lornelio.ahkamttajwid.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = 
                new IntentFilter(
                    "fr.lornelio.ahkamttajwid.broadcast.STATE_CHANGED");
            filter.addAction(
                    "fr.lornelio.ahkamttajwid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "fr.lornelio.ahkamttajwid.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "fr.lornelio.ahkamttajwid.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "fr.lornelio.ahkamttajwid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Audio63082_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
		
        if (ringtoneReceiver == null) {
            IntentFilter filter = 
                new IntentFilter(
                    "fr.lornelio.ahkamttajwid.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "fr.lornelio.ahkamttajwid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new Audio63082_SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = 
                new IntentFilter(
                    "fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new Audio63082_PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * load task, releases both service bindings and all receivers, and drops cached view
     * references so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio63082_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart always binds the cache service, connected or not yet.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
    }

    /**
     * The playlist is handed over through the manager's static setter, not the intent, and is set
     * before the SAVE request starts.
     */
    final void savePlaylist() {
        Intent intent =
            new Intent(
                "fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.action.SAVE", 
                null,
                this,
                Audio63082_PlaylistManager.class);
        intent.putExtra(
            "fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", 
            "Audio63082_playlist.json");
        Audio63082_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Looks the seek bar up again each time, because onStop clears it. Controls are enabled only
     * when this playlist is the one loaded in the service. Position and duration of -1 mean
     * unknown and show 0:00. The updater is posted only while playing, and a new seek listener is
     * attached on every call.
     */
    final void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasMedia()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only a cleared title view is refilled, so a title set from saved state or a
                    // broadcast is not overwritten.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                updatePlayPauseButtons(false);
            }
        }
    }

    /**
     * Before the menu exists, only the request is remembered; onCreateOptionsMenu later shows it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /**
     * Also clears any pending request, so a spinner asked for before the menu existed is not shown
     * later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * Saved list state is applied once and then dropped, so later resumes keep the user's scroll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    /**
     * The list position is saved on every pause, so it can be restored by updateListAdapter even
     * after the process is gone.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * Only for expandable playlists: the manager's last status decides the action. EXPANDED
     * expands again, SAVED reloads with the one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            ManagerStatus status = 
                Audio63082_PlaylistManager.readStatus(this);
            if (status == ManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == ManagerStatus.SAVED) {
                loadPlaylist(MAX_MS_SINCE_LAST_PLAYLIST_UPDATE);
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Cancels a running metadata lookup and releases the background image drawable so its bitmap
     * is not held by a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * A phone type of PHONE_TYPE_NONE means no phone radio; with no TelephonyManager the device is
     * treated as having one.
     */
    private boolean isWifiOnlyDevice() {
        boolean isWifiOnly = false;
        
        TelephonyManager manager = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isWifiOnly = true;
            }
        }
        
        return isWifiOnly;
    }

    /**
     * Text source, in order: the service's now-playing text, unless empty or the "no track"
     * string, plus the URI for a remote item; else the local playlist's current item through
     * describeTrack; else the app name. The app name is used only when the first two give an empty
     * string.
     */
    private Intent createShareIntent() {
        String listeningTo = "";
        if ((audioService != null) && audioService.hasMedia()) {
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0) && 
                !trackTitle.equals(getString(R.string.no_track))) {
                listeningTo = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.getUri();
                }
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            listeningTo = describeTrack(playlist.getCurrentItem());
        }
        
        if (listeningTo.length() == 0) {
            listeningTo = getString(R.string.listening_to, ActivityHelper.getAppName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return intent;
    }

    /**
     * Any play order other than SEQUENTIAL checks the "on" item. Repeat starts at the "off" id, so
     * a mode outside the three cases still checks "off".
     */
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu =
                shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                PlayOrder playMode = getPlaylistMode();
                int subMenuId = 
                    ((playMode == PlayOrder.SEQUENTIAL) 
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeMenuSubItem =
                    shuffleModeSubMenu.findItem(subMenuId);
                if (shuffleModeMenuSubItem != null) {
                    shuffleModeMenuSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem =
            menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu =
                repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int subMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    }
                    
                    case ONE_TRACK: {
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    
                    case ALL_TRACKS: {
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatModeMenuSubItem =
                    repeatModeSubMenu.findItem(subMenuId);
                if (repeatModeMenuSubItem != null) {
                    repeatModeMenuSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id encodes the action and the item id carries the list position, which
     * onContextItemSelected turns back into a playlist index by adding listOffset. Track info is
     * added only for a non-null item, and the ringtone entry is left out on devices without a
     * phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = 
            (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + listOffset;
        if ((playlist != null) && playlist.isValidIndex(position)) { 
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(
                    6, 
                    info.position, 
                    0, 
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && !isWifiOnlyDevice()) {
                menu.add(
                    1, 
                    info.position, 
                    0, 
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                    2,
                    info.position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                    3,
                    info.position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                    4,
                    info.position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu; the item id is the list position, and
     * -1 goes straight to the superclass. Unknown groups return the superclass result, and all
     * handled groups return true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean retValue = false;
        
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            menuItemIndex += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        setItemAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        setItemAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        setItemAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(menuItemIndex);
                            if (audio != null) {
                                String listeningTo = describeTrack(audio);
                                if (listeningTo.length() == 0) {
                                    listeningTo = 
                                        getString(R.string.listening_to, ActivityHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                .show();
                            }
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                            .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Remembers the item and shows the progress dialog; onPrepareDialog then starts
                // the metadata lookup for pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = 
                            playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS_INFO_ID);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 differ only in the autoplay flag. Live streams and
                // non-cacheable items are skipped, and without a bound cache service the download
                // request goes out as a DOWNLOAD intent instead.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = 
                            playlist.getItem(menuItemIndex);
                        if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent intent =
                                    new Intent(
                                        "fr.lornelio.ahkamttajwid.AudioCache.action.DOWNLOAD", 
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                    "fr.lornelio.ahkamttajwid.extra.FROM_URI",
                                    audioItem.getUri());
                                intent.putExtra(
                                    "fr.lornelio.ahkamttajwid.extra.AUTOPLAY",
                                    true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = 
                            playlist.getItem(menuItemIndex);
                        if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent intent =
                                    new Intent(
                                        "fr.lornelio.ahkamttajwid.AudioCache.action.DOWNLOAD", 
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                    "fr.lornelio.ahkamttajwid.extra.FROM_URI", 
                                    audioItem.getUri());
                                intent.putExtra(
                                    "fr.lornelio.ahkamttajwid.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = 
                                playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    playItemAt(menuItemIndex);
                    break;
                }
                case 15: {
                    playItemAt(menuItemIndex);
                    break;
                }
                // Pause and stop are sent only when this playlist is the one loaded in the service
                // and the chosen row is its current item; other rows are ignored.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = 
                                audioService.getPlaylist();
                            boolean playlistIsPlaying = 
                                playlist.isSameAs(servicePlaylist);
                            if (playlistIsPlaying && playlist.isCurrentIndex(menuItemIndex)) {
                                audioService.commitPlaylist();
                                audioService.setAutoPlay(false);
                                Intent intent =
                                    new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = 
                                audioService.getPlaylist();
                            boolean playlistIsPlaying = 
                                playlist.isSameAs(servicePlaylist);
                            if (playlistIsPlaying && playlist.isCurrentIndex(menuItemIndex)) {
                                audioService.commitPlaylist();
                                audioService.setAutoPlay(false);
                                Intent intent =
                                    new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Restarts the item's saved progress. For the current item of the playing playlist
                // the service also seeks to 0. The list is redrawn only when something changed,
                // and without a cache service nothing changes for other rows.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistUpdated  = false;
                            
                            Playlist servicePlaylist = 
                                audioService.getPlaylist();
                            boolean playlistIsPlaying = 
                                playlist.isSameAs(servicePlaylist);
                            if (playlistIsPlaying && playlist.isCurrentIndex(menuItemIndex)) {
                                audioService.commitPlaylist();
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                                }
                                playlistUpdated = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                                playlistUpdated = true;
                            }
                            if (playlistUpdated) {
                                BaseAdapter adapter = 
                                    (BaseAdapter)getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service, or sends a DELETE intent when it is not
                // bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = 
                            playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else {
                                Intent intent =
                                    new Intent(
                                        "fr.lornelio.ahkamttajwid.AudioCache.action.DELETE", 
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                    "fr.lornelio.ahkamttajwid.extra.FROM_URI", 
                                    audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                
                default:
                    return super.onContextItemSelected(item);
            }
            retValue = true;
        }
        else {
            retValue = super.onContextItemSelected(item);
        }
        return retValue;
    }

    /**
     * The shuffle cases leave retValue false, so ActivityHelper.handleMenuItem and then super also
     * see those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
            }
            
            // The position is saved first, so the adapter update after expansion can scroll back
            // to the same place.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                retValue = true;
                break;
            }
            case R.id.share: {
                startActivity(createShareIntent());
                retValue = true;
                break;
            }
            
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            }
            
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            }
            
            // Repeat items are handled only with a playlist loaded; otherwise they fall through to
            // ActivityHelper and then the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    retValue = true;
                }
                break;
            }
            
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;
            }
            
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;
            }
            
            // Scrolls to the current track only when the service is active and holds this
            // playlist; in every other case it shows "no current track" and still reports the item
            // as handled.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService service = audioService;
                    if ((service != null) && service.isActive() && playlist.isSameAs(service.getPlaylist())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        retValue = true;
                        break;
                    }
                }
                Toast.makeText(
                    this, 
                    R.string.no_current_track, 
                    Toast.LENGTH_LONG)
                .show();
                retValue = true;
                break;
            }
        }
        if (!retValue) {
            retValue = ActivityHelper.handleMenuItem(this, item);
            if (!retValue) {
                retValue = super.onOptionsItemSelected(item);
            }
        }
        
        return retValue;
    }

    /**
     * The track info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each
     * time it is shown. Cancelling the progress dialog goes to CancelTaskListener2.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case DIALOG_ABOUT_ID: {
                dialog = AboutDialogFactory.createAboutDialog(this); 
                break;
            }
            
            case DIALOG_TRACK_INFO_ID: {
                trackInfoView =
                    LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = 
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DismissClickListener(this))
                    .setOnCancelListener(new DismissCancelListener(this))
                    .create();
                break;
            }
            
            case DIALOG_PROGRESS_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener2(this));
                dialog = progressDialog;
                break;
            }
            
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        
        return dialog;
    }

    /**
     * Track info: each optional field shows its heading, divider line and text only when
     * non-empty, and an empty title shows the "no title" placeholder. Progress: starts the lookup
     * for pendingItem, using StreamMetadataTask for live streams, MetadataLoadTask on an asset
     * file descriptor for assets, and FileMetadataTask otherwise. pendingTask is kept so onDestroy
     * can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Filled only once results exist and the view was inflated; otherwise the dialog
                // shows its previous contents.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView infoText = 
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (infoText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            infoText.setText(trackInfoTitle);
                        }
                        else {
                            infoText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollRunnable2(this, scrollView));
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            
            case DIALOG_PROGRESS_INFO_ID: {
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    
                    boolean isLiveStream =
                        item.getType().isLiveStream();
                    if (isLiveStream) {
                        RemoteTrackInfoCallback streamInfoCallback =
                            new RemoteTrackInfoCallback(this, item);
                        StreamMetadataTask task =
                            new StreamMetadataTask(streamInfoCallback);
                        pendingTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        AudioTrackInfoCallback fileInfoCallback = 
                            new AudioTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            MetadataLoadTask task =
                                new MetadataLoadTask(fileInfoCallback);
                            pendingTask = task;
                            try {
                                String filename = item.getUri();
                                // Asset paths are relative to the playlist folder, or the default
                                // folder when no playlist exists. Example: "a.mp3" becomes
                                // "Audio63082/playlist_469316_511117_63082/a.mp3"; an empty folder
                                // leaves the name unchanged.
                                String folder =
                                    (playlist != null) ? playlist.getFolder() : "Audio63082/playlist_469316_511117_63082";
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(getAssets().openFd(filename));
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                        new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileMetadataTask task = 
                                new FileMetadataTask(fileInfoCallback);
                            pendingTask = task;
                            task.execute(item.getUri());
                        }
                    }
                }
                else {
                    // No item to look up; the error runnable is posted rather than run here, so it
                    // runs after dialog preparation has finished.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Play hands the current playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop just send actions. Prev and next go to the service only when it
     * plays this playlist; otherwise they move the local playlist's cursor and redraw the list.
     * Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View control) {
        if (control != null) {
            final int controlId = control.getId();
            
            if (controlId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.commitPlaylist();
                    Intent intent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                        "fr.lornelio.ahkamttajwid.extra.TRACK_INDEX", 
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "fr.lornelio.ahkamttajwid.extra.PLAYER_TYPE",
                        0);
                    startService(intent);
                }
            }
            else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (controlId == R.id.prev) {
                // isPlaylistPlaying returns true only with a non-null audioService, so
                // audioService can be used directly here.
                if (isPlaylistPlaying()) {
                    Intent intent =
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = 
                            (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG)
                        .show();
                    }
                }
            }
            else if (controlId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent =
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = 
                            (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG)
                        .show();
                    }
                }
            }
            else if (controlId == R.id.indicator_shuffle_box) {
                PlayOrder mode = getPlaylistMode();
                if (mode == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (controlId == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Converts the row position to a playlist index; a negative index starts nothing, but the
     * superclass is still called.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = position + listOffset;
        
        if (index >= 0) {
            playItemAt(index);
        }
        
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, when the list view is ready to take it.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * pendingItem is written only when non-null, so a missing key reads back as null in onCreate.
     * The dialog scroll offset is refreshed only while the dialog shows; every other track info
     * and menu field is always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
}
