/*
 * Plays a list of audio tracks by sending start intents to a player service and mirroring its
 * state in a seek bar, time labels, title and play/pause buttons. The list is built from
 * string-array resources in onCreate or comes from a playlist manager service, whose local
 * broadcasts lead to updatePlaylist and refreshAdapter, which may start a queued autoplay and a
 * cache sync. CacheSyncTask matches each row's record in the bound cache service against files on
 * storage and the player's track. Row context menus carry the action as group id and the row as
 * item id. onStart binds and registers; onStop undoes both.
 */
package com.rennono.CockatielSoundsOffline;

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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks from its own control buttons and row clicks and row context menus from
 * PlaylistAdapter, all on this one instance, which is passed to the adapter as both listeners.
 */
public class Audio104576 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * When true and no explicit autoplay track is set, refreshAdapter and the player connection
	 * start the first row; both clear it once they act, so it triggers at most one play per
	 * request.
	 */
	private boolean autoPlayPending;
	/**
	 * Taken from the binder in cacheConnection and not cleared on disconnect; cacheBound tells
	 * whether the binding is still live.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before replacing
     * it, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the list comes from the playlist manager rather than straight from resources;
     * onRestart and onStop use it to decide whether to reload or save the list, and it survives
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Position of this class in the activity_000_classes array, worked out once in onCreate and
     * left at -1 when the class isn't listed; the share actions use it to look up this screen's
     * title.
     */
    int activityIndex = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private ImageButton playButton, pauseButton;
	private TextView titleView, timeCurrentView, timeTotalView;
	private SeekBar seekBar;
    /**
     * Raised when the framework asks for a retained non-configuration instance and lowered again
     * in onPause.
     */
    private boolean retainedInstance;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding is raised at the
	 * moment bindService is called; onStart checks both so a binding still in progress is not
	 * started twice.
	 */
	private boolean serviceBound;
	private boolean serviceBinding = false;
    private static boolean enabled = true;

    /**
     * Each receiver is registered in onStart only while its field is null and unregistered and
     * nulled in onStop, so each one is registered at most once at a time.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefresh;
    /**
     * True means the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver stateReceiver;
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while the settings dialog, settings
	 * screen and permission request are in flight, and -1 when nothing is pending; every path that
	 * ends the request puts it and pendingTrackIndex back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen; it is saved so the dialog comes back
     * after recreation and cleared by the dialog's OK button and cancel.
     */
    boolean showingTrackInfo;
    /**
     * Field values shown by the track info dialog; each is saved to and restored from the instance
     * state under its own key.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * Vertical scroll of the track info content, read from the live view on save and applied again
     * after the dialog is prepared.
     */
    int infoScrollY;
	/**
	 * Row whose track info is being fetched. Non-null with pendingTask null means the fetch has
	 * not started yet, which PLAYLIST_LOADED checks before showing the progress dialog again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata or probe task; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	LoaderTask pendingTask;
    volatile String lastBadHtml;            // last URL whose probe gave no track info

    /**
     * Read from the podcast preferences each time the screen starts.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * A single Toast is created lazily and reused by showToast, which replaces its text before
     * each show.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Both colors are recomputed by applyToolbarTheme: the active one tints the playback buttons
     * and text, the inactive one tints the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * These flags gate which context menu entries and which share action are offered, and each
     * matching handler checks its flag again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether the title may be overwritten, and saved under
     * "StatusText".
     */
    private String statusText;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private AudioCacheApi previewTask;
    /**
     * Created when the activity object is constructed, so its runnables run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each run flips the current time's visibility. blinkVisible holds the state for the next run.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // timeCurrentView is found lazily by setCurrentTime, so a blink that runs before the
            // first time update does nothing.
            if (Audio104576.this.timeCurrentView != null)
            {
                Audio104576.this.timeCurrentView.setVisibility(Audio104576.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio104576.this.blinkVisible = !Audio104576.this.blinkVisible;
            }
        }
    });

    /**
     * Returns "audio_event": the lower-cased constant with a fixed suffix.
     */
    private static String getAnalyticsEventName()
    {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

	/**
	 * A null or empty message is ignored. The toast is created once with empty text and then has
	 * its text swapped, so a new message replaces the one on screen.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio104576_activity_title);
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
    protected boolean isDetailActivity()
    {
        return false;
    }

	/**
	 * Moves the screen's playlist to the row, then acts only when the adapter has an item there
	 * and a service reference exists: it hands the list to the service, clears its error count and
	 * resume flag, and sends a play intent carrying the row index.
	 */
	private void playTrackAt(int index)
	{
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && this.audioService != null)
        {
            audioService.setPlaylist(this.playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.CockatielSoundsOffline.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next refreshPlaybackUi rewrite the title
			// from the service's now-playing text.
			this.titleView = null;
			// When the service isn't bound yet, the same play intent is used to bind, and
			// onServiceConnected then runs refreshPlaybackUi; when it is bound, the UI is
			// refreshed at once.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three sound types.
	 */
	private String getSoundTypeName(int type)
	{
		int id;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

	/**
	 * Reports a phone unless a TelephonyManager exists and says PHONE_TYPE_NONE, so a device with
	 * no telephony service at all is treated as having one.
	 */
	private boolean hasTelephony()
	{
		boolean phone = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			phone = false;
		}
		
		return phone;
	}

	/**
	 * Stores the request, then either acts at once when storage write permission is already
	 * granted or asks for it. The request type doubles as the permission request code, so
	 * onRequestPermissionsResult can tell 1, 2 and 3 apart.
	 */
	private void requestStoragePermissionAndSet(int requestType, int trackIndex)
	{
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True after the user has declined the permission before; then an explanation dialog
			// comes first and the system prompt only follows OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
                String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the field rather than the parameter, because this listener
								// runs later, after the dialog closes.
								ActivityCompat.requestPermissions(Audio104576.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio104576.this.pendingRequestType);
								break;
							}

							// showConfirmDialog attaches this one listener to both buttons, so
							// Cancel and any other button fall through to clearing the pending
							// request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								Audio104576.this.pendingRequestType = -1;
								Audio104576.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio104576.this.pendingRequestType = -1;
						Audio104576.this.pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
            // A request type other than 1, 2 or 3 does nothing here, but the pending fields are
            // still cleared below.
            switch (requestType)
			{
				case 1:
				{
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

			}

			this.pendingRequestType = -1;
			this.pendingTrackIndex = -1;
		}
	}

    /**
     * Always explains first; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult continues from there to the storage permission step.
     * Cancel, the back key or a touch outside drop the pending request.
     */
    private void requestWriteSettingsAndSet(int requestType, int trackIndex)
    {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        Audio104576.this.pendingRequestType = -1;
                        Audio104576.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio104576.this.pendingRequestType = -1;
                Audio104576.this.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

	/**
	 * Builds share text from a row: the title, then album, artist and year in that order inside
	 * parentheses, separated by ", ", then the URL for streams. Example: title "Morning", no
	 * album, artist "Flock", no year gives "Morning (Flock)". With no title the URL alone is used.
	 * The result is passed through the listening_to format.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				label = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one of the three extras is non-empty,
				// so a bare title stays as it is.
				if (hasAlbum || hasArtist || hasYear)
				{
					label += " (";

					if (hasAlbum)
					{
						label += album;
						if (hasArtist)
						{
							label += ", " + artist;
						}

						if (hasYear)
						{
							label += ", " + year;
						}
					}
					else if (hasArtist)
					{
						label += artist;

						if (hasYear)
						{
							label += ", " + year;
						}
					}
					else if (hasYear)
					{
						label += year;
					}

					label += ")";
				}

				// The stream URL is appended only on the branch that has a title; without a title
				// the URL is already the whole label.
				if (item.isStream())
				{
					if (label.length() > 0)
					{
						label += " ";
					}

					label += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					label = item.url;
				}
			}
		}

		label = getString(R.string.listening_to, label);
		return label;
	}

	/**
	 * Finds the seek bar again on each call, and does nothing at all if the layout lacks it. When
	 * the service is on this playlist it fills in range, position, times and title; otherwise it
	 * resets everything to the no-track state.
	 */
	private void refreshPlaybackUi()
	{
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null && isPlayingCurrentPlaylist())
			{
				this.seekBar.setEnabled(true);
				int current = 0;
				if (this.audioService.isPrepared())
				{
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is only replaced when there is no cached title view, no status
					// text, or the status is the no_track placeholder, so an error message or a
					// current title survives a refresh.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					current = this.audioService.getPosition();
					// A position of -1 from the service is shown as 0:00 with the bar at the
					// start.
					if (current != -1)
					{
						this.seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
					}
					else
					{
						this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
					}

					int length = this.audioService.getDuration();
					if (length != -1)
					{
                        setTotalTime(TimeFormat.format(length));
					}
					else
					{
                        setTotalTime("0:00");
					}

					if (this.audioService.isPlaying())
					{
						// progressUpdater then reposts itself every second for as long as the
						// service reports playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each refresh. Only drags by the user are
				// acted on; the seek reaches the service only while it is on this playlist, but
				// the time label follows the thumb either way.
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && Audio104576.this.audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								Audio104576.this.audioService.seekTo(progress);
							}

                            setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				};
				this.seekBar.setOnSeekBarChangeListener(listener);

				updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();

				// Rows are redrawn so they reflect the reset state.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
	 * the playlist file afterwards. The result comes back as a PLAYLIST_EXPANDED broadcast, or an
	 * ERROR broadcast, either of which stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio104576_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio104576/playlist_0";
		expander.creation = Playlist.PlaylistCreation.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The starting playlist, with this screen's name, current modes and class, is handed over
		// through the manager's static cache rather than inside the intent.
		Audio104576_PlaylistManager.setCachedPlaylist(expander.build());
		intent.putExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104576_track_files);
		intent.putExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104576_track_titles);
		intent.putExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104576_track_descriptions);
		intent.putExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104576_track_types);
		intent.putExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.FILENAME", "Audio104576_playlist.json");
		intent.putExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restores the scroll position and
	 * starts a cache sync, then handles autoplay. Without a service reference no autoplay happens
	 * here; the player connection does it once bound.
	 */
	private void refreshAdapter()
	{
		if (this.recyclerView != null)
		{

			if (this.recyclerView.getAdapter() == null)
            {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
			}
			else
            {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (playlistAdapter != null)
                {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}

			restoreListScroll();
			startCacheSync();
            boolean currentTrackIsChanging = false;
			if (this.playlist != null && this.audioService != null)
			{
				// A row index from the launch intent wins over autoPlayPending and is cleared
				// whether or not it played.
				if (this.autoPlayTrack >= 0)
				{
					// Despite its name this is true when the service already holds this playlist.
					// Play starts when the service is stopped, or paused on another list; paused
					// on this list it is left paused. Example: paused on this list with
					// autoPlayTrack 2 gives no play, and autoPlayTrack becomes -1.
					currentTrackIsChanging = this.playlist.matches(audioService.getPlaylist());
					if ( audioService.isStopped() || (audioService.isPaused() && !currentTrackIsChanging) )
					{
						playTrackAt(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				}
				else
                {
					// With no pending request the method returns before autoPlayPending is
					// touched.
					if (!this.autoPlayPending)
					{
						return;
					}

					currentTrackIsChanging = this.playlist.matches(audioService.getPlaylist());
					if ( audioService.isStopped() || (audioService.isPaused() && !currentTrackIsChanging) )
					{
						playTrackAt(0);
					}
				}

				this.autoPlayPending = false;
			}
		}
	}

	private void restoreListScroll()
	{
		int listIndex = 0;

        // Reads the "listIndex" written by saveListState from this activity's private preferences;
        // 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", listIndex);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
		}
	}

	/**
	 * Once a second while the service plays, copies its position into the seek bar and time label;
	 * it stops reposting itself when the service is no longer playing, and refreshPlaybackUi
	 * restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (Audio104576.this.audioService != null)
			{
				if (Audio104576.this.seekBar != null)
				{
					int seconds = Audio104576.this.audioService.getPosition();
					if (seconds != -1)
					{
						Audio104576.this.seekBar.setProgress(seconds);
                        setCurrentTime(TimeFormat.format(seconds));
					}
					else
					{
						Audio104576.this.seekBar.setProgress(seconds);
                        setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						Audio104576.this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's player state name
	 * and current index, under "listIndex", "playerState" and "currentTrack". commit writes
	 * synchronously, so the values are on disk when this returns. Nothing is saved before the
	 * layout manager exists.
	 */
	private void saveListState()
	{
		if (this.layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
		}
	}

	/**
	 * True only when both the service and the screen's playlist exist and the service's list
	 * matches this one; it gates most UI updates, button actions and all service broadcasts.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Below Android M there is no runtime check, so writing settings is assumed allowed; from M on
	 * the system is asked.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Marks the cache as bound, makes "audio_cache.dat" the current cache file, merges in a
	 * per-screen cache file if one exists, and finally starts a cache sync, which needs both this
	 * service and the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
			Audio104576.this.cacheService = (AudioCacheService) serviceBinder.reference.get();

            Audio104576.this.cacheBound = true;
            AudioCacheService cacheService = Audio104576.this.cacheService;

            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0)
            {
                // If another named cache is current it is registered and saved before switching;
                // if the current cache has no name it is selected with the second argument true;
                // with no cache loaded it is selected with false.
                if (cacheService.currentCache != null)
                {
                    if (!cacheFileName.equals(cacheService.currentFileName))
                    {
                        if (cacheService.currentFileName != null && cacheService.currentFileName.length() > 0)
                        {
                            AudioCacheService.registerCache(cacheService.currentFileName, cacheService.currentCache);
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.selectCache(cacheFileName, false);
                        }
                        else
                        {
                            cacheService.selectCache(cacheFileName, true);
                        }
                    }
                }
                else
                {
                    cacheService.selectCache(cacheFileName, false);
                }
            }
            if ("Audio104576_cache.dat".length() > 0)
            {
                // The loader is started only when the per-screen file is not reported missing and
                // is not already the current cache; it is asked to merge that file and delete it.
                if (!AudioCacheService.isNotFound(cacheService, "Audio104576_cache.dat") && !"Audio104576_cache.dat".equals(cacheService.currentFileName))
                {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.example.CockatielSoundsOffline.extra.FILENAME", "Audio104576_cache.dat");
                    intent.putExtra("com.example.CockatielSoundsOffline.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
            startCacheSync();
		}

		// Only the bound flag and previewTask are cleared; the cacheService reference stays set.
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
            Audio104576.this.cacheBound = false;
			Audio104576.this.previewTask = null;
		}
	};

	/**
	 * Looks the label up lazily; if the layout has no such view the call does nothing.
	 */
	private void setCurrentTime(String time)
	{
		if (this.timeCurrentView == null)
        {
			this.timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
	
		if (this.timeCurrentView != null)
        {
			this.timeCurrentView.setText(time);
		}
	}

    private void setTotalTime(String time)
    {
        if (this.timeTotalView == null)
        {
            this.timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null)
        {
            this.timeTotalView.setText(time);
        }
    }
	
	/**
	 * statusText is updated even when there is no title view, so instance state and later
	 * comparisons see the last text asked for.
	 */
	private void setTrackTitle(String title)
	{
        this.statusText = title;
        if (this.titleView == null)
		{
			this.titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (this.titleView != null)
        {
			this.titleView.setText(title);
		}
	}

	/**
	 * Stores the service, refreshes the UI and, if the service is paused on this list, starts the
	 * blinking time label. It then settles which playlist object both sides use and runs any
	 * pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
			Audio104576.this.audioService = (AudioService) serviceBinder.reference.get();

            Audio104576.this.serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if (Audio104576.this.playlist != null && audioService != null)
			{
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service has a non-empty list that matches, the screen adopts the
                // service's object, keeping its current index, and gives it to the adapter. If the
                // service list is null or empty, the screen's list is pushed to it. A non-empty
                // list that doesn't match is left on both sides.
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    if (playlist.matches(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        Audio104576.this.audioService.errorCount = 0;
                        Audio104576.this.audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio104576.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else
                {
                    Audio104576.this.audioService.setPlaylist(Audio104576.this.playlist);
                    Audio104576.this.audioService.errorCount = 0;
                    Audio104576.this.audioService.setResumePending(false);
                }

                // An explicit row from the launch intent is played in preference to the first row,
                // and both requests are cleared afterwards.
                if (Audio104576.this.autoPlayTrack >= 0)
                {
                    Audio104576.this.playTrackAt(Audio104576.this.autoPlayTrack);
                    Audio104576.this.autoPlayTrack = -1;

                    // clear any pending play request
                    Audio104576.this.autoPlayPending = false;
                }
                else if (Audio104576.this.autoPlayPending)
                {
                    Audio104576.this.playTrackAt(0);

                    // clear any pending play request
                    Audio104576.this.autoPlayPending = false;
                }
            }

			updateModeIndicators();
		}

		// Only the bound flag drops; audioService keeps pointing at the old service until
		// onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
            Audio104576.this.serviceBound = false;
		}
	};

	/**
	 * Checks in order: storage mounted, playlist present, valid row, not a live stream, and for
	 * ringtones a phone on the device; each failure shows a long toast. On success it starts
	 * SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int type)
	{
		boolean mounted = isExternalStorageMounted();
		if (mounted)
		{
            if (this.playlist != null)
			{
				AudioItem item = null;
                Playlist current = this.playlist;
                if (current.isValidIndex(index))
                {
                    item = current.getItem(index);
                }

                if (item != null)
                {
					if (item.trackType.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean hasTelephony = hasTelephony();
						boolean canSet = true;
						if (!hasTelephony)
						{
							if (type == RingtoneManager.TYPE_RINGTONE)
							{
								String message = getString(R.string.unable_to_set_ringtone_on_wifi);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
								canSet = false;
							}
						}

						if (canSet)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.CockatielSoundsOffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.CockatielSoundsOffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.CockatielSoundsOffline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
            {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
        {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Applies the mode to the screen's list and to the service's list, then updates the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the message if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

		Playlist audioPlaylist = Audio104576.this.audioService != null ? Audio104576.this.audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
                boolean preserveShuffle = false;
                // For shuffle the service copies the screen's new order when the sizes agree or
                // the service list is empty, so both lists share one order. Example: order of 8
                // and service list of 8 copies it; service list of 10 makes the service shuffle on
                // its own.
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (audioPlaylist.items == null || audioPlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == audioPlaylist.items.size()))
                {
                    audioPlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    preserveShuffle = true;
                }

                if (!preserveShuffle)
                {
					audioPlaylist.shuffle();
				}
			}
		}

        updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Audio104576.PrefsKeys.PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

    /**
     * Sets the mode on the service and the screen's list, updates the indicator, stores the mode
     * name under REPEAT_MODE and shows the message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PrefsKeys.REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * False for a null or empty name or without a cache service; otherwise the path comes from the
     * cache service and is checked on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Only a fully mounted card counts here, whereas CacheSyncTask also accepts a read-only one.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Request code 50 comes from the write-settings screen; if the permission is now granted
        // and a request is pending, it goes on to the storage permission step, otherwise the
        // request is dropped. super runs in every case.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
        {
			int viewId = view.getId();

			if (viewId == R.id.play)
            {
				// The play button does nothing without a service reference. It gives the service
				// this screen's list and plays its current row, or row 0 when there is no list.
				if (this.audioService != null)
                {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.errorCount = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.CockatielSoundsOffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.CockatielSoundsOffline.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
            {
				if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
            {
				if (this.audioService != null)
                {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
            {
				// When the service is on this list, previous and next go to the service. Otherwise
				// only the screen's current row moves and rows are redrawn; nothing starts
				// playing.
				if (isPlayingCurrentPlaylist())
                {
					Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
                else if (this.playlist != null)
                {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
                else
                {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
            {
				if (isPlayingCurrentPlaylist())
                {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
                else if (this.playlist != null)
                {
					this.playlist.next(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
                else
                {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
            {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// switches to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
                else
                {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
            {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode
				// each time.
				switch (getRepeatMode())
				{
					case OFF:
					{
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
					}

					case ONE_TRACK:
					{
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * One listener handles both buttons, so it must switch on which; the back key or a touch
	 * outside reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onItemClick(int position)
	{
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id is the row, which
	 * onContextItemSelected reads back. With no playlist or an invalid row the menu gets no
	 * entries; track info (group 6) is offered only when the row has an item.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(position))
			{
				AudioItem item = this.playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.showRingtoneOption && hasTelephony())
                {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (showNotificationOption)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmOption)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareOption)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}

				addPlayerAndCacheOptions(menu, position, item);
			}
		}
	}

	/**
	 * Offers the player's and the audio cache's actions on a row (groups 11 to 19), each where
	 * onContextItemSelected can act on it: pause or play, stop and restart for the service's
	 * current track, play for any other; delete for a downloaded copy, cancel while it is queued or
	 * downloading, otherwise play and cache and download for a downloadable track that isn't live.
	 */
	private void addPlayerAndCacheOptions(ContextMenu menu, int position, AudioItem item)
	{
		// isPlayingCurrentPlaylist guarantees the playlist and service are non-null here; a
		// stopped service gets the plain play entry.
		if (isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped())
		{
			// Group and label are chosen together: paused gives group 15 labelled play, which
			// onContextItemSelected handles like 14; otherwise group 16 labelled pause.
			menu.add(this.audioService.isPaused() ? 15 : 16, position, 0, this.audioService.isPaused() ? R.string.audio_context_menu_play : R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		else
		{
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}

		if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
		{
			// Without a cache service the status counts as NONE, so play-and-cache and download
			// are offered and their handlers fall back to intents.
			CacheItem.CacheItemStatus status = this.cacheService != null ? this.cacheService.getItem(item.url).status : CacheItem.CacheItemStatus.NONE;
			if (this.cacheService != null && this.cacheService.isItemCached(item.url))
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
			else if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
			{
				menu.add(13, position, 0, R.string.audio_context_menu_cancel);
			}
			else
			{
				menu.add(11, position, 0, R.string.audio_context_menu_play_and_cache);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.CockatielSoundsOffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.example.CockatielSoundsOffline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Every known group is marked handled even when its flag or checks stop it, so only unknown
	 * groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
        Intent intent;
        int position = item.getItemId();
        int type = item.getGroupId();

		if (position != -1)
		{
			switch (type)
			{
				case 1:
				{
					if (this.showRingtoneOption)
					{
						// Sound actions need both permissions, settings first: if writing settings
						// is already allowed it goes straight to the storage step, otherwise the
						// settings dialog comes first and onActivityResult resumes the request.
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(1, position);
						}
						else
						{
							requestWriteSettingsAndSet(1, position);
						}
					}
					handled = true;
					break;
				}

				case 2:
				{
					if (this.showNotificationOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(2, position);
						}
						else
						{
							requestWriteSettingsAndSet(2, position);
						}
					}
					handled = true;
					break;
				}

				case 3:
				{
					if (this.showAlarmOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(3, position);
						}
						else
						{
							requestWriteSettingsAndSet(3, position);
						}
					}
					handled = true;
					break;
				}

				case 4:
				{
					if (this.showShareOption)
					{
						// A share intent is only built when the row has an item; otherwise a toast
						// says why and nothing is started.
						intent = null;

						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null)
							{
								String label = buildTrackLabel(audioItem);
								if (label.length() == 0)
								{
									label = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, label);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					handled = true;
					break;
				}

				case 6:
				{
					if (this.playlist != null)
					{
						AudioItem entry = this.playlist.getItem(position);
						if (entry != null)
						{
							// Storing the row is enough: onPrepareDialog for the progress dialog
							// starts the fetch for pendingItem.
							this.pendingItem = entry;
							showDialog(DIALOG_FETCHING_TRACK_INFO_PROGRESS);
						}
					}

					handled = true;
					break;
				}

				case 11:
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable())
						{
							if (!audioItem.trackType.isLiveStream())
							{
								// Hands the cache service a PendingIntent holding a play request
								// for this row and playlist, itself carrying a nested
								// PendingIntent that reloads the saved playlist file. Two
								// UniqueIds values serve as request codes, so the two
								// PendingIntents stay distinct.
								int uniqueId = UniqueIds.next();

								// play and cache
								String title = audioItem.title;
								Intent playIntent = new Intent("com.example.CockatielSoundsOffline.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.example.CockatielSoundsOffline.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.example.CockatielSoundsOffline.extra.PLAYER_TYPE", 0);

								// tell the player service which playlist the track belongs to
								if (this.playlist != null)
								{
									playIntent.putExtra("com.example.CockatielSoundsOffline.extra.PLAYLIST_ID", this.playlist.id);
								}

								playIntent.putExtra("com.example.CockatielSoundsOffline.extra.PLAYLIST_MANAGER_PREFIX", Audio104576_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.example.CockatielSoundsOffline.extra.TITLE", title);
								}

								Intent loadIntent = Audio104576_PlaylistManager.createLoadIntent(this, "Audio104576_playlist.json");
								playIntent.putExtra("com.example.CockatielSoundsOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

								PendingIntent autoPlayIntent = PendingIntent.getService(this, uniqueId, playIntent, PendingIntent.FLAG_IMMUTABLE);
								if (autoPlayIntent != null)
								{
									// With a bound cache the download call takes the play request
									// directly; otherwise the same request goes through a DOWNLOAD
									// intent with AUTOPLAY true.
									if (this.cacheService != null)
									{
										this.cacheService.download(audioItem.url, false, true, autoPlayIntent);
									}
									else
									{
										Intent downloadIntent = new Intent("com.example.CockatielSoundsOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.example.CockatielSoundsOffline.extra.FROM_URI", audioItem.url);
										downloadIntent.putExtra("com.example.CockatielSoundsOffline.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.example.CockatielSoundsOffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(downloadIntent);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}

					handled = true;
					break;
				}

				case 12:
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable())
						{
							if (!audioItem.trackType.isLiveStream())
							{
								// Download only, with no play request; without a binding the
								// intent carries AUTOPLAY false.
								if (cacheService != null)
								{
									cacheService.downloadItem(audioItem.url);
								}
								else
								{
									Intent downloadIntent = new Intent("com.example.CockatielSoundsOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.example.CockatielSoundsOffline.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.example.CockatielSoundsOffline.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}

					handled = true;
					break;
				}

				case 13:
				{
					if (this.playlist != null && this.cacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							AudioCacheService service = cacheService;
							String url = audioItem.url;
							// A cancel is sent only while the record is queued or downloading; it
							// goes to FileDownloader through the cache service's context with the
							// URL, the current time and the current cache file name.
							if (service.currentCache != null && url != null && url.length() > 0)
							{
								CacheItem.CacheItemStatus status = service.currentCache.getStatus(url);

								if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
								{
									Intent cancelIntent = new Intent("com.example.CockatielSoundsOffline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.example.CockatielSoundsOffline.extra.FROM_URI", url);
									cancelIntent.putExtra("com.example.CockatielSoundsOffline.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.example.CockatielSoundsOffline.extra.AUDIO_CACHE_FILENAME", service.currentFileName);

									service.startService(cancelIntent);
								}
							}
						}
					}

					handled = true;
					break;
				}

				case 14:
				case 15:
				{
					// play a track that is in the playlist
					playTrackAt(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;
				}

				// Pause, stop and restart act only when the row is the service's current track on
				// this same list; for any other row they are quietly marked handled.
				case 16:
				{
					if (audioService != null && this.playlist != null)
					{
						Playlist audioPlaylist = this.audioService.getPlaylist();
						boolean isCurrentTrack = this.playlist.matches(audioPlaylist) && this.playlist.isCurrentIndex(position);

						if (isCurrentTrack)
						{
							this.audioService.errorCount = 0;
							this.audioService.setResumePending(false);
							Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(pauseIntent);
						}
					}

					handled = true;
					break;
				}

				case 17:
				{
					if (this.audioService != null && this.playlist != null)
					{
						Playlist audioPlaylist = this.audioService.getPlaylist();
						boolean isCurrentTrack = this.playlist.matches(audioPlaylist) && this.playlist.isCurrentIndex(position);

						if (isCurrentTrack)
						{
							// user wants to stop the current track
							this.audioService.errorCount = 0;
							this.audioService.setResumePending(false);
							Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(stopIntent);
						}
					}

					handled = true;
					break;
				}

				case 18:
				{
					boolean adapterChanged = false;
					if (this.audioService != null && this.playlist != null)
					{
						Playlist audioPlaylist = this.audioService.getPlaylist();
						boolean isCurrentTrack = this.playlist.matches(audioPlaylist) && this.playlist.isCurrentIndex(position);

						if (isCurrentTrack)
						{
							// user wants to replay the current track
							this.audioService.errorCount = 0;
							this.audioService.setResumePending(false);
							// Restart seeks the player to the start and, with a cache bound,
							// resets the saved position for the row's URI. For a row that isn't
							// current only the saved position is reset, and only with a cache
							// bound.
							this.audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setPosition(this.playlist.getUri(position), 0);
							}
							adapterChanged = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(this.playlist.getUri(position), 0);
							adapterChanged = true;
						}

						if (adapterChanged)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				}

				case 19:
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when none is bound.
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.url);
							}
							else
							{
								Intent deleteIntent = new Intent("com.example.CockatielSoundsOffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.example.CockatielSoundsOffline.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							}
						}
					}

					handled = true;
					break;
				}
			}
		}

		if (!handled)
        {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Runs in a fixed order: toolbar title, controls inflation, button wiring, list setup,
	 * locating activityIndex, the autoplay extra, restoring saved state, and last choosing how the
	 * playlist arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set action bar title
		setToolbarTitle(R.string.Audio104576_activity_title);

			// inflate music controls
			ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
			if (viewStub != null)
			{
				// Button lookups come after this inflation so any of them that come from the
				// controls layout exist.
				viewStub.setLayoutResource(R.layout.music_controls);
				// With NO_ID, the inflated root keeps the id from its own layout.
				viewStub.setInflatedId(View.NO_ID);

				// A null result hides the stub.
				if (viewStub.inflate() == null)
				{
					viewStub.setVisibility(View.GONE);
				}
			}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
        {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
        {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
        {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
        {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.stop);
		if (imageButton != null)
        {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
        {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
        {
			imageButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

		// An entry matches when the package name, a dot and the entry equal this class's full
		// name. Example: if the entry at index 2 is "Audio104576", activityIndex becomes 2; with
		// no match it stays -1.
		if (this.activityIndex == -1)
		{
			Resources resources = getResources();
			String[] classNames = resources.getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";

            int found = -1;
			for (int i = 0; i < classNames.length; i++)
            {
				if (className.equals(packagePrefix + classNames[i]))
                {
					found = i;
					break;
				}
			}
            this.activityIndex = found;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// get the index of the track to play automatically
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		boolean showingTrackInfoLocal = false;

		// A restored pendingItem counts as showing track info, so a playlist load started below
		// passes a maximum age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfoLocal = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfoLocal;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				showingTrackInfoLocal = true;
			}

			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// While the manager is already loading or expanding, no new request is sent and the list
		// arrives by broadcast; a fresh start then works out the refresh flags, and a recreation
		// keeps the saved ones.
		if ( Audio104576_PlaylistManager.isLoadingOrExpanding(this) )
		{
			if (savedInstanceState == null)
			{
				this.needRefresh = Playlist.isExpandable(this);
				this.playlistExpandable = this.needRefresh;
			}

			if ( Audio104576_PlaylistManager.isExpanding(this) )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable)
			{
				this.needRefresh = true;
                // A saved playlist file is accepted up to one day old. When the track-info dialog
                // is being restored, 0 is passed instead.
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfoLocal || showingTrackInfo )
				{
                    maxAgeMilliseconds = 0;
				}
				loadPlaylistManager(maxAgeMilliseconds);
			}
			else
			{
				// A list that can't be expanded is built straight from the four resource arrays,
				// marked READY and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Audio104576/playlist_0";
				expander.state = Playlist.PlaylistExpander.ExpanderState.READY;

				Resources resources = getResources();

				String[] files = resources.getStringArray(R.array.Audio104576_track_files);
				String[] titles = resources.getStringArray(R.array.Audio104576_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio104576_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Audio104576_track_types);
				expander.setTracks(files, titles, descriptions, trackTypes);

				expander.creation = Playlist.PlaylistCreation.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				this.playlist = expander.build();

				refreshAdapter();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // apply toolbar theme
        applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
	 * runs before every show, so the content is filled there and not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear showingTrackInfo, so the dialog isn't shown
						// again after recreation.
						Audio104576.this.showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio104576.this.showingTrackInfo = false;
					}
				};

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
				break;
			}

			case DIALOG_FETCHING_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running fetch, forgets the row and removes the
						// dialog, so the next showDialog builds a new one whose preparation starts
						// a new fetch.
						if (Audio104576.this.pendingTask != null)
						{
							Audio104576.this.pendingTask.cancel(true);

							Audio104576.this.pendingTask = null;
							Audio104576.this.pendingItem = null;

							removeDialog(DIALOG_FETCHING_TRACK_INFO_PROGRESS);
						}
					}
				};
				progressDialog.setOnCancelListener(listener);
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The share item is pinned as an action when showShareMenu is set and removed otherwise. The
	 * refresh item is kept only when needRefresh is set; it is remembered, and a deferred refresh
	 * animation starts now that it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
        {
			menu.removeItem(R.id.share);
		}

        if (this.needRefresh)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if ( refreshAnimating )
			{
				startRefreshAnimation();
			}
		}
		else
        {
			this.refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				handled = true;
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.share:
			{
				String streamInfo = "";
				String message = null;

				// Share text comes from the player when it is prepared (its now-playing text, plus
				// the URL for a stream), else from the screen's current row, else from the
				// screen's title.
				if (this.audioService != null && this.audioService.isPrepared())
				{
					// go by what the player is playing
					message = this.audioService.getNowPlayingText();

					if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track)))
					{
						streamInfo = getString(R.string.listening_to, message);
					}

					// if it is a stream, append the URL
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isStream())
						{
							if (streamInfo.length() > 0)
							{
								streamInfo += " ";
							}
							streamInfo += audioItem.url;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// go by what the current track is set to
					streamInfo = buildTrackLabel(playlist.getCurrentItem());
				}

				if (streamInfo.length() == 0)
				{
					streamInfo = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, streamInfo);
				startActivity(intent);

				handled = true;
				break;
			}


			// The shuffle entries leave handled false, so super is also given the item.
			case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
            {
                // The repeat entries act and count as handled only when a playlist exists.
                if (this.playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
				break;
			}

			case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
				break;
			}

			case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
				break;
			}

            case R.id.refresh:
			{
				// The scroll position is saved before the list is rebuilt, so refreshAdapter can
				// restore it afterwards.
				saveListState();

				// expand playlist to refresh the data
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

            // This entry only ever shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
			{
				break;
			}
		}

		if (!handled)
        {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Scroll position and playlist state are written each time the screen leaves the
		// foreground.
		saveListState();

        retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
                // Filled only while the dialog is meant to be showing. For artist, album, year,
                // shoutcast and description, the heading, divider and text are shown together when
                // the field is non-empty and hidden together otherwise; a missing title shows
                // track_has_no_title.
                if ( this.showingTrackInfo && trackInfoView != null )
				{
					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (infoTitle != null && infoTitle.length() > 0)
						{
							textView.setText(infoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.infoArtist != null && this.infoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null)
						{
							artistTextView.setText(infoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
                    {
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}

						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.infoAlbum != null && this.infoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null)
						{
							albumTextView.setText(infoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
                    {
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.infoYear != null && this.infoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null)
						{
							yearTextView.setText(infoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
                    {
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.infoShoutcast != null && this.infoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.infoDescription != null && this.infoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(infoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the new text has been laid
								// out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audio104576.this.infoScrollY);
									}
								});
							}
						}
					}
					else
                    {
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Runs each time the progress dialog is shown and starts the fetch for pendingItem.
			// With no item, the dialog removes itself on the next handler message, with a toast.
			case DIALOG_FETCHING_TRACK_INFO_PROGRESS:
            {
                final AudioItem audioItem = this.pendingItem;
				if (audioItem != null)
				{
					// A live stream is probed only when its URL isn't the last one whose probe
					// failed; a known failing URL goes straight to an empty info dialog without a
					// network call.
					if (audioItem.trackType.isLiveStream())
					{
                        if (isNewHtml(audioItem.url))
						{
                            this.pendingItem = audioItem;
                            // The listener also keeps a failed probe's URL in lastBadHtml.
                            ProbeTask probeTask = new ProbeTask(new Audio104576TrackListener(this, audioItem));
                            this.pendingTask = probeTask;
							probeTask.execute(new String[] { audioItem.url });
						}
						else
                        {
                            showTrackInfo(audioItem, TrackInfo.empty());
						}
					}
					else
					{
                        this.pendingItem = audioItem;
                        // Called when the metadata is read: it clears the pending fetch, removes
                        // the progress dialog, fills the info fields (falling back to the row's
                        // title), blanks the shoutcast block, resets the scroll and shows the info
                        // dialog.
                        LoaderTask.Callback callback = new LoaderTask.Callback()
                        {
                            @Override
                            public void onMetadataLoaded(String title, String album, String artist, String year)
                            {
                                Audio104576.this.pendingTask = null;
                                Audio104576.this.pendingItem = null;
                                Audio104576.this.removeDialog(DIALOG_FETCHING_TRACK_INFO_PROGRESS);

                                Audio104576.this.infoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                Audio104576.this.infoAlbum = album;
                                Audio104576.this.infoArtist = artist;
                                Audio104576.this.infoYear = year;
                                Audio104576.this.infoShoutcast = "";
                                Audio104576.this.infoDescription = audioItem.description;
                                Audio104576.this.infoScrollY = 0;

                                Audio104576.this.showingTrackInfo = true;
                                Audio104576.this.showDialog(DIALOG_TRACK_INFO);
                            }
                        };
						if (audioItem.isAsset())
						{
							// Restored before the playlist, whose folder holds the asset, has come
							// from the playlist manager: the fetch starts when it comes.
							if (this.playlist == null)
							{
								break;
							}
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							this.pendingTask = assetTask;
							try
							{
								// The asset path is the playlist folder, a slash and the row's
								// URL, or the URL alone when the folder is null or empty. If the
								// asset can't be opened, the pending fetch is cleared and a task
								// that shows the row's own info is posted.
								String filename = audioItem.url;
								String folder = this.playlist.folder;
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								this.pendingTask = null;
								this.pendingItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Audio104576ShowInfoTask(this, audioItem));
								}
							}
						}
						else
                        {
							// Any other row is read from its URL by a file metadata task with the
							// same callback.
							FileMetadataTask fileTask = new FileMetadataTask(callback);
							this.pendingTask = fileTask;
							fileTask.execute(new String[] { audioItem.url });
						}
					}
				}
				else
                {
					if (uiHandler != null)
					{
						uiHandler.post(new Audio104576ToastTask(this));
					}
				}
				break;
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the current shuffle mode and then the current
        // repeat mode before the menu shows.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * -1 means the active color comes from the toolbar theme's primary color; if the theme
     * attribute can't be resolved the previous active color stays. The inactive color is derived
     * from the active one, and both are applied to the control views.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // tint them active for modes that are on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
	public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults)
    {
		// The request code is the pending sound type. A grant sets the sound for the row stored
		// earlier; a refusal, or an empty result from an interrupted request, does nothing. The
		// pending fields are cleared in every case.
		switch (requestType)
		{
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
			{
				super.onRequestPermissionsResult(requestType, permissions, grantResults);
			}
		}

		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
    {
        super.onRestart();
		// Only an expandable list is refreshed on return: after an expansion it is expanded again,
		// after a save it is reloaded if under a day old, and other statuses leave it alone.
		if (this.playlistExpandable)
		{
			AdManager.onRestart();

			LoadStatus status = Audio104576_PlaylistManager.getStatus(this);
			if (status == LoadStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == LoadStatus.SAVED)
			{
				loadPlaylistManager(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is only written when set, so restoring a null means no fetch was in
        // progress.
        if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live dialog view, so the restored dialog reopens
		// where the user left it.
		if (this.showingTrackInfo && this.trackInfoView != null)
        {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart()
	{
        // Binds the player with a START action and player type 0, binds the cache service,
        // registers the three receivers with the local broadcast manager so only in-app broadcasts
        // arrive, and refreshes the controls.
        super.onStart();

		this.streamType = PodcastPreferences.getStreamType(this);

		// serviceBinding is raised before binding, so a second onStart while the first binding is
		// still pending doesn't bind again.
		if ( ( !serviceBound && !serviceBinding ) )
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.example.CockatielSoundsOffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.CockatielSoundsOffline.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound)
		{
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.stateReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.example.CockatielSoundsOffline.broadcast.STATE_CHANGED");
			filter.addAction("com.example.CockatielSoundsOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.CockatielSoundsOffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.CockatielSoundsOffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.CockatielSoundsOffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.stateReceiver = new AudioServiceReceiver();
			if (this.stateReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.stateReceiver, filter);
			}
		}

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.CockatielSoundsOffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.CockatielSoundsOffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

		if (this.playlistReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}
	
	/**
	 * True for any non-null URL other than the last one whose probe failed; a null URL is never
	 * new.
	 */
	private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Info is used only when non-null and not the shared empty instance (compared by identity).
     * The title gets two line breaks and the stream title when one is present; the shoutcast block
     * lists online state, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        if (info != null && info != TrackInfo.empty() )
        {
            String newLine = System.getProperty("line.separator");
            infoTitle = item.title;
            if (info.getStreamTitle().length() > 0)
            {
                infoTitle += newLine + newLine + info.getStreamTitle();
            }

            String shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newLine;

            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += newLine;

            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += newLine;

            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += newLine;

            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
            infoShoutcast = shoutcast;
        }
        else
        {
            infoTitle = item.title;
            infoShoutcast = "";
        }

        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * New track info is shown from its top.
     */
    void updateTrackInfoSize()
    {
        this.infoScrollY = 0;
    }

    /**
     * The fetch that the info comes from is over; the dialog is filled from the info fields when
     * it shows.
     */
    void prepTrackInfoDialog()
    {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Shows an already built track-info view at infoScrollY.
     */
    void updateTrackInfoStatusView()
    {
        if (this.trackInfoView != null)
        {
            this.trackInfoView.scrollTo(0, this.infoScrollY);
        }
    }

    void showTrackInfo(AudioItem audioItem, TrackInfo trackInfo)
    {
        // The pending fetch is cleared at once, while all dialog work is posted to uiHandler so it
        // runs on the main thread whichever thread calls this.
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.uiHandler != null)
        {
            final AudioItem item = audioItem;
            final TrackInfo info = trackInfo;
            Runnable action = new Runnable()
            {
                @Override
                public void run()
                {
                    // dismiss the 'fetching track info' dialog
                    removeDialog(DIALOG_FETCHING_TRACK_INFO_PROGRESS);

                    fillTrackInfo(item, info);
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            };
            this.uiHandler.post(action);
        }
    }

    /**
     * The playlist travels through the manager's static cache; the intent carries only the action
     * and the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.action.SAVE", null, this, Audio104576_PlaylistManager.class);
        intent.putExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.FILENAME", "Audio104576_playlist.json");

        Audio104576_PlaylistManager.setCachedPlaylist(this.playlist);
        startService(intent);
    }

    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences(PrefsKeys.AUDIO, Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored. The stored text must be an exact enum name, or valueOf
     * throws IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PrefsKeys.REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        return repeatMode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are only consulted when
     * the preferences can't be read.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PrefsKeys.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return shuffleMode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, then playlist, service and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Asks the manager to load the saved file if it is no older than the given age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
     */
    private void loadPlaylistManager(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.action.LOAD", null, this, Audio104576_PlaylistManager.class);
        intent.putExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.FILENAME", "Audio104576_playlist.json");
        intent.putExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Expanding the refresh item's action view shows the animation; without the item the request
     * is kept in refreshAnimating until the menu is built.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }
        else
        {
            // start it once the menu item exists
            this.refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // The flag is cleared even without a menu item, which also cancels a deferred start.
        this.refreshAnimating = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.matches(this, "material");
    }

	@Override
	public void onStop()
	{
        super.onStop();

        // The list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio104576_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinds when bound or binding. A player that was also started keeps running.
		if (this.serviceBound || this.serviceBinding)
		{
			// Both flags are cleared after unbinding, so the next onStart binds again.
			unbindService(this.playerConnection);

			this.serviceBound = false;
            this.serviceBinding = false;
		}

		if (this.cacheBound)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.stateReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.stateReceiver);
			this.stateReceiver = null;
		}

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping these cached views makes the next refresh look them up again and rewrite the
		// title.
		this.titleView = null;
		this.seekBar = null;

        // hide refresh animation
        stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
    {
        // A vibrant color of -1 leaves the controls background alone; the muted color goes to
        // applyToolbarTheme, where -1 falls back to the theme.
        if (vibrantColor != -1)
        {
            this.toolbarColor = vibrantColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(mutedColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's answers: a load or expansion replaces the screen's
            // list, a failed load starts an expansion, and an expansion error stops the refresh
            // animation.
            String action = intent.getAction();
            if ("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced, since afterwards the comparison would
                // use the new list; a service with no list counts as playing this one.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio104576.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio104576_PlaylistManager.getCachedPlaylist();
                if (p != null)
                {
                    Audio104576.this.playlist = p;

                    // The newly loaded list takes the stored modes, so a reload doesn't undo the
                    // user's shuffle or repeat choice.
                    Audio104576.this.playlist.repeatMode = repeatMode;
                    Audio104576.this.playlist.shuffleMode = shuffleMode;
                    Audio104576.this.updatePlaylist(Audio104576.this.playlist);
                    Audio104576.this.refreshAdapter();

                    updateModeIndicators();

                    // A loaded list is saved back to the file straight away.
                    savePlaylist();

                    // if the service was playing this playlist, replace the service playlist
                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio104576.this.playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }

                    // A track info request restored before the list arrived starts its fetch now,
                    // through the progress dialog.
                    if (pendingItem != null && pendingTask == null)
                    {
                        showDialog(DIALOG_FETCHING_TRACK_INFO_PROGRESS);
                    }
                }
            }
            else if ("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand the playlist and then save it
                expandPlaylist();
            }
            else if ("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio104576.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio104576_PlaylistManager.getCachedPlaylist();
                if (p != null)
                {
                    Audio104576.this.playlist = p;

                    // keep the current shuffle/repeat mode
                    Audio104576.this.playlist.repeatMode = repeatMode;
                    Audio104576.this.playlist.shuffleMode = shuffleMode;
                    Audio104576.this.updatePlaylist(Audio104576.this.playlist);
                    Audio104576.this.refreshAdapter();
                    updateModeIndicators();

                    // if the service was playing this playlist, replace the service playlist
                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio104576.this.playlist);
                        audioService.errorCount = 0;
                    }

                }

                // The animation stops even when the manager's cache held no playlist.
                stopRefreshAnimation();
            }
			else if ("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
            }
            else if ("com.example.CockatielSoundsOffline.Audio104576.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.example.CockatielSoundsOffline.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must be an exact LoadStatus name, or valueOf throws; only
                    // ERROR_EXPANDING has an effect.
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible: pause only when the service plays this list,
        // play otherwise.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (this.playButton != null)
        {
			this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton == null)
        {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
        {
			this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            int color;
            // SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the current
            // drawable and uses the active color.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = this.activeColor;
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            // OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both in the active color.
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The first toggle is posted one interval later; the running flag keeps a second call from
     * posting it again.
     */
    private void startBlinking()
    {
        if (this.blinker != null)
        {
            Blinker blinker = this.blinker;
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops blinking and forces the time label visible, so it can't be left hidden partway through
     * a blink.
     */
    private void resetStatusBlink()
    {
        if (this.blinker != null && this.timeCurrentView != null)
        {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Set from the display rotation in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index taken from the launch intent, -1 when none; it is cleared once refreshAdapter or
     * the player connection has used it.
     */
    private int autoPlayTrack = -1;

    // hands the new playlist to the service, keeping the track the service is on
    private void updatePlaylist(Playlist playlist)
    {
        // Nothing happens without a service or a list.
        if (this.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service already holds this very list no index mapping is needed; an
                // unrelated list returns before anything is handed over.
                if (!servicePlaylist.equals(this.playlist))
                {
                    if (!servicePlaylist.matches(playlist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if the new playlist holds, at that index,
                    // the item the service reports as current. Otherwise it is searched for in
                    // the new playlist, first with equals() and then by URL ignoring case.
                    // Example: the service is on item X at index 3 and the reloaded list has X at
                    // index 5, so the new current index becomes 5.
                    if (index == -1 || !AudioItem.same(playlist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem current = this.audioService.getCurrentItem();
                        index = -1;
                        if (current != null)
                        {
                            if (playlist.items != null)
                            {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (current.equals(playlist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                            {
                                String url = current.url;
                                if (playlist.items != null && url != null)
                                {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (url.equalsIgnoreCase(playlist.items.get(i).url))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied to the list so saveListState stores it.
                playlist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no list, which simply gets this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored while the service isn't on this screen's list, so another
            // screen's playback never changes these controls.
            String action = intent.getAction();

            // if the service is not playing the current playlist managed by this activity, ignore the event
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.example.CockatielSoundsOffline.broadcast.STATE_CHANGED".equals(action))
            {
                String player = intent.getStringExtra("com.example.CockatielSoundsOffline.extra.STATE");
                intent.getIntExtra("com.example.CockatielSoundsOffline.extra.PLAYER_TYPE", 0);
                // The state extra must be present and an exact PlaybackState name, or valueOf
                // throws. Preparing shows the now-playing text and the pause button and resets the
                // position; Playing refreshes everything; Paused shows play and blinks the time;
                // Stopped resets and blanks the title unless it is the placeholder.
                switch (AudioService.PlaybackState.valueOf(player))
                {
                    case Preparing:
                    {
                        if (Audio104576.this.audioService != null)
                        {
                            setTrackTitle(Audio104576.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        resetStatusBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows are redrawn after every state change, so per-row playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.CockatielSoundsOffline.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition = 0;

                // The position is applied only when the seek bar is known; without it the extra
                // isn't read.
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra("com.example.CockatielSoundsOffline.extra.SEEK_POSITION", seekPosition);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.example.CockatielSoundsOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.example.CockatielSoundsOffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while the service is stopped, a
                // real title is blanked instead of replaced.
                if ( (nowPlayingText == null || nowPlayingText.length() == 0) )
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (Audio104576.this.audioService != null && Audio104576.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (Audio104576.this.statusText != null && !Audio104576.this.statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.CockatielSoundsOffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.CockatielSoundsOffline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.example.CockatielSoundsOffline.extra.ERROR_MESSAGE");
                // An error message from the service takes over the title line.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled and the service reference dropped before super, so no
        // callback finds a live task or service afterwards.
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Walks the screen's rows on a background thread and brings each row's cache record in line
     * with storage and with the player. It returns whether any record changed; onPostExecute then
     * redraws rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio104576 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            Playlist source = activity.playlist;

            if (source != null && activity.cacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Unlike isExternalStorageMounted, a read-only card counts as mounted here, since
                // cached files only need to be read.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean connected = ConnectivityChecker.isConnected();

                if (activity.audioService != null)
                {
                    // When the service is on another list an empty item stands in, so no row
                    // matches as playing. URLs are compared after normalizing and ignoring case.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isPlaying)
                    {
                        audioItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        audioItem = AudioItem.empty();
                    }

                    int cnt = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String itemUrl = playlistItem.url;
                            boolean playing;
                            if (audioItem != null && playlistItem.url != null && audioItem.url != null)
                            {
                                playing = AudioItem.normalizeUrl(playlistItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(audioItem.url));
                            }
                            else
                            {
                                playing = false;
                            }

                            if (activity.cacheService.hasItem(itemUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // A pinned record loses its pin when storage is unmounted or the
                                // file is gone. An unpinned downloaded record is pinned when the
                                // file is there and reset to NONE when it isn't.
                                if (cacheItem.pinned)
                                {
                                    if (!(mounted && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    if (mounted && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads restart only with a connection and for
                                // downloadable rows that aren't live streams. A record marked
                                // playing or streaming that the service isn't on becomes STOPPED.
                                if (connected && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream())
                                    {
                                        activity.cacheService.downloadItem(playlistItem.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!isPlaying || !playing))
                                {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheItemStatus.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isPlaying && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheItemStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only pin and file state are reconciled; the continue
                    // statements skip rows that need no change, so modified stays false for them.
                    int cnt = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String itemUrl = playlistItem.url;
                            if (activity.cacheService.hasItem(itemUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.pinned)
                                {
                                    if (mounted && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemUrl, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (mounted && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                // Reached for every change on this branch, including an unpin.
                                modified = true;
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            // A cancelled task or an unchanged list leaves the rows as they are.
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs a CacheSyncTask once the screen has both the playlist and the cache service, in place of
     * one still running.
     */
    private void startCacheSync()
    {
        if (this.playlist != null && this.cacheService != null)
        {
            if (this.cacheSyncTask != null)
            {
                // cancel(true) also stops the old loop at its next isCancelled check, so two syncs
                // don't keep writing records together.
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * The shuffle and repeat keys live in the preference file named AUDIO, apart from the
     * activity-private preferences that saveListState uses.
     */
    private static class PrefsKeys
    {
        static final String PLAYLIST_MODE = "PLAYLIST_MODE";
        static final String REPEAT_MODE = "REPEAT_MODE";
        static final String AUDIO = "com.example.CockatielSoundsOffline.AudioActivity";
    }

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    protected static final int DIALOG_FETCHING_TRACK_INFO_PROGRESS = 3;
    protected static final int DIALOG_TRACK_INFO = 2;
}
