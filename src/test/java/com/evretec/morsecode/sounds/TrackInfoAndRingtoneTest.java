/*
 * Drives the app's track-info and set-sound features through Robolectric, firing context-menu
 * items on Audio366376 rows as a long press would. A long press is rebuilt by groups(), where each
 * menu item's id is the row and its group is the action, and menuItem() fakes the chosen item.
 * Track info runs a background task that the tests wait out with awaitDialog(). Live streams fetch
 * their status from a loopback HttpServer whose answer field can change between requests.
 * Set-sound choices either start SetRingtoneService, which is then run by hand and heard through
 * local broadcasts, or are held back by a dialog, a permission or the storage state.
 */
package com.evretec.morsecode.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Track info (context item 6, the info tasks) and setting a sound (SetRingtoneService). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
    private static final String SERVICE = "com.evretec.morsecode.sounds.SetRingtoneService.";

    private Application app;
    private Audio366376 activity;
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, so both fields are
     * volatile.
     */
    private volatile String answer;
    private volatile String userAgent;

    @Before
    public void setUp() {
        HostServices.newProcess();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new HostServices(app);
        activity = launch();
    }

    private Audio366376 launch() {
        // setup() takes the activity through its lifecycle, and idling the main looper runs the
        // work it posted.
        Audio366376 launched = Robolectric.buildActivity(Audio366376.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Services the activity starts on launch are dropped, so getNextStartedService() later
        // returns only what the tested menu action starts.
        shadowOf(app).clearStartedServices();
        return launched;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsProgressThenTitleAndDescription() throws Exception {
        // Row 1, group 6 is the track-info item; longPressItem first checks that this row's real
        // menu offers it.
        activity.onContextItemSelected(longPressItem(1, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        // The progress dialog stays the latest dialog until the info dialog replaces it, which is
        // why awaitDialog compares against it.
        Dialog info = awaitDialog(progress);
        // removeDialog(DIALOG_TASK_PROGRESS); Robolectric leaves the removed dialog showing
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Dash", text(info, R.id.title_text));
        assertEquals("A long beep, the Morse dash.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamTrackInfoShowsTheServersStatusLine() throws Exception {
        // The test reads this line as current listeners 3, online 1, peak 9, max 100, total 7 and
        // bitrate 128, followed by the title.
        startServer("<html><body>3,1,9,100,7,128,Morse FM</body></html>");
        Dialog info = liveStreamInfo(activity);
        assertTrue(text(info, R.id.title_text).startsWith("Radio"));
        assertTrue(text(info, R.id.title_text).endsWith("Morse FM"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains("Status: online"));
        assertTrue(status, status.contains("Listeners: 3 of 7"));
        assertTrue(status, status.contains("Peak listeners: 9"));
        assertTrue(status, status.contains("Max listeners: 100"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
        // A live stream cannot be downloaded: its long press offers none of the download items
        List<Integer> groups = groups(4);
        assertTrue(groups.contains(6));
        assertFalse(groups.contains(11) || groups.contains(12) || groups.contains(13) || groups.contains(19));

        // A web page leaves the section hidden (a new activity: Robolectric prepares a dialog once)
        answer = "<html><body><h1>Welcome, listeners</h1></body></html>";
        info = liveStreamInfo(launch());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void streamInfoTaskSplitsTheTitleOnceAndRejectsOtherAnswers() throws Exception {
        startServer("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>0,0,2,50,4,64,Dots, dashes, and more</body></html>");
        // doInBackground is called directly on the test thread; the server answers only at
        // /7.html, so the task has to derive that page from the stream URL.
        StreamInfo info = new StreamInfoTask(null).doInBackground(url("/;stream.mp3"));
        assertEquals(0, info.online);
        assertEquals(4, info.totalListeners);
        assertEquals(64, info.bitrate);
        // The title contains commas yet comes back whole, so only the first six fields are split
        // off.
        assertEquals("Dots, dashes, and more", info.getTitle());

        // No server there any more
        String gone = url("/");
        server.stop(0);
        server = null;
        // A failed fetch gives the one shared StreamInfo.empty() instance, not a fresh empty
        // object.
        assertSame(StreamInfo.empty(), new StreamInfoTask(null).doInBackground(gone));
    }

    @Test
    public void alarmChoiceMakesTheTrackTheDefaultAlarm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Row 0, group 3 is the alarm choice.
        activity.onContextItemSelected(longPressItem(0, 3));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));

        List<Intent> heard = listen();
        // The service is created and then fed the intent synchronously, with no worker thread in
        // between.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Idling delivers the local broadcasts the service sent.
        shadowOf(Looper.getMainLooper()).idle();

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // Row 0's sound is the sounds/dot.wav asset, and the new default alarm must be a
        // byte-for-byte copy of it.
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(app.getAssets().open("sounds/dot.wav").readAllBytes(), copy.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(alarm, new String[] {
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_ALARMS));
        }
        assertEquals(1, heard.size());
        assertEquals(SERVICE + "RINGTONE_SET", heard.get(0).getAction());

        // A sound that cannot be read sets nothing and answers ERROR
        Intent bad = new Intent(intent);
        bad.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("/no/such/file.wav", "Gone", "", AudioItem.Type.FILE));
        bad.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        service.onHandleIntent(bad);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SERVICE + "ERROR", heard.get(1).getAction());
        // Notification was never set, so it has no default URI.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToSettingsAndTheSetResumes() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        // Row 2, group 3 asks for an alarm, but with WRITE_SETTINGS refused no service starts and
        // a dialog appears instead.
        activity.onContextItemSelected(longPressItem(2, 3));
        assertNull(shadowOf(app).getNextStartedService());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the permission now granted must resume the held request,
        // with the same type and row 2's item, "Letter A".
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
        assertEquals("Letter A", ((AudioItem) intent.getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);
    }

    @Test
    public void ringtoneNeedsTelephonyAndEveryChoiceNeedsStorage() {
        // Group 1, the ringtone choice, shows under the shadow's default phone type.
        assertTrue(groups(0).contains(1));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<Integer> groups = groups(0);
        assertFalse(groups.contains(1));
        assertTrue(groups.contains(2) && groups.contains(3));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // menuItem is used directly here because storage is checked when the item is chosen, not
        // when the menu is built.
        activity.onContextItemSelected(menuItem(2, 0));
        assertEquals("No storage is mounted to save the notification sound on.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The groups of the menu that a long press on row pos builds (adapter, populateContextMenu). */
    private List<Integer> groups(int pos) {
        // Each call builds a new menu, so the groups reflect the current phone type and playlist.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Scrolling and idling make sure a view holder exists for pos;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        activity.recyclerView.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        activity.recyclerView.findViewHolderForAdapterPosition(pos).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every item carries the row position as its id, which is how onContextItemSelected
            // knows the row.
            assertEquals(pos, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The item of that group in row pos's long-press menu. */
    private MenuItem longPressItem(int pos, int group) {
        assertTrue(groups(pos).contains(group));
        return menuItem(group, pos);
    }

    /** Adds a live stream of the loopback server to the list and asks for its track info. */
    private Dialog liveStreamInfo(Audio366376 activity) throws InterruptedException {
        // Reaches the activity's private playlist by reflection; the new item goes at the end, at
        // index size() - 1.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.add(new AudioItem(url("/stream"), "Radio", "Live", AudioItem.Type.LIVE_STREAM));
        // Without this notification the adapter would not bind a view holder for the new row.
        activity.recyclerView.getAdapter().notifyDataSetChanged();
        activity.onContextItemSelected(menuItem(6, playlist.size() - 1));
        return awaitDialog(ShadowDialog.getLatestDialog());
    }

    private static MenuItem menuItem(int group, int pos) {
        // RoboMenuItem's id is the row position, matching the ids of the real menu.
        RoboMenuItem item = new RoboMenuItem(pos);
        item.setGroupId(group);
        return item;
    }

    /** Runs the background task and the main looper until a dialog other than previous shows. */
    private static Dialog awaitDialog(Dialog previous) throws InterruptedException {
        // Polls for up to about 10 seconds (1000 rounds of 10 ms) while the task's thread
        // finishes.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != previous && dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        fail("no track info dialog");
        // Never reached, since fail() throws; it is there only so the method compiles.
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void setWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED makes the
        // activity treat the permission as missing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private List<Intent> listen() {
        final List<Intent> heard = new ArrayList<>();
        // One list gathers both outcomes, so tests check the order and count of RINGTONE_SET and
        // ERROR replies.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** A stream server on loopback whose /7.html gives the current answer. */
    private void startServer(String body) throws Exception {
        answer = body;
        // Port 0 lets the system choose a free port, which url() reads back later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // answer is read on each request, so a test can change it between fetches; the length
            // sent is the UTF-8 byte count, not the character count.
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
