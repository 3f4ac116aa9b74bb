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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the player control buttons, and also the listener the
 * PlaylistAdapter calls for a row tap and for building a row's context menu.
 */
public class Audio546030 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener
{
    // Integer constants.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Together with CONTEXT_MENU_RINGTONE, these values serve three roles: the group id of context
     * menu entries, the mediaType passed through the permission flow, and the request code handed
     * to requestPermissions, which onRequestPermissionsResult switches on.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * The track info group is 6. onContextItemSelected also handles literal groups 11 to 19 for
     * download, play, pause, stop, progress-reset and delete actions.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. The progress dialog (3) starts the metadata fetch, and the info dialog (2)
     * displays its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. Only onActivityResult checks it; the
     * runtime permission codes arrive through a different callback.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate, so the track
     * info dialog, a pending fetch, the title text and the refresh state survive a restart of the
     * activity.
     */
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_TRACK_INFO_Y_OFFS = "TrackInfoScrollY";
    private static final String INSTANCE_STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String INSTANCE_STATE_BAD7_LAST_HTML = "LastBad7Html";
    private static final String INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Stores refreshInProgress, so a spinner requested before the options menu existed is still
     * shown after a restart.
     */
    private static final String INSTANCE_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Optional launch extra holding the index of the track to start playing; onCreate reads it
     * with -1 meaning none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Name of the private SharedPreferences file that holds the shuffle and repeat modes. It is
     * separate from the per-activity preferences (getPreferences) that hold the list scroll
     * position and the saved player state.
     */
    private static final String PLAYER_STATUS_FILE = "com.miritix.winniemashaba.AudioActivity";

    // Preference keys.
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both keys store an enum constant's name(), and that string is later turned back with
     * valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Static variables.
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();


    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Audio546030.CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is reset to 0 for each new track
     * and restored after a restart through INSTANCE_TRACK_INFO_Y_OFFS.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's text sections. A null or empty value hides that section's heading, divider
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. While it is set, a fetch is in flight, and onCreate
     * treats a restored non-null value as pending track info.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata fetch, kept so it can be cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask metadataProvider;
    /**
     * volatile because fetch callbacks may touch it off the UI thread. isHtmlChanged compares
     * against it, and it is carried across restarts under INSTANCE_STATE_BAD7_LAST_HTML.
     */
    volatile String lastFetchedHtml;
    /**
     * True when the track resources call for the playlist manager to build the playlist. It
     * decides whether onCreate loads, onStop saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;

    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toolbar icons
    private MenuItem refreshMenuItem;

    // Data-related variables.
    int appNameResId = -1;
    /**
     * Mirror of the text last put in the track title view. It is kept even when the view is
     * absent, so it can be saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * Track and media type of a ringtone request waiting on a permission dialog or the settings
     * screen. -1 in both means nothing is pending, and every exit of the flow resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * stacking another toast.
     */
    private Toast toast = null;

    // UI-related variables.
    private Playlist playlist;  // the playlist displayed by the activity
    /**
     * Placeholders; applyThemeColors overwrites both icon colors from the theme or from the
     * toolbar swatch.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * Background color of the player controls, taken from the toolbar swatch.
     */
    private int toolbarSwatchColor;

    // Variables related to AudioService
    private AudioCacheController cacheController;
    /**
     * Direct reference to the bound AudioService. It is null until onServiceConnected and again
     * after onDestroy. Commands are still sent as start intents; the reference is used to query
     * state and to hand over the playlist.
     */
    private AudioService playerService;
    /**
     * playerServiceBound and bindingInProgress together stop onStart from binding twice and tell
     * onStop whether unbindService is needed, even while a bind is still pending.
     */
    private boolean playerServiceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Cached view lookups, filled lazily by the setters. onStop clears the title view and seek
     * bar, so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Context menu options.
    private boolean ringtoneMenuEnabled = true;
    /**
     * Flags gating which context menu entries are offered and which selections are acted on.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Keeps or removes the refresh toolbar action. It is true when the playlist is expandable and
     * so can be rebuilt by the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the views
     * only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Remembers a refresh spinner that was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can show it.
     */
    private boolean refreshInProgress;
    private boolean shareActionVisible = true;
    /**
     * Flip-flop state of the paused-time blinker.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo and the metadata
     * error paths use it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * autoPlayPending asks for track 0 to start, and autoPlayTrackIndex (when >= 0) names a track
     * to start. Both are consumed once the playlist and the service are available.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    // Variables related to AudioCacheService
    private AudioCacheService cacheService;
    /**
     * Set only through cacheServiceConnection.
     */
    private boolean cacheServiceBound;

    /**
     * Display rotation captured in onCreate, -1 if no display was obtained.
     */
    private int displayRotation = -1;  // device starting orientation

    // Variables related to broadcasting.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; that null check is how onStart avoids registering twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All broadcasts here go through the in-process LocalBroadcastManager, so the receivers only
     * hear senders inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio546030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Maps a RingtoneManager type to its localized name for the error toasts in setAsSound. Any
     * other type throws IllegalArgumentException, so callers pass only the ringtone, notification
     * or alarm type.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Builds the share text for one item. With title "Song", artist "A", no album and year "2001",
     * the text is "Song (A, 2001)", followed by a space and the uri when hasShareableUri is true.
     * With no title the bare uri is used, and with neither the text is empty. The result is the
     * listening_to string formatted with that text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesized part appears only when at least one of artist, album or year
                // is present, and joins them with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemTitle += " (";
                    if (hasArtist)
                    {
                        itemTitle += artist;
                        if (hasAlbum)
                            itemTitle += ", " + album;
                        if (hasYear)
                            itemTitle += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        itemTitle += album;
                        if (hasYear)
                            itemTitle += ", " + year;
                    }
                    else if (hasYear)
                        itemTitle += year;

                    itemTitle += ")";
                }

                // A shareable link goes after the title and metadata, separated by one space.
                if (item.hasShareableUri())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";

                    itemTitle += item.uri;
                }

                text = itemTitle;
            }
            else
            {
                // Without a title the uri alone is used and no metadata is added.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request in the pending fields, then checks storage permission. If it is missing,
     * it either shows a rationale dialog or asks directly, and returns; the answer comes to
     * onRequestPermissionsResult with mediaType as the request code. If permission is held, it
     * dispatches to setAsSound straight away.
     */
    private void handleRingtoneRequest(final int mediaType, final int trackIndex)
    {
        pendingPermissionType = mediaType;
        pendingPermissionTrack = trackIndex;

        // Do we have permission to write audio files to the external storage?
        int hasStoragePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale path asks for confirmation first; only the OK button goes on to
            // request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The request code is the pending media type, so
                            // onRequestPermissionsResult knows which sound to set and reads the
                            // track from pendingPermissionTrack.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio546030.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;

                            // Cancel, or any other button, abandons the request by clearing both
                            // pending fields.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                showChoiceDialog(message, listener, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaType);

            // Returning here keeps the pending fields set while the permission answer is awaited.
            return;
        }

        // Permission already granted.
        switch (mediaType)
        {
            // A mediaType other than the three sound constants reaches the reset below without
            // doing anything.
            case CONTEXT_MENU_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared after dispatch, so a later settings or permission callback finds nothing
        // pending.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Drops the running fetch, its item and the fields of the track shown before.
     */
    void clearTrackInfo()
    {
        metadataProvider = null;
        gettingTrackInfoItem = null;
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * True only for a non-null value that differs from lastFetchedHtml, so a null value or a
     * repeat of the last one counts as unchanged. onPrepareDialog passes the stream uri here to
     * decide whether to fetch stream stats.
     */
    private boolean isHtmlChanged(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastFetchedHtml);
    }

    /**
     * Treats any device whose TelephonyManager reports a phone type other than PHONE_TYPE_NONE as
     * a phone. When the service is unavailable the device is assumed to be a phone. The result
     * gates the ringtone menu entry and the ringtone branch of setAsSound.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file. The age limit
     * travels as the MAX_AGE_MILLISECS extra: callers pass 86400000 (24 × 60 × 60 × 1000 ms, one
     * day), or 0 when track info was pending at creation. The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent(
            "com.miritix.winniemashaba.Audio546030.PlaylistManager.action.LOAD",
            null,
            this,
            Audio546030_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546030_playlist.json");
        loadIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields from an item and optional stream stats. The title gains a blank line
     * and the stream's song title when that title is non-empty. The stats text lists status,
     * current and unique listeners, peak, max and bitrate on separate lines. Artist, album and
     * year are set empty, so those sections stay hidden for this path.
     */
    private void setTrackInfoText(AudioItem item, ShoutcastStats stats)
    {
        String shoutcastText;
        // Stats count as present only when non-null and not the reference returned by
        // ShoutcastStats.empty(); the check compares references, not contents.
        if (stats != null && stats != ShoutcastStats.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ?
                item.title + lineSeparator + lineSeparator + stats.getSongTitle() :
                item.title;
            // A non-zero streamStatus selects the online status string; zero selects offline.
            shoutcastText = getString(stats.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivers fetched metadata to the UI. The fetch fields are cleared at once, but the dialog
     * work is posted to handler, so it runs on the main thread whichever thread the fetch callback
     * uses. The progress dialog is removed before the info dialog is shown, and each new track
     * opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
    {
        metadataProvider = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoText(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Reconciles a newly loaded or expanded playlist with the one the service holds, then makes it
     * the service's playlist with start position 0. If the service holds a different logical
     * playlist, the method returns without handing anything over. Otherwise the new playlist
     * inherits the selected track and the service's player state.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (playerService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service already holds the very object in the playlist field, the index
                // carry-over is skipped; only the player state is copied.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is kept when it still points at the item the service
                    // is playing. Example: service index 3 whose item equals getCurrentItem()
                    // means the new playlist also selects 3.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by uri. Example: the playing item found at position 5 gives
                    // index 5; with no playing item the index becomes -1.
                    if (selectedIndex == -1 ||
                        !AudioItem.areSame(
                        servicePlaylist.getItem(selectedIndex),
                        playerService.getCurrentItem()))
                    {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null)
                        {
                            selectedIndex = newPlaylist.indexOf(item);
                            if (selectedIndex == -1)
                            {
                                // Compare the URIs of the old and new items.
                                selectedIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                            selectedIndex = -1;
                    }
                    // An index that is -1 or out of range leaves the new playlist's selection as
                    // it was.
                    if (newPlaylist.isValidIndex(selectedIndex))
                        newPlaylist.setCurrentIndex(selectedIndex);
                }
                // Runs whenever the service has a playlist, so the new playlist reports the
                // service's current playback state.
                newPlaylist.playerState = playerService.getState();
            }

            // Set the service's playlist to the loaded one.
            playerService.setPlaylist(newPlaylist);
            // Resets the start position so the handover does not carry over a saved resume
            // position.
            playerService.startPosition = 0;
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved instance state
     * and the no_track comparisons still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes exactly one of the play and pause buttons visible. Pause shows only while the service
     * is playing and its playlist is this activity's playlist, so playback of another screen's
     * playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Only show the pause button if we're playing and this activity's
        // playlist is playing.
        boolean showPauseButton = isPlaying && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the controls from the service state and finds the seek bar again on every call. With
     * no service, or a service playing another playlist, everything is reset to the idle look.
     * Otherwise the seek bar range, position, time labels and buttons follow the service, and a
     * one-second progress loop starts while it plays.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Idle state: seek bar disabled at 0, both times "0:00", title no_track, blinking
            // stopped, and rows redrawn so none show as playing.
            if (this.playerService == null ||
                !isServicePlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Refresh the item list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that the
                // bar just sits at 0.
                if (playerService.isPrepared())
                {
                    seekBar.setMax(playerService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it still reads no_track, so a title already received by
                    // broadcast is kept.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int seekPosition = playerService.getCurrentPosition();
                    String timeText;
                    // -1 from the service means no position; the bar and label then fall back to 0
                    // and "0:00". The same rule applies to the duration.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    int duration = playerService.getDuration();
                    if (duration != -1)
                        timeText = TimeFormatter.format(duration);
                    else
                        timeText = "0:00";

                    setTotalTime(timeText);

                    // Starts the progress loop, which re-posts itself each second while playback
                    // continues.
                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Set up a listener to monitor seek bar changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A drag by the user always moves the time label, but the service seeks
                        // only when it is playing this playlist; otherwise the drag changes
                        // nothing in playback.
                        if (fromUser && playerService != null)
                        {
                            if (isServicePlayingPlaylist())
                                playerService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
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

                // Button state follows the service's own playing flag once the bar is set up.
                updatePlayPauseButtons(playerService.isPlaying());
            }
        }
    }

    /**
     * Compares playlists with isSamePlaylist rather than by reference, so a reloaded copy of the
     * same playlist still counts as the one being played.
     */
    private boolean isServicePlayingPlaylist()
    {
        return playerService != null &&
            playlist != null &&
            playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * The blinker toggles the current-time label, so stopping it must also force that label
     * visible; if the label was never looked up, nothing is done.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the track on the local playlist and, when the adapter has that item and a service
     * reference exists, makes the service play it from this playlist. Without a service only the
     * selection changes. The play intent also serves as the bind intent when the activity is not
     * bound yet.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter rather than from the playlist, so an index the adapter
        // cannot resolve starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && playerService != null)
        {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoResume(false);

            // Start the service playing the selected track.
            Intent intent = new Intent(
                playerService.getPlayAction(),
                null,
                this,
                playerService.getClass());
            // The service picks the track from this extra; auto-resume is turned off first so it
            // starts the chosen track from the beginning.
            intent.putExtra(
                "com.miritix.winniemashaba.extra.TRACK_INDEX",
                trackIndex);
            startService(intent);
            trackTitleView = null;  // in case we have to get it again

            // An unbound activity binds with the same intent, and onServiceConnected then
            // refreshes the UI. When already bound, the UI is refreshed directly.
            if (!playerServiceBound)
            {
                bindingInProgress = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(PLAYER_STATUS_FILE, MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF. A stored string that is not a RepeatMode
     * name makes valueOf throw IllegalArgumentException. valueOf does not return null, so the
     * fallback chain below is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(Audio546030.REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // Fallback order: the local playlist, then the service, then OFF.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (playerService != null)
                mode = playerService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon and persists
     * the mode. A null or empty toastText shows no toast, which is how the options menu path stays
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (playerService != null)
            playerService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Save the mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Audio546030.REPEAT_MODE, mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right after
                // this call.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Same pattern as getRepeatMode for the play order: SEQUENTIAL by default, and an unknown
     * stored name throws from valueOf.
     */
    private Playlist.PlayOrder getShuffleMode()
    {
        Playlist.PlayOrder mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            mode = Playlist.PlayOrder.valueOf(
                prefs.getString(Audio546030.PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.playOrder;
            else if (playerService != null)
                mode = playerService.getPlayOrder();
            else
                mode = Playlist.PlayOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Sets the play order on the local playlist and on the service's playlist, shuffling each when
     * the mode is SHUFFLE. The order is then persisted and an optional toast shown.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE)
            {
                // Shuffle the playlist.
                playlist.shuffle();
            }
        }

        // The service may hold a different playlist object than the local one. It gets the same
        // mode so the next track follows the new order.
        Playlist servicePlaylist = playerService != null ?
            playerService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE)
            {
                boolean shouldShuffle = true;
                // The second shuffle is skipped when sharesOrderWith reports that the service's
                // playlist shares ordering with the local one, which was just shuffled.
                if (playlist != null && servicePlaylist.sharesOrderWith(playlist))
                    shouldShuffle = false;

                if (shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save the mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Audio546030.PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SHUFFLE only tints the existing drawable in the active color; SEQUENTIAL also resets the
     * drawable before tinting it with the inactive color.
     */
    private void updateShuffleIcon(Playlist.PlayOrder mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat drawable and differ only in tint; ONE_TRACK
     * switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This PorterDuff tint is the filter left in place for ALL_TRACKS.
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text is ignored. Otherwise the single cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Computes the active and inactive icon colors and tints the controls. A color of -1 means
     * take the toolbar theme's control-normal color; if the theme attribute is missing,
     * activeIconColor keeps its previous value. onCreate calls this with -1 and
     * onToolbarSwatchReady with the vibrant swatch color.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(
                this,
                R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getControlNormalColor(ThemeUtils.getThemedContext(this, themeId));
                activeIconColor = color;
            }
        }
        else
            activeIconColor = color;

        // The inactive color starts equal to the active one and is derived from it only when the
        // toolbar theme resolves.
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.resolveResourceId(
            this,
            R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, themeId), activeIconColor);
        }

        // Playback buttons and time and title labels get the active color.
        ImageView buttonImage;
        buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null)
            buttonImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null)
            buttonImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView label;
        label = (TextView)findViewById(R.id.track_title);
        if (label != null)
            label.setTextColor(activeIconColor);

        label = (TextView)findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(activeIconColor);

        buttonImage = (ImageView)findViewById(R.id.prev);
        if (buttonImage != null)
            buttonImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        buttonImage = (ImageView)findViewById(R.id.next);
        if (buttonImage != null)
            buttonImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon re-tint them per mode when the service connects or a mode changes.
        buttonImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonImage != null)
            buttonImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        buttonImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonImage != null)
            buttonImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        label = (TextView)findViewById(R.id.time_total);
        if (label != null)
            label.setTextColor(activeIconColor);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, to the activity's own
     * preferences under listIndex, where refreshAdapter reads it to scroll back. With a playlist,
     * its player state name and current track index are saved too. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int firstListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstListIndex == -1)
                firstListIndex = 0;

            // Save the current position in the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstListIndex);

                    // Player state and current track are written only when a playlist exists; the
                    // list index is written regardless.
                    if (playlist != null)
                    {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save to the JSON file. The playlist itself travels through the
     * static setCurrentPlaylist rather than the intent, and is set before the service is started.
     * Completion comes back as PLAYLIST_SAVED, or as ERROR with ERROR_SAVING.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
            "com.miritix.winniemashaba.Audio546030.PlaylistManager.action.SAVE",
            null,
            this,
            Audio546030_PlaylistManager.class);
        saveIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546030_playlist.json");
        Audio546030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With a menu item present the spinner is shown at once and the deferred flag cleared. Without
     * one, refreshInProgress records the request so onCreateOptionsMenu can apply it once the menu
     * is built.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Clears both the action view and the deferred flag, so a spinner requested before the menu
     * existed is dropped too.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        refreshInProgress = false;
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager service. The
     * result arrives as a PLAYLIST_EXPANDED broadcast, and the manager is told to save the result
     * afterwards. The spinner stays up until that broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        // Create an Intent to expand the playlist.
        Intent expandIntent = new Intent(
            "com.miritix.winniemashaba.Audio546030.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio546030_PlaylistManager.class);

        // Create a new, temporary playlist. The real playlist will be created by
        // the playlist manager.
        Playlist.Builder builder = new Playlist.Builder(this);
        // The name matches the one used for the static playlist built in onCreate.
        builder.name = "Audio546030/playlist_987761_861315_546030";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The placeholder carries the persisted shuffle and repeat modes and this class as owner.
        // It is handed over statically before the intent is sent.
        Audio546030_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids of the parallel arrays of files, titles, descriptions and track types; the
        // expanded playlist is built from these.
        expandIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546030_track_files);
        expandIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546030_track_titles);
        expandIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546030_track_descriptions);
        expandIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546030_track_types);
        expandIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.FILENAME", "Audio546030_playlist.json");
        expandIntent.putExtra("com.miritix.winniemashaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first call, or gives an existing adapter the current playlist, then
     * scrolls to the saved listIndex. Pending auto-play runs only once both the playlist and the
     * service reference exist; otherwise the pending state is kept for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        // The activity acts as context, row click listener and context menu listener for the
        // adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio546030));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll the list back to its saved position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the scroll position saved by savePlaybackPosition; index 0 when none was saved.
        if (prefs != null)
        {
            int firstListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstListIndex);
        }

        // Perform any pending auto-play actions.
        if (playlist != null && playerService != null)
        {
            // An explicit track index wins over the generic auto-play request and is consumed
            // whether or not it triggers playback.
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(
                    playerService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist leaves playback alone so the
                // user's paused track is not restarted.
                if (playerService.isStopped() ||
                    (playerService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(
                    playerService.getPlaylist());
                if (playerService.isStopped() ||
                    (playerService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
                return;

            // Reached only when one of the auto-play branches ran; when neither applies the method
            // returns earlier.
            autoPlayPending = false;
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player's state. It returns whether any record changed, and onPostExecute then
     * redraws the list on the UI thread. It reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a check.
         */
        Audio546030 activity;

        @Override
        protected final void onCancelled()
        {
            // Note that onCancelled is called on the UI thread.
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean mediaSetChanged = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both policy flags are read once per pass, so a policy change during the pass
                // takes effect on the next run.
                boolean shouldCache = CachePolicy.isCachingEnabled();
                boolean shouldDownload = CachePolicy.isAutoDownloadEnabled();
                String saveFileName;

                // With the player service available the pass also syncs play states and starts
                // queued downloads; the other branch only checks saved files.
                if (activity.playerService != null)
                {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(
                        activity.playerService.getPlaylist());
                    // The current track matters only when the service is playing this playlist;
                    // otherwise an empty item stands in as the comparison target.
                    AudioItem lastAudioItem = playlistIsPlaying ?
                        activity.playerService.getCurrentItem() :
                        AudioItem.createEmpty();
                    int count = activity.playlist.size();
                    for (int trackNum = 0; trackNum < count; trackNum++)
                    {
                        // Checked on every item, so cancel(true) from onStop ends the loop early
                        // and the pass returns whatever it found so far.
                        if (this.isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(lastAudioItem);

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded item keeps its saved flag only while caching is
                                // enabled and its save file exists. Example: caching turned off
                                // gives haveSaveFile false, and the item is marked unsaved.
                                if (cacheItem.downloaded)
                                {
                                    saveFileName = cacheItem.saveFileName;
                                    boolean haveSaveFile = shouldCache &&
                                        activity.cacheService != null &&
                                        saveFileName != null && saveFileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(saveFileName)).exists();
                                    if (!haveSaveFile)
                                    {
                                        // The saved file is missing. Switch the item back to
                                        // the normal cache state.
                                        activity.cacheService.setItemSaved(
                                            uri, false);
                                        mediaSetChanged = true;
                                    }
                                }
                                else
                                {
                                    // A record in DOWNLOADED state without the saved flag becomes
                                    // saved when its file exists, or falls back to NONE when it
                                    // does not.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        saveFileName = cacheItem.saveFileName;
                                        boolean haveSaveFile = shouldCache &&
                                            activity.cacheService != null &&
                                            saveFileName != null && saveFileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(saveFileName)).exists();
                                        if (haveSaveFile)
                                            activity.cacheService.setItemSaved(uri, true);
                                        else
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        mediaSetChanged = true;
                                    }
                                }

                                // The state is read from cacheItem after the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started here only when auto-download is on, the
                                // item is cacheable and it is not a live stream.
                                if (shouldDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Verify that the item is cacheable.
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadItem(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked playing or streaming is stopped when
                                    // it is no longer the current track of the playlist the
                                    // service is playing.
                                    if (!playlistIsPlaying || !isCurrentTrack)
                                    {
                                        // The item is no longer the one being played
                                        // from this playlist.
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                        mediaSetChanged = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each such update counts as a
                            // change, so a pass during playback always requests a redraw.
                            if (playlistIsPlaying && isCurrentTrack)
                            {
                                if (activity.playerService.isPlaying())
                                {
                                    if (activity.playerService.isStreaming())
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                    mediaSetChanged = true;
                                }
                                else if (activity.playerService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                    mediaSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Player service not available. Only update items that have been
                    // deleted or saved.
                    int count = activity.playlist.size();
                    for (int trackNum = 0; trackNum < count; trackNum++)
                    {
                        if (this.isCancelled())
                            break;

                        // Same saved-file checks as the branch above, without any play-state or
                        // download handling.
                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    saveFileName = cacheItem.saveFileName;
                                    boolean haveSaveFile = shouldCache &&
                                        activity.cacheService != null &&
                                        saveFileName != null && saveFileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(saveFileName)).exists();
                                    if (!haveSaveFile)
                                    {
                                        // The saved file is missing. Switch the item back to
                                        // the normal cache state.
                                        activity.cacheService.setItemSaved(
                                            uri, false);
                                        mediaSetChanged = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        saveFileName = cacheItem.saveFileName;
                                        boolean haveSaveFile = shouldCache &&
                                            activity.cacheService != null &&
                                            saveFileName != null && saveFileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(saveFileName)).exists();
                                        if (haveSaveFile)
                                            activity.cacheService.setItemSaved(uri, true);
                                        else
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        mediaSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean, so onPostExecute's cast never sees null.
            return mediaSetChanged;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean ret = (Boolean)result;
            // The list is redrawn only for a pass that finished uncancelled and reported a change.
            if (!this.isCancelled() && ret && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. The permission is re-checked rather than
     * trusting resultCode. When granted, the interrupted request continues into
     * handleRingtoneRequest, which still has to pass the storage permission check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // Only a request that still has both pending fields set resumes; otherwise a grant
                // just returns.
                if (canWriteSystemSettings())
                {
                    if (pendingPermissionType != -1 &&
                        pendingPermissionTrack != -1)
                    {
                        // Continue the process that was interrupted.
                        handleRingtoneRequest(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    // Settings permission was denied.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        // Every request code, including the settings one, is also passed to the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player control buttons. Play, pause and stop send start intents to the
     * service, which only works once the service reference exists. Previous and next go through
     * the service when it plays this playlist and otherwise move the local selection. Shuffle and
     * repeat change the persisted modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // The local playlist is handed over first, so play always means this activity's
            // playlist at its current index, or index 0 when there is no playlist.
            if (playerService != null)
            {
                // Start the service playing the current playlist.
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                Intent pauseIntent = new Intent(
                    playerService.getPlayAction(),
                    null,
                    this,
                    playerService.getClass());
                pauseIntent.putExtra(
                    "com.miritix.winniemashaba.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 is the same value onStart binds with.
                pauseIntent.putExtra("com.miritix.winniemashaba.extra.PLAYER_TYPE", 0);
                startService(pauseIntent);
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are sent to the service whether or not it is playing this playlist.
            if (playerService != null)
            {
                Intent pauseIntent = new Intent(
                    playerService.getPauseAction(),
                    null,
                    this,
                    playerService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (playerService != null)
            {
                Intent stopIntent = new Intent(
                    playerService.getStopAction(),
                    null,
                    this,
                    playerService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When this playlist is not the one playing, previous only moves the local selection
            // and redraws the rows; it starts no playback.
            if (isServicePlayingPlaylist())
            {
                Intent prevIntent = new Intent(
                    playerService.getPreviousAction(),
                    null,
                    this,
                    playerService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                Intent nextIntent = new Intent(
                    playerService.getNextAction(),
                    null,
                    this,
                    playerService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // MANUAL tells the playlist the advance came from the user rather than from a
                // track ending.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Switch between shuffle on and off.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
                setShuffleMode(
                    Playlist.PlayOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(
                    Playlist.PlayOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle through all, one, and no repeat.
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles a context menu choice. The item id is the track index and the group id is the
     * action, as set up in onCreatePlaylistItemContextMenu. Handled actions return true; a case
     * that breaks out also ends at the final return true, while unknown groups and id -1 go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Only records the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual metadata fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
                // Set the track as the phone's ringtone.
                if (ringtoneMenuEnabled)
                {
                    // Setting a system sound needs two grants in order: write-settings first
                    // (through the settings screen), then storage permission inside
                    // handleRingtoneRequest.
                    if (canWriteSystemSettings())
                        handleRingtoneRequest(CONTEXT_MENU_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
                    return true;
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
                {
                    if (canWriteSystemSettings())
                        handleRingtoneRequest(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
                    return true;
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmMenuEnabled)
                {
                    if (canWriteSystemSettings())
                        handleRingtoneRequest(CONTEXT_MENU_ALARM_SOUND, trackIndex);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
                    return true;
                }
                break;

            // The share text is built from the chosen row's item rather than from what the service
            // is playing.
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            // An empty text falls back to the listening_to string with the app's
                            // name.
                            if (text.length() == 0)
                            {
                                text = getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(
                                        this,
                                        appNameResId));
                            }

                            // Create the sharing intent.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download-then-play. A play intent for AudioService is wrapped in a PendingIntent and
            // given to the cache download, so playback starts once the file is there. The play
            // intent also carries a PendingIntent that loads the saved playlist file, so the
            // playlist can be restored when playback starts.
            case 11:
            {
                // Download the playlist item and play it.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable())
                    {
                        // Live streams are not downloaded; such an item falls through to the final
                        // return true.
                        boolean canCache = !audioItem.type.isLiveStream();
                        if (canCache)
                        {
                            // Use a PendingIntent that will invoke AudioService
                            // when the item has downloaded.
                            int requestId = PendingRequestIds.next();
                            // This local copy shadows the field, so the extras below use the
                            // playlist as it was when the menu item was chosen.
                            final Playlist playlist = this.playlist;
                            final String trackTitle = audioItem.title;

                            // Create an Intent that will play the track once it has
                            // been downloaded.
                            Intent playIntent = new Intent(
                                "com.miritix.winniemashaba.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            // Track index, player type, playlist id, manager prefix and optional
                            // title travel as extras, since the service reads them when the
                            // PendingIntent fires.
                            playIntent.putExtra(
                                "com.miritix.winniemashaba.extra.TRACK_INDEX",
                                trackIndex);
                            playIntent.putExtra(
                                "com.miritix.winniemashaba.extra.PLAYER_TYPE",
                                0);
                            if (playlist != null)
                                playIntent.putExtra(
                                    "com.miritix.winniemashaba.extra.PLAYLIST_ID",
                                    playlist.id);

                            // Pass along the playlist manager's preference prefix.
                            playIntent.putExtra(
                                "com.miritix.winniemashaba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio546030_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra("com.miritix.winniemashaba.extra.TITLE", trackTitle);
                            }

                            // Pass along an Intent to load the current playlist.
                            Intent loadIntent = Audio546030_PlaylistManager.createLoadIntent(this, "Audio546030_playlist.json");
                            // The load intent gets its own request code so it stays distinct from
                            // the play PendingIntent.
                            int loadRequestId = PendingRequestIds.next();
                            playIntent.putExtra("com.miritix.winniemashaba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestId, loadIntent, 0));

                            // The above Intent should be invoked after the track has
                            // been downloaded. Create a PendingIntent to invoke it.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestId, playIntent, 0);
                            // A null PendingIntent shows the error toast below instead of starting
                            // a download.
                            if (pendingIntent != null)
                            {
                                // Start downloading the track and play it when
                                // downloading is complete.
                                if (cacheService != null)
                                {
                                    // With the cache service bound, the request goes straight to
                                    // it. Otherwise the same request is sent as a DOWNLOAD start
                                    // intent with AUTOPLAY set and the PendingIntent attached.
                                    cacheService.requestDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                                    return true;
                                }

                                Intent downloadIntent = new Intent(
                                    "com.miritix.winniemashaba.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.miritix.winniemashaba.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra(
                                    "com.miritix.winniemashaba.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra(
                                    "com.miritix.winniemashaba.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(downloadIntent);
                                return true;
                            }

                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }

            // Plain download without autoplay, through the bound cache service if present or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download playlist item.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri);
                                return true;
                            }

                            Intent prefetchIntent = new Intent(
                                "com.miritix.winniemashaba.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            prefetchIntent.putExtra(
                                "com.miritix.winniemashaba.extra.FROM_URI",
                                audioItem.uri);
                            prefetchIntent.putExtra(
                                "com.miritix.winniemashaba.extra.AUTOPLAY",
                                false);
                            startService(prefetchIntent);
                            return true;
                        }
                    }
                }
                break;

            // Calls cancelDownload on the item's uri. This needs the bound cache service; with no
            // binding the case only dismisses the menu.
            case 13:
                // Save the audio item to local storage.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both groups start the track through playTrackAt.
            case 14:
            case 15:
                // Start playing the selected item.
                playTrackAt(trackIndex);
                break;

            // Pause applies only when the service plays this playlist and the chosen row is its
            // current track; any other row leaves playback alone.
            case 16:
                // Pause
                if (playerService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(
                        playerService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex))
                    {
                        playerService.startPosition = 0;
                        playerService.setAutoResume(false);
                        Intent pauseIntent = new Intent(
                            playerService.getPauseAction(),
                            null,
                            this,
                            playerService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            // Stop follows the same rule as pause.
            case 17:
                // Stop
                if (playerService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(
                        playerService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex))
                    {
                        playerService.startPosition = 0;
                        playerService.setAutoResume(false);
                        Intent stopIntent = new Intent(
                            playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            // Resets a track's stored progress to 0. For the playing current track of this
            // playlist it also seeks the player to 0. For any other track it only clears the
            // stored progress, which needs the cache service.
            case 18:
                // Reset the playback position of the item.
                if (playerService != null && playlist != null)
                {
                    boolean makeChanges = false;
                    boolean samePlaylist = playlist.isSamePlaylist(
                        playerService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex))
                    {
                        makeChanges = true;
                        playerService.startPosition = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(
                                playlist.getUri(trackIndex),
                                0);
                    }
                    else if (cacheService != null)
                    {
                        makeChanges = true;
                        cacheService.setItemProgress(
                            playlist.getUri(trackIndex),
                            0);
                    }

                    // The rows are redrawn so the cleared progress shows; true is returned only
                    // when an adapter exists.
                    if (makeChanges)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the local copy through the bound cache service, or with a DELETE start
            // intent when not bound.
            case 19:
                // Delete the audio item from local storage.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent(
                            "com.miritix.winniemashaba.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        deleteIntent.putExtra(
                            "com.miritix.winniemashaba.extra.FROM_URI",
                            audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Must return true for the menu to be dismissed.
        return true;
    }

    /**
     * Sets up the screen in order: controls stub, button listeners, list, restored state,
     * auto-play extra, then the playlist. The playlist is either built at once from resources or
     * requested from the playlist manager, unless the manager is already busy. Volume keys, the
     * content ad, the display rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio546030_activity_title);

        // Add a View stub for the player controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub's place; if inflation yields nothing, the
        // stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View playerControls = stub.inflate();
            if (playerControls == null)
                stub.setVisibility(View.GONE);
        }

        // Add click listeners to the player buttons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Every row of the list has the same size, so setHasFixedSize lets the RecyclerView skip
        // re-measuring when the adapter changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // True when the info dialog was showing or a metadata fetch was in progress before the
        // restart.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            // Restore the current state.
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_TRACK_INFO_SHOWING);
            trackInfoPending = showingTrackInfo;
            lastFetchedHtml = savedInstanceState.getString(INSTANCE_STATE_BAD7_LAST_HTML);
            // A restored item marks a fetch that must run again, since the task itself did not
            // survive.
            gettingTrackInfoItem = savedInstanceState.getParcelable(INSTANCE_STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_Y_OFFS, 0);

            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            // The saved spinner request is honored once the options menu is created.
            refreshInProgress = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launch intent has no auto-play extra.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        }

        autoPlayPending = false;
        // When the manager is idle, this activity decides how to obtain the playlist. When it is
        // already loading or expanding, the coming broadcast will deliver the playlist.
        if (!Audio546030_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The track types and files arrays decide whether the playlist must be built by the
            // manager.
            playlistIsExpandable = Playlist.isExpandable(
                this,
                R.array.Audio546030_track_types,
                R.array.Audio546030_track_files);
            if (playlistIsExpandable)
            {
                // Start the playlist manager to load the playlist.
                long maxAgeMillisecs = (!showingTrackInfo &&
                    !trackInfoPending) ? 86400000L : 0L;
                // Expandable playlists can be refreshed, so the refresh action is kept. Example: a
                // restart with track info pending passes 0 as the age limit, otherwise 86400000.
                needRefreshAction = true;
                startPlaylistLoad(maxAgeMillisecs);
            }
            else
            {
                // A static playlist. Create the playlist now.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio546030/playlist_987761_861315_546030";
                // Static case: the builder reads the four parallel resource arrays, and the list
                // is populated immediately without any broadcast.
                Playlist.Builder trackBuilder = builder.fromResources(
                    this,
                    R.array.Audio546030_track_files,
                    R.array.Audio546030_track_titles,
                    R.array.Audio546030_track_descriptions,
                    R.array.Audio546030_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                trackBuilder.playOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // A fresh start while the manager is busy still needs the expandability flag, which
            // otherwise comes from the saved state.
            if (savedInstanceState == null)
            {
                // The app has just started.
                playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio546030_track_types,
                    R.array.Audio546030_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion shows the spinner; it is hidden when PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status arrives.
            if (Audio546030_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Ensure that the volume rocker controls the multimedia stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is loaded into the content ad container; onDelayedAdLoad repeats this later.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getSystemService is cast without a null check; only a missing display is guarded.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors derive the icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The progress dialog's cancel stops the running fetch and
     * removes the dialog so the next request builds it afresh. The info dialog inflates a new
     * trackInfoView each time it is created, so refreshTrackInfoViews can force a rebuild by
     * removing it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the download.
                        if (metadataProvider != null)
                        {
                            // cancel(true) may interrupt the fetch thread. With no fetch running
                            // the cancel leaves the dialog registered.
                            metadataProvider.cancel(true);
                            metadataProvider = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            case DIALOG_TRACK_INFO:
                // The inflated view is stored in the field, since onPrepareDialog and
                // onSaveInstanceState both reach into it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setCancelable(true).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so a restart after dismissal does not
                        // reopen the dialog.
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
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, shows share as an always-visible action with its icon, and keeps
     * the refresh item only when needRefreshAction is set. A spinner requested earlier is applied
     * here, now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Without a refresh action the item is removed and refreshMenuItem nulled, so the spinner
        // methods only toggle the flag.
        if (needRefreshAction)
        {
            // Get the refresh MenuItem so its action view can be
            // shown while the playlist is being refreshed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the menu on to the base activity's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference and fetch item before the base
     * class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataProvider != null)
        {
            metadataProvider.cancel(true);
            metadataProvider = null;
        }
        gettingTrackInfoItem = null;

        // Free the playerService variable.
        playerService = null;
        // Stops the paused-time blinking so no further ticks run after the activity is gone.
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Items marked unhandled are passed to the base activity, including the
     * shuffle menu items, which are applied here and still forwarded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int id = item.getItemId();
        // This item only shows the no_current_track toast.
        if (id == R.id.goto_current_track)
        {
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.share)
        {
            // Get the text for the item if playing, or the app link if not.
            String nowPlayingText = "";

            // Share text: with nothing prepared, the selected playlist item is described.
            // Otherwise the service's now-playing text is used, plus the playing item's uri when
            // shareable. The app name is the last fallback.
            if (playerService == null || !playerService.isPrepared())
            {
                // Playback is not taking place. Get the name of the currently selected item.
                if (playlist != null)
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        // Get the appropriate text for this item.
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
            }
            else
            {
                // The Media Player is ready.
                String trackTitle = playerService.getNowPlayingText();
                // A now-playing text equal to no_track is treated as having nothing to share.
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = getString(
                        R.string.listening_to,
                        trackTitle);
                }

                AudioItem audioItem = playerService.getCurrentItem();
                // The uri is appended after a space, or stands alone when no title text was found.
                if (audioItem != null && audioItem.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";

                    nowPlayingText += audioItem.uri;
                }
            }

            if (nowPlayingText.length() == 0)
            {
                nowPlayingText = getString(
                    R.string.listening_to,
                    AppInfo.getAppName(this, appNameResId));
            }

            // Create the sharing intent.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
        }
        else if (id == R.id.refresh)
        {
            // The scroll position is saved before expanding, so the rebuilt list returns to the
            // same place in refreshAdapter.
            savePlaybackPosition();
            expandPlaylist();
        }
        else if (id == R.id.stop)
        {
            if (playerService != null)
            {
                // Stop the service.
                Intent pauseIntent = new Intent(
                    playerService.getStopAction(),
                    null,
                    this,
                    playerService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.shuffle_mode_on)
        {
            // handled stays false, so the base activity also sees the item after the mode is set.
            setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_all)
        {
            // The repeat items are applied only when a playlist exists; otherwise they go to the
            // base activity.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
        }
        else
            handled = false;

        // An unhandled item returns whatever the base activity returns.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the playback position.
        savePlaybackPosition();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again before a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is about to be shown. For the info dialog it fills each
     * section from the trackInfo fields. For the progress dialog it starts the metadata fetch that
     * suits the item: stream stats for live streams, asset or file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections below shows its heading, divider and text only for non-empty
        // text and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO)
        {
            // The sections are filled only while showingTrackInfo is set, which showTrackInfo
            // sets before showing the dialog.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Show the track info.
                TextView label = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (label != null)
                {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    label.setText(trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                // Artist, album and year are always set empty by setTrackInfoText, so these
                // sections show only values restored from a saved state that had text in them.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                label = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (label != null)
                    {
                        label.setText(trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                label = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (label != null)
                    {
                        label.setText(trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                label = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (label != null)
                    {
                        label.setText(trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }

                // The stream stats section shows only when setTrackInfoText received usable stats.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (label != null)
                    {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }

                // The description section is the only one that restores the saved scroll offset.
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                label = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (label != null)
                    {
                        label.setText(trackInfoDescription);
                        label.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting delays the scroll until the text has been laid out;
                            // scrolling immediately would land before the content height is known.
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The item was set by the context menu, or restored from the saved state after a
            // restart.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                String uri = item.uri;
                // Live streams get stream stats instead of embedded tags. A uri equal to
                // lastFetchedHtml counts as unchanged and shows the dialog with empty stats.
                if (item.type.isLiveStream())
                {
                    // Fetch the Shoutcast metadata.
                    if (isHtmlChanged(uri))
                    {
                        // The fetch result comes back through Audio546030StatsCallback, and the
                        // task is kept in metadataProvider so it can be cancelled.
                        gettingTrackInfoItem = item;
                        ShoutcastStatsFetcher dataProvider = new ShoutcastStatsFetcher(new Audio546030StatsCallback(this, item));
                        metadataProvider = dataProvider;
                        dataProvider.execute(uri);
                        return;
                    }

                    // Without a fetch, empty stats show the item's own title and description only.
                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }

                // Fetch the ID3 metadata from the file.
                gettingTrackInfoItem = item;
                // File and asset fetches share one callback bound to this activity and item.
                InfoCallback listener = new Audio546030MetadataCallback(this, item);
                // Bundled assets are opened through the AssetManager; any other uri goes to
                // FileMetadataTask as a path string.
                boolean isInternalAsset = item.isAsset();
                if (isInternalAsset)
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataProvider = assetTask;
                    try
                    {
                        uri = item.uri;
                        // A non-empty audioFolder prefixes the asset path. Example: folder "music"
                        // and uri "a.mp3" open "music/a.mp3".
                        if (playlist != null && playlist.audioFolder != null && !"".equals(playlist.audioFolder))
                            uri = playlist.audioFolder + "/" + uri;
                        AssetFileDescriptor afd = getAssets().openFd(uri);

                        assetTask.execute(afd);
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the fetch state and posts a fallback that shows
                        // what the item itself holds.
                        e.printStackTrace();

                        // The file was not found.
                        metadataProvider = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio546030TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                FileMetadataTask fileTask = new FileMetadataTask(listener);
                metadataProvider = fileTask;

                fileTask.execute(uri);
                return;
            }

            // No item to fetch: an error task is posted to the main thread instead.
            if (handler != null)
            {
                handler.post(new Audio546030TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the appropriate options for the shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.PlayOrder mode = getShuffleMode();
                // SEQUENTIAL ticks the off entry; any other order ticks on.
                int id = mode == Playlist.PlayOrder.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                shuffleItem = shuffleModeMenu.findItem(id);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                // The repeat check follows getRepeatMode, so an unknown stored name would throw
                // here too.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = 0;
                switch (mode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatModeMenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission request made in handleRingtoneRequest. The request code is
     * the media constant and the track comes from pendingPermissionTrack. An empty result array
     * means the request was cancelled, and then nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults)
    {
        // Other request codes go to the base activity.
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
                // If the request was canceled, the result array is empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Set the ringtone.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                // If the request was canceled, the result array is empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Set the notification sound.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                // If the request was canceled, the result array is empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Set the alarm sound.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every answer, granted or not, so a stale track is never reused.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, the manager's status is
     * checked. EXPANDED triggers a fresh expansion, and SAVED triggers a load with a one-day age
     * limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdHelper.onActivityRestart();
            // The status is read from the playlist manager's stored state rather than from this
            // activity's fields.
            PlaylistStatus status = Audio546030_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is handing over a non-configuration instance; the base class
        // supplies the returned object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate restores. The fetch item is written only when non-null, and the
     * info dialog's scroll offset is read from the live view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
            outState.putParcelable(INSTANCE_STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);

        outState.putString(INSTANCE_STATE_BAD7_LAST_HTML, lastFetchedHtml);
        outState.putBoolean(INSTANCE_STATE_TRACK_INFO_SHOWING, showingTrackInfo);

        // Reading the offset here captures where the user left the dialog; onPrepareDialog scrolls
        // back to it.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_Y_OFFS, trackInfoScrollY);
            }
        }

        outState.putString(INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Saves refreshInProgress under the START_PROGRESS_WHEN_READY key.
        outState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY, refreshInProgress);
        outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service when neither bound nor binding, registers the three local
     * receivers, then redraws the controls. The redraw uses whatever service reference is already
     * held; the bind completes later in onServiceConnected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!playerServiceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            // Bind the service.
            Intent intent = new Intent(
                "com.miritix.winniemashaba.audio.action.START",
                null,
                this,
                AudioService.class);
            // Same START action and PLAYER_TYPE 0 on every bind.
            intent.putExtra("com.miritix.winniemashaba.extra.PLAYER_TYPE", 0);

            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for broadcasts.
        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter(
                "com.miritix.winniemashaba.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miritix.winniemashaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miritix.winniemashaba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miritix.winniemashaba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miritix.winniemashaba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            // Results of SetRingtoneService, which setAsSound starts.
            IntentFilter intentFilter = new IntentFilter(
                "com.miritix.winniemashaba.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.miritix.winniemashaba.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            // Playlist manager results for this activity's playlist file: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter(
                "com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Display the state of the player.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached
     * views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist.
        if (playlistIsExpandable && !Audio546030_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) makes the task's per-item isCancelled check stop its loop.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (playerServiceBound || bindingInProgress)
        {
            // Also runs while a bind is still pending, which withdraws the connection so
            // onServiceConnected does not arrive later.
            unbindService(playerServiceConnection);
            playerServiceBound = false;
            bindingInProgress = false;
        }

        // Stop listening for broadcasts.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after restart; seekBar null also ends the progress loop
        // at its next tick.
        trackTitleView = null;
        seekBar = null;
        // Hides any spinner and clears the deferred request before the menu is rebuilt.
        hideRefreshSpinner();
    }

    /**
     * Called with colors taken from the toolbar image. A default color of -1 means none; the
     * controls' background is then left alone.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor)
    {
        if (defaultColor != -1)
        {
            toolbarSwatchColor = defaultColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }

        // The vibrant color, or -1 when absent, picks the icon tint.
        applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a row's context menu for a valid index. Every entry uses the track index as its item
     * id and an action constant as its group, which is the pair onContextItemSelected decodes. The
     * track info entry needs a non-null item, and the ringtone entry appears only on phones.
     */
    @Override
    public void onCreatePlaylistItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // The group comes first in menu.add, then the track index as the item id.
                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Set the sounds the item can be set as.
            if (ringtoneMenuEnabled && isPhone())
            {
                menu.add(CONTEXT_MENU_RINGTONE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_MENU_ALARM_SOUND,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(
                    CONTEXT_MENU_SHARE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indices are ignored; any other index starts playback of that row.
     */
    @Override
    public void onPlaylistItemClick(int trackIndex)
    {
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);
    }

    /**
     * Before Android 6.0 (API 23) no runtime check exists, so writing settings is assumed allowed.
     */
    private boolean canWriteSystemSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Shows an explanation dialog, then opens the system's write-settings screen for this package.
     * The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS. Refusing or
     * cancelling the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int mediaType, int trackIndex)
    {
        pendingPermissionType = mediaType;
        pendingPermissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri opens the write-settings screen on this app's own entry;
                        // the outcome returns to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.miritix.winniemashaba"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        showChoiceDialog(message, listener, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Shows a two-button dialog where OK and Cancel share one listener that switches on the button
     * id. A separate cancel listener covers dismissal by back or outside touch.
     */
    private void showChoiceDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Hands a track to SetRingtoneService to become the given sound type. External storage must be
     * mounted, a playlist must exist and the index must be valid. Live streams are rejected for
     * every type, and the ringtone type also on devices that are not phones. Each failure shows a
     * toast and starts nothing.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An out-of-range index yields no item, which gives the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's audio folder and the type travel as extras; the
                    // service reports back through the broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this,
                        SetRingtoneService.class);
                    intent.putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.miritix.winniemashaba.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.miritix.winniemashaba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Self-repeating seek bar update. Each run shows the service position and re-posts itself
     * after 1000 ms while the service plays. The loop ends once playback stops, the seek bar is
     * cleared in onStop, or the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (playerService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = playerService.getCurrentPosition();
                    String timeText;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        // A -1 position is passed to setProgress, which clamps it to the bar's
                        // minimum, while the label shows "0:00".
                        seekBar.setProgress(seekPosition);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    if (playerService.isPlaying())
                    {
                        // Update the progress bar again after a second.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the controls from player broadcasts. Every action is ignored unless the service is
     * playing this activity's playlist, so another screen's playback does not disturb this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist())
                return;

            if ("com.miritix.winniemashaba.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.miritix.winniemashaba.extra.STATE");
                // The STATE extra holds a PlaybackState name, and valueOf throws on anything else.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // audio starts.
                    case Preparing:
                        // Set the track title.
                        if (playerService != null)
                            setTrackTitle(playerService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing does a full redraw, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused starts the blinking of the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    // Stopped resets position and buttons, and blanks any real title until a new
                    // now-playing text arrives.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            // Clear the title; it is set again when the
                            // now playing text is received.
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows so each row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.miritix.winniemashaba.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions pushed by the service also move the bar when the progress loop is not
                // running.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.miritix.winniemashaba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.miritix.winniemashaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.miritix.winniemashaba.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A real text while stopped is blanked, unless the
                // title already reads no_track, so a stopped player does not bring back an old
                // title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (playerService != null &&
                         playerService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    // Playback has stopped; keep the track title blank.
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.miritix.winniemashaba.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.miritix.winniemashaba.broadcast.ERROR".equals(action))
            {
                // The MediaPlayer has experienced an error.
                String errorMsg = intent.getStringExtra("com.miritix.winniemashaba.extra.ERROR_MESSAGE");
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Both ringtone result broadcasts are received without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.winniemashaba.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // The ringtone has been set.
            }
            else if ("com.miritix.winniemashaba.SetRingtoneService.ERROR".equals(action))
            {
                // An error occurred while setting the ringtone.
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace the playlist field
     * and are reconciled with the service. A playlist that fails to load is rebuilt by expansion,
     * and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The user's playlist has been loaded.
                boolean wasPlaying = playerService != null &&
                    (playerService.getPlaylist() == null ||
                     playerService.getPlaylist().isSamePlaylist(playlist));
                // wasPlaying is computed against the old playlist before the field is replaced. It
                // is also true when the service holds no playlist at all.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                // The loaded playlist is picked up from the manager's static slot, not from the
                // broadcast.
                Playlist savedPlaylist = Audio546030_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    // Persisted modes override whatever the saved file held.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // The selected track and player state are carried over before the adapter
                    // shows the new list.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();  // playlist has changed; adapter must be replaced
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();  // playlist got new settings

                    // If the service was on the old copy of this playlist, or had none, it now
                    // gets the new object with start position 0.
                    if (wasPlaying)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A paused playback of this playlist resumes the blinking that the redraw
                    // cleared.
                    if (playerService != null && isServicePlayingPlaylist() &&
                        playerService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist could not be loaded; expand it from the resources.
                expandPlaylist();
            }
            else if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist has been saved.
            }
            else if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The playlist has been expanded.
                boolean wasPlaying = playerService != null &&
                    (playerService.getPlaylist() == null ||
                     playerService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as the loaded case, minus the extra save, UI redraw and blink check.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist savedPlaylist = Audio546030_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();  // playlist has changed; adapter must be replaced
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // Hidden even when no playlist came back.
                hideRefreshSpinner();
            }
            else if ("com.miritix.winniemashaba.Audio546030.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An error has occurred.
                String state = intent.getStringExtra("com.miritix.winniemashaba.PlaylistManager.extra.STATUS");
                // The status names a PlaylistStatus, and valueOf throws on anything else; only
                // ERROR_EXPANDING changes the UI.
                if (state != null)
                {
                    switch (PlaylistStatus.valueOf(state))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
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
     * Completes the bind from onStart or playTrackAt. It stores the service reference, redraws,
     * and either adopts the service's playlist object (when it is the same playlist) or gives the
     * service this one (when the service's is null or empty). Then any pending auto-play runs and
     * the mode icons are refreshed.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The service object is taken from the binder's serviceReference; a null there skips
            // all the playlist steps below.
            playerService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            playerServiceBound = true;
            updatePlaybackUi();

            // A paused playback of this playlist starts the blinking on reconnect.
            if (playerService != null && isServicePlayingPlaylist())
            {
                if (playerService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            // Everything below needs both the playlist and the service.
            if (playlist != null && playerService != null)
            {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0)
                {
                    // Adopting the service's object means both sides then share one playlist
                    // instance, so index and state changes on either side are seen by the other.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Also pointed at the adapter below, so rows reflect the service's copy.
                        playlist = servicePlaylist;

                        playerService.startPosition = 0;
                        playerService.setAutoResume(false);

                        // Update UI
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist yet; give it ours.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoResume(false);
                }

                // Auto-play runs here unconditionally, unlike refreshAdapter, which avoids
                // interrupting a paused or running playback.
                if (autoPlayTrackIndex >= 0)
                {
                    // Auto-play the selected track.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Auto-play the first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the persisted modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; the playerService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            playerServiceBound = false;
        }
    };

    /**
     * On connecting to the cache service, it is pointed at the shared audio_cache.dat file and
     * this activity's own cache file is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheServiceBound = true;
            // The switch happens before the merge, so the merged records end up in the shared
            // file.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio546030_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * Blinks the current-time label while paused. Each tick flips its visibility, and
     * stopTitleBlink forces it visible again when blinking ends.
     */
    private TitleBlinkTimer titleBlinker = new TitleBlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks before the label is looked up change nothing.
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // The flag flips only when the label exists, so visibility and flag stay in step.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
}
