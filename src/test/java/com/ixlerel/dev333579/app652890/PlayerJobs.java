/*
 * Drives one player screen through what a user does with it (opening the track list, tapping rows,
 * pressing controls, choosing menu and context-menu items) and checks what the screen and the
 * AudioService show afterwards. Each concrete subclass names the screen class, its assets folder
 * and whether its list can be expanded, and says how to hand the screen a playlist of its own;
 * every test here then runs against that screen. Before each test the media are registered and the
 * service made bindable through host. After each test the activity is torn down and host closed.
 * The helpers share the controller, screen and list fields, so open must run before any helper
 * that reads a view, and recreate reads those fields again.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The jobs of a player screen, run as a user runs them; the test plays the system around it.
 */
public abstract class PlayerJobs<T extends Activity> {
    /**
     * Package prefix of the app, joined to simple names to form the shared-preferences file name
     * and the broadcast actions that the tests record.
     */
    static final String P = "com.ixlerel.dev333579.app652890.";
    /**
     * One host per test instance: it serves pages, records broadcasts and makes services bindable,
     * and close shuts it down after every test.
     */
    final Host host = new Host();
    /**
     * Set in registerMedia from host.bindable; the tests read playback state and modes from it
     * directly instead of from the screen.
     */
    AudioService service;
    /**
     * Set by open; close and the pause and resume steps in the tests drive the screen's lifecycle
     * through it.
     */
    ActivityController<T> controller;
    /**
     * The current activity instance; recreate replaces it, so helpers look views up on it each
     * time instead of keeping them.
     */
    Activity screen;
    /**
     * The screen's R.id.recycler list, read again after every open or recreate because recreation
     * builds new views.
     */
    RecyclerView list;

    /**
     * The activity under test; withRadio also derives the names of the resource arrays from its
     * simple name.
     */
    abstract Class<T> screenClass();

    /** The screen's assets folder. */
    abstract String folder();

    /** Makes the screen open with this list of its own. */
    abstract void offer(Playlist playlist) throws IOException;

    /**
     * True for screens whose list can be refreshed: withRadio then leaves the builder's folder
     * unset, and refreshReplacesAnExpandableList expects a refresh menu item.
     */
    abstract boolean expandable();

    @Before
    public void registerMedia() {
        // Runs before any test opens a screen, so the registered media are in place by the time
        // tracks are loaded or played.
        AudioServiceTest.registerMedia();
        service = host.bindable(AudioService.class);
    }

    @After
    public void close() {
        // Takes the activity down through pause, stop and destroy before host closes, so nothing
        // the screen started outlives the test's host.
        controller.pause().stop().destroy();
        host.close();
    }

    void open(int tracks) {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter may be attached and filled after setup returns, so this waits until it
        // exists and holds exactly the expected count, e.g. 4 once offer has added the radio
        // stream to the three tones.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
        // RecyclerView rows become children only once laid out; without this, getChildAt in tap
        // and pick would find no row.
        layout();
    }

    void recreate() {
        // recreate runs the old instance down and builds a new one from its saved state, so screen
        // and list must be fetched again.
        controller.recreate();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits for the three tone tracks to be back in the new instance's adapter before a test
        // reads the screen.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    private void layout() {
        View root = screen.getWindow().getDecorView();
        // Measures the whole window at exactly 480 by 800 pixels and then lays it out at that
        // size, so the list creates row views for its first items.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // An always-true condition asks host.await for no particular state; the call is there for
        // the work host runs before its check, so whatever the click posted is handled before the
        // caller asserts.
        host.await(() -> true);
    }

    void tap(int row) {
        list.getChildAt(row).performClick();
        host.await(() -> true);
        // Advances the main looper clock by 10 ms, so messages the tap posted with a short delay
        // have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private Object filter(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    Menu menu() {
        // Drains the main looper first, so a menu rebuilt after invalidateOptionsMenu is current
        // when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    void choose(int id) {
        // performIdentifierAction dispatches the item as if the user had selected it from the
        // toolbar menu.
        menu().performIdentifierAction(id, 0);
        host.await(() -> true);
    }

    /** Long-presses the row and picks the context menu item with this title. */
    void pick(int row, String title) {
        // The long press opens the context menu as a framework AlertDialog; once the looper has
        // run, it is the latest dialog, and its rows are matched by their text.
        list.getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                // Clicking the matching position runs that context action; the immediate return
                // stops the loop from looking any further.
                items.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the dialog has no item with this title, e.g. a title spelled
        // differently from the screen's menu.
        throw new AssertionError("no " + title);
    }

    /** The track info dialog, once it shows. */
    Dialog infoDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a shown support AlertDialog that holds a title_text view counts, so the
            // framework context-menu dialog and any progress dialog are skipped.
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        return null;
    }

    String dialogText(int id) {
        TextView view = (TextView) infoDialog().findViewById(id);
        // A hidden field reads as an empty string, so a tag that was never found, such as the
        // album when only artist and year were added, compares equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    Playlist withRadio(String stream) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        // Expandable screens get no folder here; the others get the folder the subclass names.
        builder.folder = expandable() ? null : folder();
        // "Audioplayer_" is 12 characters long, so substring(12) drops it and the prefix gives the
        // simple name back; for Audioplayer_1585733593_b4a507b12b the arrays looked up are
        // Audioplayer_1585733593_b4a507b12b_track_files, _track_titles, _track_descriptions and
        // _track_types.
        String prefix = "Audioplayer_" + screenClass().getSimpleName().substring(12);
        builder.fromResources(host.app, res(prefix + "_track_files"), res(prefix + "_track_titles"),
                res(prefix + "_track_descriptions"), res(prefix + "_track_types"));
        // Appends the stream, typed live, after the resource tracks, so with three tones it sits
        // at row 3 of the list.
        builder.addTracks(new String[]{stream}, new String[]{"Radio"}, new String[]{"A live stream"}, new String[]{"live"});
        // Ties the list to this screen through the screen's full class name.
        builder.id = screenClass().getName();
        return builder.build();
    }

    void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this process and package: MODE_ALLOWED lets the check
        // pass, while MODE_ERRORED makes the screen send the user to settings, as
        // setsARingtoneAfterBothPermissions expects.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private int res(String name) {
        // Looks the array up by name at run time; getIdentifier returns 0 when no array of that
        // name exists.
        return host.app.getResources().getIdentifier(name, "array", host.app.getPackageName());
    }

    @Test
    public void listsItsTracksByTitle() {
        open(3);
        // Rows 0 and 2 are the first and the last of the three tones.
        assertEquals("Low tone", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("High tone", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysIt() {
        open(3);
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));
        // Only the playing row shows its mark.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.mark).getVisibility());
    }

    @Test
    public void pauseAndPlay() {
        open(3);
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // the paused time blinks only while the screen is shown
        controller.pause().stop();
        // While the screen is stopped, 500 ms pass and the current time is still shown, so the
        // blink is not running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));
        controller.start().resume();
        host.await(() -> true);
        // After resuming, the same 500 ms leave the time hidden, so the blink is running again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void nextAndPrevious() {
        open(3);
        tap(0);
        click(R.id.next);
        assertEquals("Middle tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", service.getCurrentTitle());
    }

    @Test
    public void shuffleAndRepeatButtons() {
        open(3);
        // The shuffle indicator's filter while shuffle is off; a different filter afterwards means
        // the indicator is lit.
        Object dimmed = filter(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(dimmed, filter(R.id.indicator_shuffle));
        // The mode is stored in the AudioActivity preference file under PLAYLIST_MODE.
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        // Repeat cycles through one track, all tracks and off; after the third click its indicator
        // carries the same filter that shuffle had before it was switched on.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(dimmed, filter(R.id.indicator_repeat));
    }

    @Test
    public void optionsMenuSetsModesSharesStopsAndGoesToTheCurrentTrack() {
        open(3);
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_on);
        // Forces the menu to be rebuilt, so the checked items below come from the stored modes and
        // not from the items just chosen.
        screen.invalidateOptionsMenu();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

        tap(1);
        // The repeat mode chosen before any track played is in force in the service once row 1
        // plays.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        choose(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Middle tone", share.getStringExtra(Intent.EXTRA_TEXT));
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        choose(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void refreshReplacesAnExpandableList() {
        open(3);
        MenuItem refresh = menu().findItem(R.id.refresh);
        // Screens whose list is fixed have no refresh item, and the test ends there.
        if (!expandable()) {
            assertEquals(null, refresh);
            return;
        }
        // Row 0 is compared by identity: the refresh counts as done only when row 0 is a different
        // object, not merely an equal one.
        Object first = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        menu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the reload runs and collapses once
        // the new list is in place.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> ((PlaylistAdapter) list.getAdapter()).getItem(0) != first);
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        open(3);
        // An asset's descriptor starts at its offset within the package; the transform names each
        // descriptor's data source asset@<start>, so metadata keyed by low.ogg's offset is what
        // the retriever returns when that asset is opened.
        long offset = screen.getAssets().openFd(folder() + "/low.ogg").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Wave");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        pick(0, "Track info");
        host.await(() -> infoDialog() != null);
        // A progress dialog was shown while the tags were being read.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertEquals("Sine Wave", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        // No album was added for this data source, so the field is hidden.
        assertEquals("", dialogText(R.id.album_text));
        assertEquals("Low tone", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // The status page answers at /7.html, and the track's address is the same server with
        // /stream. The fields of the body are, in order: listeners 12, status 1, peak 30, maximum
        // 100, unique 9, bitrate 128 and then the title, as the expected text below traces.
        String stream = host.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Evening news</body></html>".getBytes())
                .replace("/7.html", "/stream");
        offer(withRadio(stream));
        // Four rows: the three tones, with the stream at row 3.
        open(4);
        pick(3, "Track info");
        host.await(() -> infoDialog() != null);
        assertTrue(dialogText(R.id.title_text).endsWith("Evening news"));
        assertEquals("On the air\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setsARingtoneAfterBothPermissions() throws IOException {
        open(3);
        // External storage reads as mounted, as the ringtone actions need.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings starts out denied, so picking the action first brings up a dialog.
        allowWriteSettings(false);
        pick(1, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming that dialog opens the system's write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the result comes back, so the screen goes on to request the
        // storage permission.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Recording starts before the permission answer, so the RINGTONE_SET broadcast cannot be
        // missed.
        List<Intent> answers = host.record(P + "SetRingtoneService.RINGTONE_SET");
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.await(() -> !answers.isEmpty());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        // The new default ringtone has the same length as middle.ogg, the file behind row 1.
        assertEquals(screen.getAssets().openFd(folder() + "/middle.ogg").getLength(),
                host.app.getContentResolver().openAssetFileDescriptor(ringtone, "r").getLength());
    }

    @Test
    public void alarmAndNotificationSoundsGoToTheirTypes() {
        open(3);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Records both success and error, so a failure shows up in the list instead of as a
        // timeout.
        List<Intent> answers = host.record(P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
        pick(2, "Set as alarm sound");
        // Granting storage once also covers the notification sound picked next, which gets no
        // permission answer of its own.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.await(() -> answers.size() == 1);
        pick(0, "Set as notification sound");
        host.await(() -> answers.size() == 2);
        // Both actions succeeded; an ERROR broadcast would appear in this list.
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", Host.actions(answers).toString());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // Only the alarm and notification sounds were set, so the ringtone default stays unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    /** What sharing a track titled "Low tone" by artist "A" on album "B", genre "Rock", 2001 says. */
    abstract String taggedShareText();

    @Test
    public void shareSendsTheTrackWithItsTags() throws IOException {
        // The stream is never played here; only its address goes into the shared text.
        Playlist tagged = withRadio("http://127.0.0.1:9/stream");
        AudioItem low = tagged.getItem(0);
        // The tags are set on the first item before offer, so the list the screen opens with
        // carries them.
        low.artist = "A";
        low.album = "B";
        low.genre = "Rock";
        low.year = "2001";
        offer(tagged);
        open(4);
        pick(0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(taggedShareText(), share.getStringExtra(Intent.EXTRA_TEXT));
        pick(3, "Share");
        // The stream has no tags, so its text is just its title and its address.
        assertEquals("Listening to Radio http://127.0.0.1:9/stream", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRecreatedScreenKeepsItsTrackAndModes() {
        open(3);
        tap(2);
        // A single click sets repeat to one track.
        click(R.id.indicator_repeat);
        recreate();
        // The playing track, the pause control and the repeat mode all survive recreation.
        assertEquals("High tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void aPermissionAnsweredAfterARecreationFindsNoTrack() {
        open(3);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        pick(1, "Set as alarm sound");
        // The request code is taken before recreation and then answered on the new instance, which
        // no longer holds the row that was picked.
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        recreate();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
