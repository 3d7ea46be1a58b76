/*
 * Robolectric tests of the screen's track context menu and options menu: setting a track as
 * ringtone, notification or alarm sound through SetRingtoneService, the permission prompts before
 * that, the toasts for refusals, the share text, the ad place and the colours of the player
 * controls. start() gives each test a new AppHost with its screen started and registers a receiver
 * that collects the service's success and error broadcasts in results, in order. A context-menu
 * choice is simulated by an item whose group picks the action (1 ringtone, 2 notification, 3
 * alarm, 4 share) and whose id is the row position.
 */
package com.rennono.CockatielSoundsOffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * The storage permission the set path requests; tests grant it up front or answer the request
     * for it.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final List<Intent> results = new ArrayList<>();
    private AppHost host;
    private Audio104576 screen;
    private ShadowActivity shadow;

    @Before
    public void start() {
        host = new AppHost();
        screen = host.start();
        shadow = shadowOf(screen);
        // Storage starts mounted; refusalsToast removes it to test the unmounted case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /**
     * Builds the context menu the screen shows for a row, so tests can see which groups it offers.
     */
    private ContextMenuBuilder menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onItemContextMenu(menu, position);
        return menu;
    }

    private void select(int position, int group) {
        // MenuBuilder.add takes group, item id, order and title, so the group is the action and
        // the item id the row; run() then lets the started service finish.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, position, 0, "x"));
        host.run();
    }

    /** The default of a type is cockatiel_song.wav copied into the type's public folder. */
    private void assertDefault(int type, String folder) {
        ContentResolver resolver = host.app.getContentResolver();
        // The default the system now holds for the type must be a WAV whose file lies in the
        // type's public folder and has the length the test expects for that copy.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals("audio/x-wav", resolver.getType(uri));
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File copy = new File(c.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
            assertEquals(8044, copy.length());
        }
    }

    private int entries() {
        // The number of external audio entries in the media store, compared before and after a
        // failing set.
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private Field playlistField() throws Exception {
        // Reads the screen's private playlist field by reflection so tests can change track types
        // or set it to null.
        Field field = Audio104576.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return field;
    }

    private Playlist playlist() throws Exception {
        return (Playlist) playlistField().get(screen);
    }

    private String share() {
        // Each share click starts one activity; its EXTRA_TEXT is the shared sentence.
        return shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void writeSettings(int mode) {
        // The WRITE_SETTINGS app op for this uid and package decides whether the screen first asks
        // for the settings permission.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Answers the system's storage request as Android does. */
    private void answerStorage(int grant) {
        // Returns the permission request's result with the permission names and grant results in
        // the extras the system uses, then runs the resulting work.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
        host.run();
    }

    private void answerDialog(int message, int button) {
        // Checks that the latest dialog shows the expected message before clicking the given
        // button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.run();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsEachTypeAsTheDefault() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Row 2 offers both the ringtone group (1) and the alarm group (3).
        assertTrue(menu(2).findGroupIndex(1) >= 0 && menu(2).findGroupIndex(3) >= 0);
        for (int group = 1; group <= 3; group++) {
            select(2, group);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(group - 1).getAction());
            // Groups 1 to 3 map to RingtoneManager types 1, 2 and 4 (TYPE_RINGTONE,
            // TYPE_NOTIFICATION, TYPE_ALARM), and results gets one broadcast per group, at index
            // group - 1.
            assertDefault(new int[] {1, 2, 4}[group - 1], folders[group - 1]);
        }
        playlist().getItem(0).trackType = AudioItem.TrackType.FILE; // no such file
        int entries = entries();
        // Setting that file-type track as notification sound fails with an error broadcast naming
        // its title.
        select(0, 2);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(3).getAction());
        assertEquals("Unable to set Cockatiel Whistle.", results.get(3).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertEquals(entries, entries()); // the failure left the media store as it was
    }

    @Test
    public void permissionPaths() {
        // With WRITE_SETTINGS refused, choosing a type first shows a dialog explaining the
        // settings request.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(2, 2);
        answerDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // The settings screen is opened for result with request code 50 and this app's package as
        // data.
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.rennono.CockatielSoundsOffline", settings.intent.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Once settings allow writing, the flow goes on to request storage, with the chosen group
        // (2, notification) as request code.
        host.run();
        assertEquals(2, shadow.getLastRequestedPermission().requestCode); // the request type
        answerStorage(PackageManager.PERMISSION_DENIED);
        // A denied storage request never starts SetRingtoneService.
        assertFalse(host.services.containsKey(SetRingtoneService.class));
        // When a rationale should be shown, a dialog comes first; its negative button ends the
        // flow without any request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(2, 3);
        answerDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult()); // declined: no request
        select(2, 3);
        answerDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        // After the dialog's positive answer the request is made with code 3 (alarm), and granting
        // it sets the alarm default.
        answerStorage(PackageManager.PERMISSION_GRANTED);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void refusalsToast() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 2);
        // Each refusal is a toast naming the sound type chosen, here notification.
        assertToast("No storage is mounted, so the notification sound cannot be set.");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        playlist().getItem(1).trackType = AudioItem.TrackType.LIVE_STREAM;
        select(1, 3);
        assertToast("A live stream cannot be set as alarm sound.");
        // Row 9 lies past the end of the playlist, so the sound cannot be found.
        select(9, 3);
        assertToast("Could not get the selected sound.");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // On a device without a phone the ringtone group is left out of the menu, and choosing it
        // anyway only toasts.
        assertEquals(-1, menu(2).findGroupIndex(1));
        select(2, 1);
        assertToast("This device has no phone, so a ringtone cannot be set.");
        playlistField().set(screen, null);
        select(2, 2);
        assertToast("There is no playlist.");
        // None of the refused choices started SetRingtoneService.
        assertFalse(host.services.containsKey(SetRingtoneService.class));
    }

    @Test
    public void shareMenuTellsWhatIsPlaying() throws Exception {
        shadow.clickMenuItem(R.id.share);
        // With nothing chosen the share names the app; after a tap it names the track, and a
        // stream track adds its file.
        assertEquals("Listening to Cockatiel Sounds", share());
        host.tapRow(2);
        shadow.clickMenuItem(R.id.share);
        assertEquals("Listening to Cockatiel Song", share());
        playlist().getItem(2).trackType = AudioItem.TrackType.STREAM;
        shadow.clickMenuItem(R.id.share);
        assertEquals("Listening to Cockatiel Song cockatiel_song.wav", share());
        // After stop the share uses the current track's label, which now shows the artist in
        // parentheses.
        host.click(R.id.stop); // not prepared: the current track's label
        playlist().getItem(2).artist = "Band";
        shadow.clickMenuItem(R.id.share);
        assertEquals("Listening to Cockatiel Song (Band) cockatiel_song.wav", share());
    }

    @Test
    public void shareOfARowSendsItsLabel() throws Exception {
        // Each form is title|album|artist|year; the labels list the non-empty fields in
        // parentheses, an empty title falls back to the file name, and the sixth label is for the
        // stream added below.
        String[] forms = {"Song|Album|Band|1999", "Song||Band|1999", "Song|||1999", "Song|||", "|Album|Band|1999"};
        String[] labels = {"Song (Album, Band, 1999)", "Song (Band, 1999)", "Song (1999)", "Song", "s.wav", "Song http://h/s"};
        List<AudioItem> items = new ArrayList<>();
        for (String form : forms) {
            // The -1 limit keeps trailing empty fields, so "Song|||" still splits into four
            // entries.
            String[] f = form.split("\\|", -1);
            AudioItem item = new AudioItem("s.wav", f[0], "", AudioItem.TrackType.FILE);
            item.album = f[1];
            item.artist = f[2];
            item.year = f[3];
            items.add(item);
        }
        items.add(new AudioItem("http://h/s", "Song", "", AudioItem.TrackType.STREAM));
        playlist().items = items;
        for (int i = 0; i < items.size(); i++) {
            // Group 4 is share, applied to row i.
            select(i, 4);
            assertEquals("Listening to " + labels[i], share());
        }
    }

    @Test
    public void gotoCurrentTrackAndAdPlace() {
        // Starting the screen puts its ad layout in AdManager; after it is cleared, one second
        // later the screen has set it again.
        assertEquals(screen.findViewById(R.id.contentAdLayout), AdManager.contentAdLayout);
        AdManager.contentAdLayout = null;
        host.advance(1000);
        assertEquals(screen.findViewById(R.id.contentAdLayout), AdManager.contentAdLayout);
        shadow.clickMenuItem(R.id.goto_current_track);
        // With no current track, going to it only toasts.
        assertToast("No current track");
    }

    @Test
    public void controlsTakeTheToolbarColoursReadably() {
        // The controls use primary_dark as background, with a white title, a white play icon and a
        // partly transparent white shuffle indicator.
        int background = ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor();
        assertEquals(screen.getResources().getColor(R.color.primary_dark), background);
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        for (int id : new int[] {R.id.play, R.id.indicator_shuffle}) {
            int color = ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
            assertEquals(id == R.id.play ? Color.WHITE : 0xB3FFFFFF, color);
            // Each icon colour must reach a contrast ratio of at least 4.5 against that
            // background.
            assertTrue(ColorUtils.calculateContrast(color, background) >= 4.5);
        }
    }
}
