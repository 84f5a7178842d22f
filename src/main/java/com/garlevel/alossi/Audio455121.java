/*
 * Shows one audio playlist with transport controls, a seek bar, shuffle and repeat toggles and a
 * per-track context menu, and drives a bound AudioService with start-service intents. Binding
 * starts in onStart and ends in onStop; isServicePlayingThis, a comparison of the local and
 * service playlists, gates most control updates and broadcast handling. An expandable playlist
 * comes from a playlist manager service that loads, expands and saves a playlist file and answers
 * by local broadcast; otherwise it is built from resource arrays. Shuffle and repeat persist in
 * shared preferences, and track info runs through a progress dialog, an async task and
 * showTrackInfo.
 */
package com.garlevel.alossi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garlevel.alossi.Playlist.ShuffleMode;
import com.garlevel.alossi.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport and mode buttons wired in onCreate, and is passed to
 * the PlaylistAdapter in refreshPlaylistView as its row-click and context-menu listener, so row
 * events arrive in onItemClicked and populateContextMenu.
 */
public class Audio455121
        extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextListener {

    private static boolean defaultFlag = true;
    /**
     * Static, so one reachability checker is shared by every instance of this screen;
     * isParentReachable queries it with the string "material".
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Reference taken from the binder in onServiceConnected; it stays null until the first
     * connection and is set back to null in onDestroy, so callers check it first.
     * onServiceDisconnected leaves it in place and only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection; while it is null the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent, and CacheSyncTask reconciles nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceTracker serviceTracker;
    /**
     * Cancelled and dropped in onStop; once cancelled, its loops stop at the next item and
     * onPostExecute skips the list redraw.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady, used as the music-controls background.
     */
    private int toolbarColor;
    /**
     * themeColor tints the play, pause, prev and next buttons and the time and title texts;
     * accentColor, computed from it in applyThemeColors, tints the shuffle and repeat indicators
     * in their off state.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Text last passed to setTrackTitle; saved under "StatusText" and compared with the no_track
     * string to decide whether a newer now-playing text may replace it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * Feature switches for the ringtone, notification, alarm and share entries;
     * populateContextMenu adds an entry only when its switch is on, and onContextItemSelected
     * checks the switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the toolbar share action is kept as an always-visible icon; when false it is
     * removed from the options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Menu item whose action view is expanded to show refresh progress; null before
     * onCreateOptionsMenu runs or when the refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh action; saved under "NeedRefreshAction" and
     * restored in onCreate.
     */
    private boolean refreshAvailable;
    /**
     * Whether the playlist goes through the playlist manager service instead of being built from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Records a request for refresh progress made before refreshItem existed, so
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean refreshSpinning;
    /**
     * Request to start track 0 once both playlist and service are available; consumed by
     * onServiceConnected or refreshPlaylistView, whichever first has both.
     */
    private boolean playFirstPending;
    /**
     * The activity's playlist; when onServiceConnected finds a non-empty isSameAs playlist in the
     * service, this field is pointed at the service's instance, so index changes made by either
     * side are seen by both.
     */
    private Playlist playlist;
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity, the main thread; dialog changes requested by info callbacks and error paths go
     * through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * View of the track-info dialog, kept from onCreateDialog so updateTrackInfoViews and
     * onSaveInstanceState can reach its fields and scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll state of the track-info dialog; each is written in onSaveInstanceState and
     * read back in onCreate so the dialog can be refilled after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3), read in onPrepareDialog, and
     * cleared by showTrackInfo, by cancelling the progress dialog or by onDestroy. A non-null
     * value is saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask activeTask;
    /**
     * Stream URI compared by isNewStreamUri; a live stream whose URI equals it goes straight to
     * the info dialog without a fetch. Being volatile, a write from one thread is visible to reads
     * on others.
     */
    volatile String lastFailedStreamUri;
    /**
     * True while the track-info dialog is open; its OK button and cancel reset it, and onCreate
     * uses the restored value to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Resource id of the app label, resolved lazily in onCreate; -1 means not yet resolved.
     */
    int appLabelResId = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound action
     * in progress; -1 means none. They outlive the trip to the system settings screen so
     * onActivityResult can resume the action.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, played once playlist and
     * service are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedForConfig;
    /**
     * Single Toast created on first use and reused by showToast.
     */
    private Toast toast = null;

    /**
     * Flashes the current-time text while playback is paused. blinkVisible starts false, so the
     * first tick hides the text and sets the flag, the second shows it again, and so on;
     * stopBlinking restores visibility when the pause ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Polls the service once a second to move the seek bar and time text. It reschedules itself
     * only while the service reports playing, so polling ends on pause or stop, and it exits early
     * once onStop has set seekBar to null. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives;
     * onStart binds only when both are false, and onStop unbinds when either is set, then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Receives the AudioService binding started in onStart or playTrack. On connection the two
     * playlists are reconciled: a non-empty service playlist that isSameAs the local one replaces
     * it, an empty or absent service playlist is replaced by the local one, and any other service
     * playlist is left alone. Pending autoplay requests then run.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Controls are redrawn before the playlists are reconciled, from whatever playlist the
            // service currently holds.
            refreshPlayerControls();
            if (audioService != null && isServicePlayingThis()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps the current index and player state
                        // the service already has.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the play-first request;
                // both are consumed here, so refreshPlaylistView will not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its data file and asked to load this screen's
     * cache file; disconnection clears the bound flag and the tracker.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Audio455121_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceTracker = null;
        }
    };

    /**
     * Title and type strings handed to the superclass for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen that grants the write-settings permission
        if (requestCode == 50) {
            // A grant on the system screen resumes the stored action at the storage-permission
            // step with the saved request code and track index; otherwise the pending pair is
            // dropped.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as intents;
     * prev and next reach the service only when it holds this playlist, otherwise they move the
     * local cursor without starting playback, or toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist and starts at its current index, or at 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garlevel.alossi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.garlevel.alossi.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingThis()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moves only the local cursor; the list is redrawn so the new current row shows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingThis()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode rather than the
            // playlist field.
            ShuffleMode playlistMode = getSavedShuffleMode();
            if (playlistMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a saved ONE_TRACK
            // becomes ALL_TRACKS with the "repeating all songs" toast.
            RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the views and picks the playlist source. Binding and receiver registration wait for
     * onStart, so the playlist may be ready at the end of this method or arrive later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = this;

        broadcastManager = LocalBroadcastManager.getInstance(context);

        setToolbarTitle(R.string.Audio455121_activity_title);

        // Inflates the music controls into the stub; NO_ID leaves the id the inflated layout
        // already has. The stub is hidden if inflation returns null.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already hold views from an earlier lookup, so findViewById runs
        // only when they are null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is set up before anything that reads its adapter, since refreshPlaylistView,
        // onServiceConnected and the receivers all call recyclerView.getAdapter().
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = ActivityStateHelper.getAppLabelResId(this);
        }

        boolean justShowingTrackInfo = false;
        // Restores dialog, refresh and title state written by onSaveInstanceState;
        // justShowingTrackInfo marks that the info dialog was open or its fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                justShowingTrackInfo = true;
            }

            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                justShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is already loading or expanding, no new request is made; its result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio455121_PlaylistManager.isLoadingOrExpanding(this)) {
            /*
             * If the playlist is expandable, try to load the saved copy; otherwise build it
             * directly from the resource arrays.
             */
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455121_track_types, R.array.Audio455121_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // When the track info dialog was open or being fetched at save time, 0 is passed
                // instead of the one-day age.
                long maxAge = (!showingTrackInfo && !justShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver start an expansion.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the track file, title,
                // description and type arrays, with the saved shuffle and repeat modes and the
                // class name as its id, and is shown at once.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.path = "Audio455121/playlist_875086_391844_455121";
                Playlist.Expander resourceExpander = expander.addTracks(this, R.array.Audio455121_track_files,
                        R.array.Audio455121_track_titles, R.array.Audio455121_track_descriptions,
                        R.array.Audio455121_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the refresh action follows expandability; after a recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                /*
                 On first run, the refresh option should be hidden unless the playlist
                 can be expanded.
                 */
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio455121_track_types, R.array.Audio455121_track_files);
                refreshAvailable = playlistExpandable;
            }

            // A running expansion is shown as refresh progress, which waits in refreshSpinning
            // until the menu exists.
            if (Audio455121_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get device rotation so we can tell later whether it changed
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog built from audio_track_info, id 3 the
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; kept in
                // trackInfoView so onPrepareDialog can refill it each time the dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog while a task runs cancels it, clears pendingItem,
                // and removes the dialog so onCreateDialog builds a fresh one next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Initialize the contents of the activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is forced into the toolbar with a share icon.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured for startRefreshAnimation and stopRefreshAnimation, and a
        // progress request made earlier is replayed now.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task and drops the service reference; the binding itself is released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Toolbar and overflow actions. Leaving success false hands the item on to the superclass; the
     * repeat items do so when there is no playlist, and so does any unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {

            case R.id.refresh:
                // The list position is saved before the expansion so refreshPlaylistView can
                // scroll back to it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Share text is the service's now-playing text plus a remote URI when the service is
            // prepared; otherwise the local current track's description; otherwise a listening-to
            // line with the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityStateHelper.getAppName(this, appLabelResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                success = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                success = false;
        }
        if (success) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position, track index and player state whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedForConfig = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields. The title falls back to the no-title
     * string; artist, album, year, stream status and description each show heading, divider and
     * text only when the field is non-empty, and hide all three otherwise.
     */
    void updateTrackInfoViews() {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                      ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out,
                        // when the restored offset can be reached.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
    }

    /**
     * Runs each time a managed dialog is shown: id 2 refreshes the info fields, id 3 starts a
     * fetch for pendingItem with a task chosen by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are fetched only when their URI differs from lastFailedStreamUri. An
                // unchanged stream goes straight to the info dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewStreamUri(item.uri)) {
                        pendingItem = item;
                        // Live streams are queried with StreamInfoTask on the item's URI.
                        AudioCallbacks.Callback callback = new Audio455121_StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        activeTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // Other items share one listener; asset items are read through an
                    // AssetFileDescriptor, the rest go to MetadataTask by URI.
                    AudioLoadListener callback = new Audio455121_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback, new Audio455121_NoTrackInfo(this, item), new Audio455121_TrackInfoFailure(this));
                        activeTask = task;
                        try {
                            // Asset paths are relative to playlist.folder when it is set; folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String uri = item.uri;
                            String audioPath = playlist.folder;
                            if (audioPath != null && !"".equals(audioPath)) {
                                uri = audioPath + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            activeTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, AudioResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(callback, new Audio455121_NoTrackInfo(this, item), new Audio455121_TrackInfoFailure(this));
                        activeTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * This hook is called whenever the options menu is being displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu entry matching the persisted shuffle mode; repeat defaults to
                // the off entry unless ONE_TRACK or ALL_TRACKS is saved.
                ShuffleMode playlistMode = getSavedShuffleMode();
                MenuItem item = shuffleMenu.findItem(playlistMode == ShuffleMode.SEQUENTIAL
                                                     ? R.id.shuffle_mode_off
                                                     : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionAndSet and map to ringtone,
     * notification and alarm. pendingTrackIndex is read before the pending pair is cleared below,
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are reconsidered on return: an EXPANDED manager status triggers a
     * new expansion and SAVED a reload that accepts a file up to one day old; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio455121_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state read back in onCreate. The scroll offset is written only while the info
     * dialog is open; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the service and registers the three local receivers. The flags and null checks keep
     * a repeated onStart without an onStop from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind the audioService instance to this activity so we can get track
        // info, etc.

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the start action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.garlevel.alossi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlevel.alossi.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Service broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.garlevel.alossi.broadcast.STATE_CHANGED");
            filter.addAction("com.garlevel.alossi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlevel.alossi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlevel.alossi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlevel.alossi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.alossi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlevel.alossi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.alossi.Audio455121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlevel.alossi.Audio455121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlevel.alossi.Audio455121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlevel.alossi.Audio455121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlevel.alossi.Audio455121.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service state exists now; onServiceConnected draws them
        // again once the binding completes.
        refreshPlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, and unregisters the receivers. Nulling titleView
     * and seekBar forces fresh lookups and makes progressUpdater return at its next run.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio455121_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar colour other than -1 becomes the music-controls background, and the theme colour
     * goes to applyThemeColors, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Row click from the adapter; negative indices are ignored, others start playback of that row.
     */
    @Override
    public final void onItemClicked(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and its item id is the track index, which
     * onContextItemSelected decodes. A null item gets a generic header and no info entry; the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Track context items carry the track index as their item id and the action as their group
        // id, as set in populateContextMenu. An id of -1 is not a track item and goes to the
        // superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        switch (menuItem.getGroupId()) {
            // Info: stores the item and shows the progress dialog, whose onPrepareDialog starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone, notification and alarm share one path: without write-settings permission
            // the user is first sent to the system screen, otherwise the storage-permission step
            // runs. Each returns true at once; a disabled feature breaks out to the shared return
            // true.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            // Shares the row's description as plain text; a null playlist or item shows a toast
            // and no share intent is started.
            case 4:
                if (shareEnabled) {
                    String text = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            text = describeTrack(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityStateHelper.getAppName(this, appLabelResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(trackIndex);

                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (16, 17) act only when the service holds this playlist and the row is
            // its current track; otherwise the item is still reported as handled.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            // Rewinds a track: for the service's current track it seeks to 0 and resets cached
            // progress; for any other row it resets only cached progress, which needs the cache
            // service. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Downloads a cacheable, non-stream track, directly when the cache service is bound,
            // otherwise through an AudioCacheService intent with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                            return true;
                        } else {
                            intent = new Intent("com.garlevel.alossi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garlevel.alossi.extra.FROM_URI", item.uri);
                            intent.putExtra("com.garlevel.alossi.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; with it unbound the item is
            // reported handled without action.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Download-then-play: builds the play intent fired after the download, carrying the
            // track index, playlist id, manager prefix, title, and a PendingIntent that reloads
            // the saved playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes request code. PendingIntents
                        // that differ only in extras are treated as the same one, so the play
                        // intent and the playlist-load intent must not share a code.
                        int intentId = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        intent = new Intent("com.garlevel.alossi.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.garlevel.alossi.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.garlevel.alossi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.garlevel.alossi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.garlevel.alossi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455121_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.garlevel.alossi.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent =
                                Audio455121_PlaylistManager.createLoadIntent(this, "Audio455121_playlist.json");
                        intent.putExtra("com.garlevel.alossi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent p = PendingIntent.getService(this, intentId, intent, 0);
                        if (p != null) {
                            // The autoplay PendingIntent goes to the cache service directly when
                            // bound, else inside a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, p);
                            } else {
                                intent = new Intent("com.garlevel.alossi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garlevel.alossi.extra.FROM_URI", item.uri);
                                intent.putExtra("com.garlevel.alossi.extra.AUTOPLAY", true);
                                intent.putExtra("com.garlevel.alossi.extra.AUTOPLAY_INTENT", p);
                                startService(intent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                            return true;
                        } else {
                            intent = new Intent("com.garlevel.alossi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garlevel.alossi.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Any listed group that breaks out of the switch still reports the event as handled.
        return true;
    }

    /**
     * Stores the first fully visible row (0 when none) in the activity's private preferences, plus
     * the playlist's player-state name and current index; refreshPlaylistView reads "listIndex"
     * back. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int position = 0;
        int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visiblePosition != RecyclerView.NO_POSITION) {
            position = visiblePosition;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", position);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still survives a
     * save and restore.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Both time setters look the view up lazily and do nothing when the layout lacks it.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences,
     * which savePlaybackState and refreshPlaylistView use.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.garlevel.alossi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when none is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and preferences;
     * menu callers pass null text and get no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the accent colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the theme-colour tint set after the switch.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Persisted shuffle mode, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode playlistMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            playlistMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Reuses one Toast, replacing its text, and ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon in the accent colour; SHUFFLE keeps the current icon and
     * tints it with the theme colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = themeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the persisted modes; called after binding and after a playlist
     * arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Sets the mode on both the local and the service playlist. Switching to SHUFFLE reshuffles
     * the local one, and reshuffles the service one only when hasSameOrder does not report it as
     * linked to the local one.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean playlistsLinked = (playlist != null && servicePlaylist.hasSameOrder(playlist));
                if (!playlistsLinked) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. With no service, or one
     * holding another playlist, everything resets to 0:00 and no_track. Otherwise the bar's max is
     * the duration, the title is replaced only when unset or showing no_track, -1 position or
     * duration shows 0:00, and polling restarts while playing.
     */
    private void refreshPlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isServicePlayingThis()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String timeString = "0:00";
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                timeString = TimeFormatter.format(progress);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(timeString);

            timeString = "0:00";
            int duration = audioService.getDuration();
            if (duration != -1) {
                timeString = TimeFormatter.format(duration);
            }
            setTotalTime(timeString);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the service only when it plays this playlist, but the time text
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServicePlayingThis()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Zeroes the seek bar and current time when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The pause button is shown only when isPlaying is true and the service holds this playlist;
     * in every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlayPauseButton = false;
        if (isPlaying) {
            showPlayPauseButton = isServicePlayingThis();
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares playlists only: true whenever the service holds a playlist isSameAs the local one,
     * whatever its player state; false when the service or the local playlist is null.
     */
    private boolean isServicePlayingThis() {
        boolean isSame = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isSame = playlist.isSameAs(servicePlaylist);
            }
        }

        return isSame;
    }

    /**
     * Starts the timer that alternately hides and shows the current time.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking and forces the time visible, so it is not left hidden mid-cycle; nothing
     * happens before the time view has been looked up.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resource arrays. A base playlist with
     * path, source, saved modes and class-name id is handed over through a static setter before
     * the service starts; the intent carries the array ids, file name and save-after-expanding.
     * Results return as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.garlevel.alossi.Audio455121.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio455121_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Audio455121/playlist_875086_391844_455121";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        Audio455121_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455121_track_files);
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455121_track_titles);
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455121_track_descriptions);
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455121_track_types);
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", "Audio455121_playlist.json");
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved file, accepting it only up to the given age in
     * milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.garlevel.alossi.Audio455121.PlaylistManager.action.LOAD", null, this,
                Audio455121_PlaylistManager.class);
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", "Audio455121_playlist.json");
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is published to the manager's static slot before the SAVE intent starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garlevel.alossi.Audio455121.PlaylistManager.action.SAVE", null, this,
                Audio455121_PlaylistManager.class);
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", "Audio455121_playlist.json");
        Audio455121_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pushes a freshly loaded playlist to the service while keeping its track. If the service
     * playlist is neither identical to the local one nor isSameAs the new one, nothing changes.
     * Otherwise the service's index is reused when its item matches the service's current item,
     * else that item is searched in the new list by item, then by URI. A null service playlist
     * skips this and is simply replaced.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the index of the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // For example service index 3 holding the playing item is reused as 3; if
                    // index 3 holds another item, the playing item's position in the new list is
                    // used, and no index is set when it is not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Called by the fetch callbacks and error paths. Task state is cleared at once; then, on the
     * main looper, the progress dialog is removed, the trackInfo fields are filled and the info
     * dialog is opened.
     */
    void showTrackInfo(final AudioItem item, final AudioResult info) {
        activeTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // With stream metadata the title gets the stream title after a blank line, and
                    // the status text lists online state, current and total listeners, peak,
                    // maximum and bitrate on separate lines.
                    if (info != null && info != AudioResult.empty()) {
                        String LINE_SEPARATOR = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                                      : getString(R.string.metadata_status_offline)) +
                                LINE_SEPARATOR +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerTotal) +
                                LINE_SEPARATOR +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                LINE_SEPARATOR +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                LINE_SEPARATOR +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so updateTrackInfoViews hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI different from lastFailedStreamUri; while that field is null every
     * non-null URI counts as new.
     */
    private boolean isNewStreamUri(String uri) {
        return (uri != null && !uri.equals(lastFailedStreamUri));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Treats an unavailable TelephonyManager as having telephony; only an explicit PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The same listener receives OK and Cancel; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        final Context context = this;
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshSpinning
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start once the menu item becomes available
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row, then handles autoplay. A
     * requested track plays only when the service is stopped, or paused on a different playlist;
     * requests are consumed only when both playlist and service exist, otherwise they wait for
     * onServiceConnected.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
        if (adapter1 == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455121));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) adapter1);
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isLinked = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLinked)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isLinked = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLinked)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Builds the analytics event name from the activity type.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";   // e.g., "audio_event"
    }

    /**
     * Sets the local cursor, then plays the row through the service. The item comes from the
     * adapter, so nothing is sent when the list has no adapter or the index has no item; if the
     * binding is not up yet, the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentAudioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (currentAudioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garlevel.alossi.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Stores the pending action, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, answered in onActivityResult, while Cancel or
     * back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garlevel.alossi"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Second permission step. Granted storage permission starts the ringtone service right away
     * and clears the pending pair. Otherwise the system request is made, after a rationale dialog
     * when one is called for, and the answer reaches onRequestPermissionsResult with the same
     * code.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        switch (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            case PackageManager.PERMISSION_GRANTED:
                switch (requestCode) {
                    case 1:
                        startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;

                    case 2:
                        startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;

                    case 3:
                        startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                }
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;

            case PackageManager.PERMISSION_DENIED:
            default:
                // Show an explanation first if needed, otherwise request the permission directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String msg = getString(R.string.file_save_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode is read when OK is pressed, not when
                                    // the dialog was built.
                                    ActivityCompat.requestPermissions(Audio455121.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                    showConfirmDialog(msg, listener, cancelListener);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      requestCode);
                }

                // Permission request is pending.
                break;
        }
    }

    /**
     * Resolves the foreground colour and tints the controls. -1 takes it from the toolbar theme,
     * and keeps the previous value when no toolbar theme resolves; other values are used as given,
     * and opaque white, also -1 as an int, selects the theme colour too. accentColor is dimmed by
     * getDimmedColor when a toolbar theme exists, else equals themeColor.
     */
    private void applyThemeColors(int desiredFgColor) {
        if (desiredFgColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            }
        } else {
            themeColor = desiredFgColor;
        }
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarTheme), themeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, a
     * non-stream track, and for ringtones telephony. Each failure shows a toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        boolean exists = playlist.isValidIndex(trackIndex);
        if (exists) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else {
            // WiFi-only devices have no telephony capability
            if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.garlevel.alossi.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.garlevel.alossi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.garlevel.alossi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int msgId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(msgId);
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime grant for writing system settings, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Formats a share line. With a title: the title, then artist, album and year in parentheses
     * separated by commas, then the URI for remote items; title "Song", artist "Ann", year "1999"
     * gives "Song (Ann, 1999)". Without a title the URI alone is used. The result is wrapped in
     * the listening_to string, so a null item yields that string around empty text.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                msg = title;
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingThis()) {
                return;
            }

            if ("com.garlevel.alossi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garlevel.alossi.extra.STATE");
                intent.getIntExtra("com.garlevel.alossi.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and pause button and zeroes the time; Playing
                // redraws everything; Paused shows play and starts blinking; Stopped resets the
                // bar and blanks a real title.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // After any state change the rows are redrawn so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garlevel.alossi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.garlevel.alossi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.garlevel.alossi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.garlevel.alossi.extra.NOW_PLAYING_TEXT");
                if (title == null || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.garlevel.alossi.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.garlevel.alossi.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Adopts playlists produced by the playlist manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garlevel.alossi.Audio455121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Linked means the service exists and holds either no playlist or one isSameAs the
                // current local one; it is computed before playlist is replaced. When true
                // audioService is non-null, so the later setPlaylist call is reached only with a
                // service.
                boolean isLinked = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isLinked = false;
                }
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                // The loaded playlist takes the persisted modes, is synced to the service, shown,
                // and saved back through the manager.
                Playlist newPlaylist = Audio455121_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (isLinked) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isServicePlayingThis()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.garlevel.alossi.Audio455121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.garlevel.alossi.Audio455121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isLinked = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isLinked = false;
                }
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio455121_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isLinked) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.garlevel.alossi.Audio455121.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistState = intent.getStringExtra("com.garlevel.alossi.PlaylistManager.extra.STATUS");

                // Only an expansion failure changes the screen, by ending refresh progress.
                if (playlistState != null) {
                    PlaylistStatus pState = PlaylistStatus.valueOf(playlistState);
                    switch (pState) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; it reads the
     * action without changing any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.garlevel.alossi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garlevel.alossi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache records with the playlist and the player off the main thread, reading
     * everything through the activity field. doInBackground returns true when any record changed,
     * and onPostExecute then redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio455121 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean result = false;

            // Without a playlist or a bound cache service nothing is reconciled and false is
            // returned.
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isQueueEnabled();

                // With a service, the current track is known only when the service holds this
                // playlist; otherwise currentTrack is AudioItem.empty(), against which each row is
                // compared.
                if (activity.audioService != null) {
                    boolean linked = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = linked ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked per item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem status = activity.cacheService.getCacheItem(uri);
                                // A flagged record whose file no longer exists, or with caching
                                // off, is unflagged; a DOWNLOADED record becomes flagged if its
                                // file exists and resets to NONE if not.
                                if (status.flagged) {
                                    boolean hasFile = storageAvailable && activity.hasCachedFile(status.fileName);
                                    if (!hasFile) {
                                        activity.cacheService.setFlagged(uri, false);
                                        result = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = storageAvailable && activity.hasCachedFile(status.fileName);
                                    if (hasFile) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = status.state;
                                // Queued records are downloaded when queueing is allowed; a record
                                // marked PLAYING or STREAMING that is not the service's current
                                // track becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!linked || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track gets PLAYING, STREAMING or PAUSED from
                            // the player; any other player state leaves it unchanged.
                            if (linked && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem status = activity.cacheService.getCacheItem(uri);
                                if (status.flagged) {
                                    boolean hasFile = storageAvailable && activity.hasCachedFile(status.fileName);
                                    if (!hasFile) {
                                        activity.cacheService.setFlagged(uri, false);
                                        result = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = storageAvailable && activity.hasCachedFile(status.fileName);
                                    if (hasFile) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a task that was not cancelled, changed something, and
            // still has a list to redraw.
            Boolean updateNeeded = (Boolean) result;

            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
