/*
 * Shows a fixed audio playlist built from resource arrays, with play, pause, next, previous,
 * shuffle and repeat controls, a seek bar, track-info dialogs and per-track context actions.
 * onStart binds to AudioService and registers local broadcast receivers; onStop unbinds and
 * unregisters them. On connect, the service either gets the activity's playlist or, when both hold
 * the same playlist, the activity adopts the service's copy. Expandable playlists go through
 * Audio546039_PlaylistManager: intents go out with startService, and results come back as
 * broadcasts that swap in the new playlist. Shuffle and repeat modes live in shared preferences
 * and are re-read whenever needed.
 */
package com.miritix.winniemashaba;

import android.Manifest;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for the PlaylistAdapter it creates in refreshList.
 */
public class Audio546039 extends AndromoActivity
        implements View.OnClickListener
        , PlaylistAdapter.PlaylistItemClickListener
        , PlaylistAdapter.PlaylistContextMenuListener
{
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Set by onToolbarSwatchReady when a real swatch colour arrives, and used there as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even if the title view was missing. It is saved under
     * "StatusText" and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * it can still point at the service while serviceBound is false; most callers guard it with a
     * null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects. Every cache action in onContextItemSelected
     * falls back to a startService intent, or does nothing, while it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so a stopped
     * screen never gets its onPostExecute redraw.
     */
    private PlaylistCacheSyncTask cacheTask;

    /**
     * -1 means "not resolved yet"; onCreate resolves it once through AppInfo, and the share
     * actions use it to build the fallback "listening to" text.
     */
    int appNameResId = -1;

    /**
     * Ringtone request code waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1
     * none. It survives the explanation dialog, the system settings round trip and the runtime
     * permission prompt.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index paired with pendingPermissionRequest, -1 when nothing waits; both are reset
     * together on every cancel, denial or finished request.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Root of the track-info layout, inflated once by onCreateDialog for dialog 2 and filled by
     * onPrepareDialog each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view. It is saved with the instance state, restored
     * by a posted scrollTo, and reset to 0 when a new track's info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start. It is saved as a parcelable, so after
     * recreation onCreate treats the info dialog as showing and forces a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Async metadata or stream-stats lookup for dialog 3; cancelled by the progress dialog's
     * cancel listener and by onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Stored under the "LastBad7Html" key. A live stream whose URI equals this string skips the
     * stats fetch and shows empty stats instead.
     */
    volatile String lastFetchedHtml;
    /**
     * True when the resource tracks need expanding through the playlist manager. That enables the
     * load/save/expand flow in onCreate, onRestart, onStop and the refresh menu.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or list refresh plays track 0, unless an explicit
     * autoPlayTrack is set; both places clear it once it is used.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu has not been created yet or the refresh entry was
     * removed; updateRefreshMenu relies on that null to postpone the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * One reusable Toast, so that rapid showToast calls replace the visible text instead of
     * queueing one toast per message.
     */
    private Toast toast = null;

    /**
     * ARGB colour for the main controls, here mostly opaque white; applyThemeColors replaces it
     * with a toolbar-derived colour.
     */
    private int defaultIconColor = 0xdfffffff;
    /**
     * Colour for the shuffle and repeat indicators; applyThemeColors derives it from the toolbar
     * colour and defaultIconColor.
     */
    private int activeIconColor = 0xdfffffff;
    /**
     * True between onServiceConnected and unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; together with serviceBound, it keeps onStart from
     * binding a second time while a bind is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Together with the next four flags, these switches decide which context-menu entries exist
     * and whether share appears as an action.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Set when a refresh was requested before refreshMenuItem existed, so onCreateOptionsMenu can
     * put the spinner on the item later; it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh entry in the options menu; it is true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. OK and cancel clear it, and
     * it is saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Blink phase read and then flipped by each run of titleBlinkTask.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Bound to the thread that builds the activity, the main thread, so runnables posted from
     * metadata callbacks touch views and dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation when onCreate ran.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; the first place
     * that can play it, service connect or refreshList, plays it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * The playlist this screen shows. It may be replaced by the service's instance on connect, or
     * by the manager's playlist after a load or expansion.
     */
    private Playlist playlist;

    private AudioCacheController cacheController;

    // Views and view state
    private SeekBar seekBar;
    /**
     * Like the other view fields, looked up lazily on first use; titleView and seekBar are nulled
     * in onStop and found again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;

    private ImageButton pauseButton;


    // Service connection for audio playback service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs when the bind finishes: it stores the service, syncs the UI, decides which playlist
        // instance both sides share, then plays any pending auto-play track.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, and get() can yield null, so every
            // later use below checks audioService first.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist logic, so the seek bar, time labels and
            // title reflect whatever the service is already doing.
            refreshPlaybackUi();

            // Reconnecting while this playlist is paused restarts the blinking time label,
            // matching what a Paused broadcast would have done.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(titleBlinkTask != null)
                    titleBlinkTask.start();
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks simply takes this screen's playlist; starting at
                // position 0 with auto-resume off keeps it from jumping into an old position.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist))
                {
                    // When both hold the same playlist, the activity switches to the service's
                    // instance, so the current index and player state are shared and the adapter
                    // shows the same object.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-play waits until here because playTrack needs a live audioService. The
                // pending values are cleared so a later reconnect does not replay the track.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService and serviceBinding keep their values
            // until onDestroy and onStop.
            serviceBound = false;
        }
    };

    // Service connection for audio caching service
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Once the cache service connects, it is pointed at the shared cache file, and the entries
        // of this screen's own cache file are folded into it.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio546039_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // With this flag false, onStop and the cache paths no longer treat the cache service
            // as bound.
            cacheServiceBound = false;
            // Clears the cache controller because it depended on the now-lost service.
            // audioCacheService itself is not cleared.
            cacheController = null;
        }
    };

    // Blinks the current time while playback is paused
    private TitleBlinkTimer titleBlinkTask = new TitleBlinkTimer(new Runnable()
    {
        // Each run applies the current phase and then flips it. titleBlinkVisible starts false, so
        // the first run hides the current-time label, the second shows it, and so on.
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item. Example: title "Song", no album, artist "A", year "1999"
     * becomes "Song (A, 1999)". A shareable URI is appended after a space, and a track without a
     * title uses its URI alone.
     */
    private String describeItem(AudioItem item)
    {
        String trackDesc = "";

        if(item != null)
        {
            String title = item.title;

            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty; with none of them the title stands alone.
                if(showAlbum || showArtist || showYear)
                {
                    title += " (";

                    if(showAlbum)
                    {
                        title += album;

                        if(showArtist)
                            title += ", " + artist;
                        if(showYear)
                            title += ", " + year;
                    }
                    else if(showArtist)
                    {
                        title += artist;

                        if(showYear)
                            title += ", " + year;
                    }
                    else if(showYear)
                        title += year;

                    title += ")";
                }

                trackDesc = title;

                // Only items that report a shareable URI get it appended, so the share text does
                // not carry other kinds of paths.
                if(item.hasShareableUri())
                {
                    if(trackDesc.length() > 0)
                        trackDesc += " ";

                    trackDesc += item.uri;
                }
            }
            else
            {
                // Untitled items fall back to the raw URI; if that is empty too, trackDesc stays
                // "".
                String fileUri = item.uri;
                if(fileUri != null && fileUri.length() > 0)
                    trackDesc = item.uri;
            }
        }

        // The description goes through the listening_to format string, so the caller receives
        // formatted text even when trackDesc is empty.
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Row taps go straight to playTrack; negative positions, such as a row no longer bound, are
     * ignored.
     */
    @Override
    public final void onPlaylistItemClick(int index)
    {
        if(index < 0)
            return;

        playTrack(index);
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track index, so onContextItemSelected can decode both
     * from one MenuItem.
     */
    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int menuItemIndex)
    {
        if(this.playlist != null && playlist.isValidIndex(menuItemIndex))
        {
            AudioItem item = playlist.getItem(menuItemIndex);
            // A null item still gets a generic header and the sound/share entries, but no
            // track-info entry.
            if(item == null)
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            else
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            }

            // The ringtone entry appears only on devices that report a phone radio; setRingtone
            // checks this again for the ringtone type.
            if(showRingtoneMenu && hasTelephony())
                menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);

            if(showNotificationMenu)
                menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);

            if(showAlarmMenu)
                menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if(showShareMenu)
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the track from the item id and the action from the group id. Groups 11 to 19 are
     * handled here along with those this activity adds; any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        if (trackIndex != AdapterView.INVALID_POSITION)
        {
            int groupId = item.getGroupId();

            // Track info only records the item and shows dialog 3; onPrepareDialog for that id
            // starts the actual lookup.
            if (groupId == 6) //context_menu_track_info
            {
                // Track Info
                if(this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;

                        showDialog(3);
                    }
                }

                return true;
            }

            Intent shareIntent = null;
            Toast toast;

            switch (groupId)
            {
                case 1: //context_menu_ringtone.xml
                    // Set as ringtone
                    if (showRingtoneMenu)
                    {
                        // On Android M and later, writing system sounds needs the WRITE_SETTINGS
                        // grant. Without it, the explanation dialog sends the user to the system
                        // screen, and onActivityResult resumes the request.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;

                case 2: //context_menu_ringtone.xml
                    // Set as notification sound
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;

                case 3: //context_menu_ringtone.xml
                    // Set as alarm sound
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;

                case 4: //context_menu_ringtone.xml
                    // Share
                    if (showShareMenu)
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null)
                            {
                                // An empty description falls back to "listening to <app name>";
                                // the text goes out as a plain-text ACTION_SEND.
                                String shareText = describeItem(audioItem);

                                if(shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 11: //context_menu_external_track.xml
                    // Cache and play
                {
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Cache-and-play applies only to items that can be cached and are not live
                        // streams; other items fall through silently.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes keep this PendingIntent and the load
                            // PendingIntent below apart, since flags 0 would otherwise let an
                            // equal, existing PendingIntent be reused.
                            int requestCode = PendingRequestIds.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            // This play intent is fired later, once the download completes, so it
                            // carries everything the service needs on its own: index, player type,
                            // playlist id, manager prefix and optional title.
                            Intent playIntent = new Intent("com.miritix.winniemashaba.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.miritix.winniemashaba.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYER_TYPE", 0);

                            if(currentPlaylist != null)
                                playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_ID", currentPlaylist.id);

                            playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_MANAGER_PREFIX", Audio546039_PlaylistManager.getActionPrefix());

                            if(title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.miritix.winniemashaba.extra.TITLE", title);
                            }

                            // A PendingIntent for loading the saved playlist JSON rides along, so
                            // the service can load the playlist itself when it starts playback.
                            Intent loadIntent = Audio546039_PlaylistManager.createLoadIntent(this, "Audio546039_playlist.json");

                            playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_LOAD_INTENT"
                                    , PendingIntent.getService(this, PendingRequestIds.next()
                                    , loadIntent, 0));


                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoPlayIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carrying the same autoplay PendingIntent starts the cache
                                // service.
                                if(audioCacheService != null)
                                    audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.miritix.winniemashaba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(downloadIntent);
                                }
                            }
                            else
                            {
                                // Reached when no play PendingIntent was returned; nothing is
                                // downloaded in that case.
                                toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
                break;

                case 12: //context_menu_external_track.xml
                    // Cache
                {
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Plain caching has the same eligibility rules as cache-and-play, but
                        // requests no playback afterwards.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.miritix.winniemashaba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.miritix.winniemashaba.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

                case 13: //context_menu_external_track.xml
                    // Remove From Cache
                {
                    // Removing from the cache needs the bound service; without it the action does
                    // nothing, unlike the other cache actions.
                    if(this.playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

                case 19: //context_menu_external_track.xml
                    // Clear Cache
                {
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Deleting a cached copy also works unbound, through a DELETE intent
                            // to the cache service.
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.miritix.winniemashaba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.winniemashaba.extra.FROM_URI", audioItem.uri);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

                case 14: //context_menu_external_track.xml
                case 15: //context_menu_track.xml
                    // Play
                {
                    // Both play entries go through playTrack, which also makes the track current
                    // in the playlist.
                    playTrack(trackIndex);
                }
                break;

                case 16: //context_menu_track.xml
                    // Pause
                {
                    // Pause is sent only when the service is playing this playlist and the chosen
                    // row is its current track, so pausing another row's menu does nothing.
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseService);
                    }
                }
                break;

                case 17: //context_menu_track.xml
                    // Stop
                {
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopService);
                    }
                }
                break;

                case 18: //context_menu_track.xml
                    // Rewind
                {
                    // Rewind works in two ways. On the current track of the playing playlist, it
                    // seeks the service to 0 and zeroes the cached progress. On any other track,
                    // only the cached progress is zeroed, and only when the cache service is
                    // bound.
                    if(audioService != null && playlist != null)
                    {
                        boolean handled = false;

                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if(audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                            handled = true;
                        }
                        else if(audioCacheService != null)
                        {
                            // If not playing, just set the track's position in the cache
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }

                        // Rows are redrawn only when a position was actually reset, so the list
                        // shows the new progress.
                        if(handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                // Unknown groups go to the superclass; every recognised group reports true, even
                // when its checks skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // Items with INVALID_POSITION as their id carry no track, so the superclass handles them.
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and refresh state,
     * and then picks the playlist source: load the saved copy, build it from resources, or wait
     * for the busy playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio546039_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            // setInflatedId(NO_ID) leaves the id of the inflated layout's root as declared in that
            // layout, instead of overriding it with a stub-supplied id.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedControls = viewStub.inflate();

            if (inflatedControls == null)
                viewStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must contain R.id.recycler: the result is used without a null check, and
        // playTrack, refreshList and the receivers dereference it later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the name resource is resolved only once per instance.
        if(this.appNameResId == -1)
            this.appNameResId = AppInfo.getAppNameResId(this);

        Playlist savedPlaylist = null;

        // This local copy also becomes true when a lookup was pending. In that case the load below
        // is forced to be fresh, while the field keeps the exact saved value.
        boolean showingTrackInfo = false;


        // Restore the track info dialog state and the refresh state
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The restore keys mirror those written in onSaveInstanceState; missing strings come
            // back as null and a missing scroll position as 0.
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes back onto the title view at once, before the service
            // connects and possibly replaces it.
            if(statusText != null)
                setTrackTitle(statusText);

            // The two refresh flags are restored under their saved keys:
            // "StartProgressWhenActionReady" for refreshInProgress and "NeedRefreshAction" for
            // refreshNeeded.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null)
        {
            // -1 when the extra is absent, which means no auto-play; the first service connection
            // or list refresh consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is idle, this screen starts the work itself. When it is already loading
        // or expanding, its broadcast will deliver the playlist later.
        if(!Audio546039_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track types and files arrays; the expandable path fills the list
            // asynchronously, the other builds it right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546039_track_types, R.array.Audio546039_track_files);


            // The playlist has items that need expanding, so load the saved copy.
            if(playlistExpandable)
            {
                this.refreshNeeded = true;

                // Load the playlist from the saved file. Set the max age to 0 if showing track info (to force a reload).
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;

                // The default age is 24*60*60*1000 = 86,400,000 ms, one day, which fits easily in
                // int before widening to long. A showing or pending info dialog forces age 0, so
                // the saved copy is not reused.
                if(showingTrackInfo)
                    maxAgeMillisecs = 0;

                this.loadPlaylist(maxAgeMillisecs);
            }
            else
            {

                // Non-expandable playlists are built synchronously from the four resource arrays
                // under the fixed playlist name, using the stored shuffle and repeat modes.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio546039/playlist_987761_861315_546039";

                // fromResources returns the builder that produces the tracks, and the creation
                // settings are applied to that returned builder before build.
                Playlist.Builder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio546039_track_files, R.array.Audio546039_track_titles, R.array.Audio546039_track_descriptions, R.array.Audio546039_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                trackBuilder.playOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                savedPlaylist = trackBuilder.build();

                this.playlist = savedPlaylist;

                // The adapter is bound immediately; auto-play inside refreshList waits until the
                // service is connected.
                this.refreshList();
            }
        }
        else
        {
            // On a cold start the expandable flags are recomputed here; after recreation the
            // restored values are kept.
            if(savedInstanceState == null)
                this.refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio546039_track_types, R.array.Audio546039_track_files);

            // While the manager is expanding, the refresh spinner is requested, or deferred until
            // the menu item exists.
            if(Audio546039_PlaylistManager.isExpanding(this))
                this.updateRefreshMenu();
        }



        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded once per creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
            displayRotation = display.getRotation();

        // -1 means "no swatch yet", so colours come from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any running info lookup and stops the blink timer before the activity goes away; the
     * service reference is dropped as well.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        titleBlinkTask.stop();

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * On return from the background, an expandable playlist is brought up to date from the manager
     * status: EXPANDED triggers a new expansion, SAVED reloads the one-day-old copy, and any other
     * status leaves it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If the playlist is expandable, expand or reload it depending on the playlist manager's status.
        if(playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio546039_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist((long)24 * 60 * 60 * 1000); // maxAgeMillisecs
        }
    }


    /**
     * Saves the dialog and refresh state under the keys onCreate reads back; the pending item is
     * stored only when a lookup is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", this.lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog view exists; otherwise the last
        // stored trackInfoScrollY is not written.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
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

        // Refresh flags are saved under the same keys onCreate reads, so a recreated screen can
        // show the spinner again once the menu is built.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Each pause stores the list position, player state and current track, and clears the
     * configuration-change flag.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns whatever the shared static checker reports for the "material" parent.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds to the audio service with a START intent and registers the service, ringtone and
     * playlist-manager receivers with the local broadcast manager. Every registration is
     * null-guarded, and onStop unregisters and nulls each one, so a start/stop cycle never
     * registers twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if(!serviceBound && !serviceBinding)
        {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.miritix.winniemashaba.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.miritix.winniemashaba.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // State, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless this playlist is the one playing.
            IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.winniemashaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.winniemashaba.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.winniemashaba.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.winniemashaba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.winniemashaba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            // All five playlist-manager outcomes go to one receiver, which acts on loaded,
            // not-loaded, expanded and error.
            IntentFilter filter = new IntentFilter("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }



        // Runs right after the bind request, usually before the connection arrives, so it mostly
        // shows the idle "no track" state until onServiceConnected refreshes again.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache task,
     * unbinds even a pending bind, unregisters every receiver and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the expandable playlist unless the playlist manager is still busy with it
        if(this.playlistExpandable && !Audio546039_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only binding is also required: bindService was called with this
        // connection even though it has not connected yet.
        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again the next time they are needed, since their fields are nulled
        // here.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Routes the control buttons. Play, pause and stop talk to the service; previous and next go
     * to the service only when it plays this playlist, and otherwise move the local selection.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;

        Intent playIntent;

        int vId = v.getId();

        if(vId == R.id.play)
        {
            if(audioService != null)
            {
                // Play gives the service this screen's playlist and asks it to play the current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.miritix.winniemashaba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYER_TYPE", 0);

                startService(playIntent);
            }
        }
        else if(vId == R.id.pause)
        {
            if(audioService != null)
            {
                playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if(vId == R.id.stop)
        {
            if(audioService != null)
            {
                playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if(vId == R.id.prev)
        {
            // Previous and next skip through the service while this playlist plays. Otherwise they
            // only move the playlist's current index and redraw the rows, without starting
            // playback.
            if(this.isPlayingThisPlaylist())
            {
                playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if(vId == R.id.next)
        {
            if(this.isPlayingThisPlaylist())
            {
                playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if(vId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode,
            // with a toast naming the new state.
            if(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(vId == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch(mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio546039_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    /**
     * Managed dialogs get a fresh prepare on every showDialog. For id 2 the stored info fields are
     * written into the view; for id 3 the metadata lookup for pendingTrackInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            // Track info dialog
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Each section (artist, album, year, stream stats, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View lineDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(R.id.album_heading);
                lineDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(R.id.year_heading);
                lineDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(R.id.description_heading);
                lineDivider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the newly filled text has been laid out and the scroll range
                        // exists.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if(lineDivider != null)
                        lineDivider.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // Getting track info dialog
            final AudioItem audioItem = pendingTrackInfoItem;
            // Without a pending item the lookup is skipped and an error toast is posted instead.
            if(audioItem != null)
            {
                // Live streams fetch stream stats, unless their URI equals lastFetchedHtml; in
                // that case the dialog opens at once with empty stats.
                if(audioItem.type.isLiveStream())
                {
                    boolean badHtmlPage = isDifferentFromLastBadHtml(audioItem.uri);

                    if(badHtmlPage)
                    {
                        pendingTrackInfoItem = audioItem;

                        ShoutcastStatsFetcher streamInfoTask = new ShoutcastStatsFetcher(new ShowTrackInfoCallback(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastStats.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = audioItem;

                    InfoCallback callback = new TrackInfoLoadedCallback(this, audioItem);

                    // Asset tracks are opened from the APK's assets, prefixed by the playlist's
                    // audio folder when one is set; for example folder "music" and URI "a.mp3"
                    // become "music/a.mp3".
                    if(audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String filePath = audioItem.uri;

                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                filePath = audioFolder + "/" + filePath;

                            // An asset that cannot be opened clears the task and pending item and
                            // posts a runnable that shows default info for the item.
                            assetTask.execute(getAssets().openFd(filePath));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if(handler != null)
                            {
                                // The fallback is posted, so it runs on the handler thread after
                                // this prepare call returns.
                                handler.post(new TrackInfoDefaultRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset tracks are read from their URI by a file metadata task that
                        // reports through the same callback.
                        FileMetadataTask trackInfoTask = new FileMetadataTask(callback);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(audioItem.uri);
                    }
                }

                // The early return keeps the error toast below from appearing when a lookup has
                // started.
                return;
            }

            if(handler != null)
            {
                handler.post(new ErrorToastRunnable(this));
            }
        }
    }

    /**
     * Creates the two managed dialogs. Id 2 is an alert with the inflated info layout, and both OK
     * and cancel clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel
     * stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if(id == 2)
        {
            // Track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
        }
        else if(id == 3)
        {
            // Getting track info dialog
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancel track info task
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        // Removing the dialog makes the next showDialog(3) create and prepare it
                        // again, which starts a new lookup.
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the options menu. Share becomes a toolbar action when allowed, and refresh stays only
     * when a refresh can be needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // If a refresh began before the menu existed, its spinner is attached now that the refresh
        // item is known.
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshInProgress)
                updateRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.PlayOrder playMode = getShuffleMode();
                int menuItemId = (playMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                // OFF is the fallback id before the switch, so the variable is always assigned.
                menuItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options-menu actions. Only items that set returnVal stop here; the shuffle entries
     * and repeat entries without a playlist still fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Toast toast;
        boolean returnVal = false;

        switch(item.getItemId())
        {
            case R.id.refresh:
                // Refresh shuffle playlist
            {
                // The list position is stored before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();
            }

            returnVal = true;
            break;

            case R.id.stop:
                // Stop
                if(audioService != null)
                {
                    Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopService);
                }


                returnVal = true;
                break;

            case R.id.goto_current_track:
                // Go to current track
                toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                returnVal = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat off
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat single
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat all
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnVal = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle off/sequential
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:
                // Shuffle on
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);

                break;

            case R.id.share:
                // Share
            {
                returnVal = true;

                String shareText = "";

                // When the service has a prepared track, its now-playing text (unless it is the
                // no_track text) plus any shareable URI forms the share text. Otherwise the
                // playlist's current item is described.
                if(audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasShareableUri())
                    {
                        if(shareText.length() > 0)
                            shareText += " ";

                        shareText += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = describeItem(playlist.getCurrentItem());

                // An empty share text falls back to "listening to <app name>".
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
            }
            break;
        }

        if(returnVal)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * The request code equals the ringtone code (1 ringtone, 2 notification, 3 alarm), so a grant
     * applies that type to the remembered track. The pending values are cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;

        pendingPermissionTrack = -1;
    }

    /**
     * Request code 50 marks the return from the WRITE_SETTINGS screen. If the grant was given, the
     * remembered request resumes; otherwise the pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50) //Settings.ACTION_MANAGE_WRITE_SETTINGS
        {
            if(canWriteSettings())
            {
                // The flow resumes through setRingtoneWithPermission, so the storage permission
                // check still follows.
                if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and its current index in the activity-private preferences. commit writes them
     * synchronously.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }



    /**
     * Compares with isSamePlaylist, not identity, so an equal playlist held by the service counts
     * as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Drops the running lookup, its item and the fields of the track shown before.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * The dialog of a new track opens scrolled to its top.
     */
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built anew on its next show, so its views take the fields just set.
     */
    void refreshTrackInfoViews()
    {
        removeDialog(2);
    }

    /**
     * True only for a non-null URI that differs from lastFetchedHtml. For example, a stream whose
     * URI equals that string, or a null URI, skips the fetch and shows empty stats.
     */
    private boolean isDifferentFromLastBadHtml(String fileUri)
    {
        return (fileUri != null && !fileUri.equals(this.lastFetchedHtml));
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon and the active colour; SHUFFLE keeps the
     * current drawable and uses defaultIconColor.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder playMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            int color;

            switch(playMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                break;

                case SHUFFLE:
                    color = this.defaultIconColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF gets the plain repeat icon in the active colour, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon; the colour filter applied last decides each final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            int color;

            switch(repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.defaultIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = defaultIconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * A primaryColor of -1 means "derive from the toolbar theme": the contrast colour of the
     * toolbar colour becomes the default. The indicators then get an inactive colour computed from
     * the toolbar colour and that default.
     */
    private void applyThemeColors(int primaryColor)
    {
        int textColor = primaryColor;
        // With no toolbar theme and primaryColor -1, defaultIconColor keeps its previous value.
        if(primaryColor != -1)
            this.defaultIconColor = textColor;
        else
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                textColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
                textColor = ThemeUtils.getContrastColor(textColor);
                this.defaultIconColor = textColor;
            }
        }

        activeIconColor = defaultIconColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            textColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
            activeIconColor = ThemeUtils.getInactiveColor(textColor, defaultIconColor);
        }

        // Play, pause, previous, next and the time and title texts use defaultIconColor, while
        // shuffle and repeat start in the dimmer activeIconColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(defaultIconColor);

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(defaultIconColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(defaultIconColor);
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged; the primary colour is still
     * passed on, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
    {
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Remembers the request, then asks the user. OK opens this app's WRITE_SETTINGS screen with
     * request code 50; Cancel, dismissal or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI makes the settings screen open on this app's
                                // own entry.
                                permIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(permIntent, 50); //Settings.ACTION_MANAGE_WRITE_SETTINGS
                            }
                            break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Needs write-external-storage before setting a sound. Without it, the runtime request is
     * made, after an explanation dialog when Android advises one, and onRequestPermissionsResult
     * finishes the job.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, so onRequestPermissionsResult can map it
                                        // back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio546039.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            return;
        }

        // With storage permission already held, the code maps straight to a RingtoneManager type;
        // codes outside 1 to 3 do nothing, and the pending values are then cleared.
        switch(requestCode)
        {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Validates before handing off: storage must be mounted, the playlist and index valid, the
     * item not a live stream, and ringtones need telephony. Each failure shows its own toast; the
     * actual work runs in SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(this.playlist != null)
            {
                AudioItem audioItem = null;

                if(this.playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);

                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();

                        return;
                    }

                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();

                        return;
                    }

                    // The service receives the item, the playlist's audio folder and the type; it
                    // answers through local broadcasts that SetRingtoneReceiver gets.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.miritix.winniemashaba.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and setRingtone only passes the three supported types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Registered in onStart so the ringtone service's replies arrive while this screen is visible.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Neither RINGTONE_SET nor ERROR changes this screen.
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * means no phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M the permission is granted at install time, so it is treated as granted.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * One listener serves both OK and Cancel, which is why each caller switches on the button id
     * it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to load the saved playlist JSON if it is no older than maxAgeMillisecs; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.miritix.winniemashaba.Audio546039.PlaylistManager.action.LOAD", null, this, Audio546039_PlaylistManager.class);
        intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546039_playlist.json");
        intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        this.startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service is started after the slot is filled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.miritix.winniemashaba.Audio546039.PlaylistManager.action.SAVE", null, this, Audio546039_PlaylistManager.class);
        intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546039_playlist.json");

        Audio546039_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }


    /**
     * Without a menu item yet, only refreshInProgress is set, and onCreateOptionsMenu attaches the
     * spinner later. With an item, the spinner goes on now and the flag becomes false.
     */
    private void updateRefreshMenu()
    {
        refreshInProgress = (refreshMenuItem == null);

        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    /**
     * Clears the spinner and the pending flag, so a menu built later does not bring the spinner
     * back.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshInProgress = false;
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                // Called before comparing playlists.
                Playlist.ensureInitialized();

                // When the service already holds this screen's exact instance there is nothing to
                // map. When it holds a different playlist, the new one is not handed over at all.
                if(!servicePlaylist.isSameObject(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int newPosition = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only while its item matches what the service
                    // is playing. Otherwise the playing item is searched in the new list, first by
                    // item and then by URI; for example, if it now sits at row 4, index 4 becomes
                    // current.
                    if(newPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            newPosition = newPlaylist.indexOf(currentItem);
                            if(newPosition == -1)
                                newPosition = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            newPosition = -1;
                    }

                    // Make the track that's playing now the "current" track of the loaded playlist.
                    if(newPlaylist.isValidIndex(newPosition))
                        newPlaylist.setCurrentIndex(newPosition);
                }

                // The new playlist takes the service's player state, so row rendering matches what
                // is playing.
                newPlaylist.playerState = audioService.getState();
            }

            // A service with no playlist also gets the new one here, with its start position reset
            // to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Takes the playlist manager's results. Loaded and expanded playlists replace this screen's
     * playlist; "not loaded" starts an expansion; an expansion error clears the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service exists and
                // either has no playlist or has the same playlist as the old one, so it may take
                // the new list.
                boolean mergeLists = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio546039.this.getRepeatMode();
                Playlist.PlayOrder shuffleMode = Audio546039.this.getShuffleMode();

                Playlist savedPlaylist = Audio546039_PlaylistManager.getCurrentPlaylist();

                if(savedPlaylist != null)
                {
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if(mergeLists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Loading can finish while this playlist is paused, so the blinking time label
                    // is restarted to match a Paused state.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(titleBlinkTask != null)
                            titleBlinkTask.start();
                    }
                }
            }
            else if("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, expand
                expandPlaylist();
            }
            else if("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean mergeLists = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio546039.this.getRepeatMode();
                Playlist.PlayOrder shuffleMode = Audio546039.this.getShuffleMode();

                Playlist savedPlaylist = Audio546039_PlaylistManager.getCurrentPlaylist();

                if(savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(mergeLists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is cleared even when the manager had no playlist to hand back.
                hideRefreshProgress();
            }
            else if("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if("com.miritix.winniemashaba.Audio546039.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.miritix.winniemashaba.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The label is found on first use; if the layout lacks it, the call does nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * no_track comparisons still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Puts an empty playlist carrying the current modes in the manager's slot, then asks the
     * manager to fill it from the four resource arrays and save the result to the JSON file.
     * PLAYLIST_EXPANDED reports completion.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.miritix.winniemashaba.Audio546039.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546039_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio546039/playlist_987761_861315_546039";
        playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        playlistBuilder.playOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio546039_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546039_track_files);
        intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546039_track_titles);
        intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546039_track_descriptions);
        intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546039_track_types);
        intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546039_playlist.json");
        intent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.updateRefreshMenu();
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist. It scrolls to the saved
     * row and, once the service is connected, performs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio546039);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            // Reads the row saved by savePlaybackState, or 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if(playlist != null && audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                int position = autoPlayTrack;
                // Auto-play starts only when the service is stopped or is paused on another
                // playlist, so a track already playing or paused here is left alone; either way
                // the request is used up.
                boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

                // If stopped, start playing; if paused on another playlist, switch to this one
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(position);

                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending)
            {
                boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

                // If stopped, start playing; if paused on another playlist, switch to this one
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Makes the track current first, even if it then turns out missing, and plays it through the
     * service. The title view is found again afterwards, and the service is bound again if needed.
     */
    private void playTrack(int index)
    {
        // Set the playlist "current index" so it will resume from this track
        if(playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = null;

        if(adapter != null)
            audioItem = (AudioItem)adapter.getItem(index);
        if(audioItem == null)
            return;

        if (audioService != null)
        {
            // Set track on service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.miritix.winniemashaba.extra.TRACK_INDEX", index);

            startService(playIntent);

            titleView = null;

            if (!serviceBound)
            {
                // Bind to service
                serviceBinding = true;

                // Binding reuses the play intent, since the service was just started with it.
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                this.refreshPlaybackUi();
        }
    }


    /**
     * A shared preferences file named for the audio screens holds the shuffle and repeat modes;
     * the list position uses the activity-private getPreferences store instead.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.miritix.winniemashaba.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, so with preferences available the playlist and
     * service fallbacks are never reached. A stored name that is not a PlayOrder constant makes
     * valueOf throw.
     */
    private Playlist.PlayOrder getShuffleMode()
    {
        Playlist.PlayOrder playMode;

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
            playMode = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        else
            playMode = null;

        if(playMode == null)
        {
            if(playlist != null)
                playMode = playlist.playOrder;
            else if(audioService != null)
                playMode = audioService.getPlayOrder();
            else
                playMode = Playlist.PlayOrder.SEQUENTIAL;
        }

        return playMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;

        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Clears the lookup state at once, then on the handler thread closes the progress dialog,
     * fills the info fields and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStats info)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Empty stats are detected by reference to the shared empty instance; in that
                    // case the title alone is shown and the stream section is hidden.
                    if(info != null && info != ShoutcastStats.empty())
                    {
                        String property = System.getProperty("line.separator");

                        // A current song title goes under the item title after a blank line; for
                        // example "Radio", a separator, a separator and then "Song".
                        trackInfoTitle = (info.getSongTitle().length() > 0
                                ? audioItem.title + property + property + info.getSongTitle() : audioItem.title);

                        // A streamStatus of zero counts as offline; any other value counts as
                        // online.
                        String statusMessage = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = statusMessage + property
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + property
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + property
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }


    /**
     * Turns playback broadcasts into UI updates, but only while the service plays this playlist;
     * all other broadcasts are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist())
                return;

            if("com.miritix.winniemashaba.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.miritix.winniemashaba.extra.STATE");

                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state)
                {
                    // Preparing shows the now-playing text and the pause button, stops the blink,
                    // and resets the position to zero.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    // Stopped resets the position and shows the play button. It clears the title
                    // too, unless the title is still null or already reads no_track.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();


                        // Clear the title unless it already shows the "no track" message
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(titleBlinkTask != null)
                            titleBlinkTask.start();

                        break;
                    // Playing calls refreshPlaybackUi first, which restarts the one-second
                    // progress updater, then shows the pause button.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        break;
                }

                // Every state change redraws the rows so the per-track indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.miritix.winniemashaba.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only while a seek bar is cached.
                if(seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.miritix.winniemashaba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if("com.miritix.winniemashaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.miritix.winniemashaba.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. A non-empty text while stopped
                // blanks the title, unless the status already reads no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // While stopped, clear the title unless it already shows the "no track" message
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if("com.miritix.winniemashaba.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.miritix.winniemashaba.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Sets the order on both playlists and persists it. Shuffling the service's playlist is
     * skipped when it already shares order with this one, which avoids a second, different
     * shuffle.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String toastMessage)
    {
        if(playlist != null)
        {
            playlist.playOrder = playOrder;

            if(playOrder == Playlist.PlayOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if(servicePlaylist != null)
        {
            servicePlaylist.playOrder = playOrder;

            if(playOrder == Playlist.PlayOrder.SHUFFLE)
            {
                boolean refreshNeeded = (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true);

                if(refreshNeeded)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playOrder);

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());

                editor.commit();
            }
        }

        // Show the message, if any
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and persists the
     * mode under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the message, if any
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Brings the controls in line with the service. When this playlist is not playing, everything
     * resets to "no track". Otherwise the duration, position and title are shown, and the progress
     * loop starts if playback is running.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService == null || !this.isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {

                // The seek bar's maximum is the duration, so progress values share the units that
                // TimeFormatter formats.
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text is used only when there is no title view yet, or
                // the status is empty or still no_track, so an error message already shown stays.
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // Show the current position even when the track isn't playing
                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1)
                {
                    seekBar.setProgress(currentPos);

                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalPos = audioService.getDuration();
                if (totalPos != -1)
                    setTotalTimeText(TimeFormatter.format(totalPos));
                else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Starts the progress loop; progressUpdater re-posts itself every 1000 ms
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A fresh listener is installed on every refresh. Only user drags seek, and only when
            // this playlist is playing; otherwise just the time label follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // If the user changed the SeekBar's progress manually
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // Only seek if the playlist is being played (otherwise just show the new time)
                            if (isPlayingThisPlaylist())
                            {
                                // Seek to that position
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service position once per second and stops re-posting itself as soon as the
     * service no longer plays; a missing seek bar also ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);

                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    // Update the SeekBar again in 1 second if playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Shows the pause button only when this playlist is playing and the caller says it is playing;
     * every other case shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if(this.isPlayingThisPlaylist() && isPlaying)
        {
            if(playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if(playButton != null)
                playButton.setVisibility(View.GONE);

            if(pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if(pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if(playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if(playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if(pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if(pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stopping needs the time label cached, and it leaves the label visible whichever blink phase
     * was active.
     */
    private void stopTitleBlink()
    {
        if(titleBlinkTask != null && currentTimeView != null)
        {
            titleBlinkTask.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast changes text and is shown
     * again.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(this.toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }



    /**
     * On a background thread, reconciles each cache entry with its file on disk and with playback:
     * stale saved flags are cleared, queued items start downloading, and the current item gets a
     * playing, streaming or paused state. onPostExecute redraws the rows only if anything changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * The activity whose playlist and services are read; doInBackground dereferences it, so it
         * must be set before execute.
         */
        Audio546039 activity;

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean stateChanged = false;

            Playlist playlist = activity.playlist;
            if(playlist != null && activity.audioCacheService != null)
            {
                // Caching and auto-download are global policies and are read once per run.
                boolean cacheAvailable = CachePolicy.isCachingEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // Playback states are computed only when the service plays this playlist;
                    // otherwise nowPlaying is an empty item rather than the service's current one.
                    boolean calculateCacheItems = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem nowPlaying = (calculateCacheItems ? activity.audioService.getCurrentItem() : AudioItem.createEmpty());

                    int trackCount = activity.playlist.size();
                    for(int index = 0; index < trackCount; index++)
                    {
                        if(this.isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(index);

                        if(item == null)
                            continue;

                        String fileUri = item.uri;

                        boolean isCurrentPlayingItem = item.isSameItem(nowPlaying);

                        if(activity.audioCacheService.hasItem(fileUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);

                            // An entry marked downloaded loses that mark when caching is disabled,
                            // its file name is empty, or the file is gone.
                            if(cacheItem.downloaded)
                            {
                                boolean cacheMissing = (!cacheAvailable
                                        || activity.audioCacheService == null
                                        || (cacheItem.saveFileName == null
                                        || cacheItem.saveFileName.length() <= 0
                                        || !new File(activity.audioCacheService.getItemPath(cacheItem.saveFileName)).exists()));

                                if(cacheMissing)
                                {
                                    activity.audioCacheService.setItemSaved(fileUri, false);
                                    stateChanged = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An entry in DOWNLOADED state that is not marked downloaded is
                                // settled either way: with no file it drops to NONE, and with the
                                // file present it is marked saved.
                                boolean cacheMissing = (!cacheAvailable
                                        || activity.audioCacheService == null
                                        || (cacheItem.saveFileName == null
                                        || cacheItem.saveFileName.length() <= 0
                                        || !new File(activity.audioCacheService.getItemPath(cacheItem.saveFileName)).exists()));

                                if(cacheMissing)
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                else
                                    activity.audioCacheService.setItemSaved(fileUri, true);

                                stateChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries start downloading only when auto-download is allowed
                            // and the track is cacheable and not live.
                            if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                boolean startCache = (item.isCacheable() && !item.type.isLiveStream());

                                if(startCache)
                                    activity.audioCacheService.downloadItem(item.uri);
                            }
                            else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!calculateCacheItems || !isCurrentPlayingItem))
                            {
                                // A leftover PLAYING or STREAMING state on any entry other than
                                // the current one is reset to STOPPED.
                                activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                stateChanged = true;
                            }
                        }

                        if(calculateCacheItems && isCurrentPlayingItem)
                        {
                            CacheItem.CacheState state;

                            // The current item becomes STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left unchanged in any other state.
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if(activity.audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                            }

                            activity.audioCacheService.setItemStatus(fileUri, state);
                            stateChanged = true;
                        }
                    }
                }
                else
                {
                    // With no service connected, only the downloaded files are checked; entries
                    // whose files exist, or that are neither marked nor in DOWNLOADED state, are
                    // skipped without counting as changes.
                    int trackCount = activity.playlist.size();
                    for(int index = 0; index < trackCount; index++)
                    {
                        if(this.isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(index);

                        if(item == null)
                            continue;

                        String fileUri = item.uri;

                        if(activity.audioCacheService.hasItem(fileUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);

                            if(cacheItem.downloaded)
                            {
                                boolean cacheExists = (cacheAvailable
                                        && activity.audioCacheService != null
                                        && (cacheItem.saveFileName != null
                                        && cacheItem.saveFileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.saveFileName)).exists()));

                                if(!cacheExists)
                                    activity.audioCacheService.setItemSaved(fileUri, false);
                                else
                                    continue;
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheExists = (cacheAvailable
                                        && activity.audioCacheService != null
                                        && (cacheItem.saveFileName != null
                                        && cacheItem.saveFileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.saveFileName)).exists()));

                                if(!cacheExists)
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                else
                                    activity.audioCacheService.setItemSaved(fileUri, true);
                            }
                            else
                                continue;

                            stateChanged = true;
                        }
                    }
                }
            }

            return stateChanged;
        }

        @Override
        protected void onPostExecute(Boolean stateChanged)
        {
            // A cancelled task or an unchanged cache skips the redraw, and so does a list that is
            // already gone.
            if(!isCancelled() && stateChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
