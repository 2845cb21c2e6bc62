/*
 * Checks the update flow: a temporary folder holds diary/update.json, a SchoolServer serves that
 * folder, the app is launched and the test waits on the main looper for the update dialog. Tapping
 * the dialog's positive button should enqueue a download, and complete then fakes the download
 * manager's finish broadcast to drive the install step. The server is made once per test and reads
 * the manifest from disk on each request, so a test may rewrite the manifest and launch again.
 * Each test gets a fresh folder, and stopServer shuts the server down afterwards.
 */
package com.mirira.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import school.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String APK = "https://www.school.example/diary/diary-2.0.apk";
    /**
     * versionCode 2 with forceUpdate false gives the cancellable dialog with a later button; the
     * other tests derive their manifests from this one or write smaller ones.
     */
    static final String NEWER = "{\"versionCode\":2,\"versionName\":\"2.0\",\"apkUrl\":\"" + APK + "\",\"releaseNotes\":\"Faster diary\",\"forceUpdate\":false}";

    /**
     * A fresh folder per test means a manifest written by one test never reaches another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    SchoolServer server;
    Activity activity;

    /**
     * server stays null in a test that never calls start, such as the no-server case, which stops
     * its own server.
     */
    @After public void stopServer() {
        if (server != null) server.stop();
    }

    /** Serves the manifest, starts the app and returns its update dialog, or null when none shows in time. */
    AlertDialog start(String manifest, long millis) throws Exception {
        // The diary folder must exist before the manifest can be written into it; writeString
        // overwrites any manifest from an earlier call in the same test.
        new File(folder.getRoot(), "diary").mkdirs();
        Files.writeString(new File(folder.getRoot(), "diary/update.json").toPath(), manifest);
        if (server == null) server = new SchoolServer(folder.getRoot());
        activity = Start.launch();
        return Start.updateDialog(millis);
    }

    /** Taps "আপডেট করুন" on the dialog of the manifest and returns the download manager. */
    DownloadManager startDownload(String manifest) throws Exception {
        // Assumes the dialog showed; a null result here throws before any download starts. Idling
        // afterwards lets the work posted by the click run before the download manager is read.
        start(manifest, 10000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    void complete(DownloadManager dm, long id, int status) {
        // Always sets the status on the first recorded request, whatever id is sent, so a foreign
        // id still arrives with a successful status and only the id can stop the install.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(status);
        // The broadcast is limited to the app's own package so that only its receiver gets it.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void newerVersionShowsUpdateDialog() throws Exception {
        AlertDialog dialog = start(NEWER, 10000);
        assertEquals("নতুন আপডেট পাওয়া গেছে", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("2.0") && message.contains("Faster diary"));
        assertEquals("আপডেট করুন", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("পরে", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test public void forcedUpdateHasNoLaterButtonAndCannotBeCancelled() throws Exception {
        AlertDialog dialog = start("{\"versionCode\":2,\"forceUpdate\":true}", 10000);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("নতুন আপডেট পাওয়া গেছে।"));
    }

    @Test public void versionNotNewerOrMissingShowsNoDialog() throws Exception {
        // A shorter wait is used because no dialog is expected: version 1 does not count as newer,
        // and a manifest without versionCode shows nothing even with a high versionName.
        assertNull(start("{\"versionCode\":1,\"versionName\":\"1.0\"}", 2000));
        assertNull(start("{\"versionName\":\"9.0\"}", 2000));
    }

    @Test public void noServerShowsNoDialogAndTheAppGoesOn() throws Exception {
        // Creating the server sets school.port and routes school requests to it, and stopping it
        // at once leaves that port closed, so the update check fails to connect.
        new SchoolServer(folder.getRoot()).stop();
        activity = Start.launch();
        assertNull(Start.updateDialog(2000));
        assertFalse(activity.isFinishing());
    }

    @Test public void updateButtonDownloadsTheApkIntoTheAppsDownloadFolder() throws Exception {
        DownloadManager dm = startDownload(NEWER);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(APK), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "diary-update.apk")), shadowOf(request).getDestination());
        assertEquals("আপডেট ডাউনলোড শুরু হয়েছে", ShadowToast.getTextOfLatestToast());
    }

    @Test public void apkUrlOffTheSchoolSiteIsRefused() throws Exception {
        // The host only begins with the school's host name, so a prefix match would pass it; the
        // app must refuse it, showing an error dialog and enqueuing nothing.
        DownloadManager dm = startDownload(NEWER.replace(APK, "https://www.school.example.net/diary.apk"));
        assertEquals("আপডেট লিংক সঠিক নয়।", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test public void completedDownloadOpensThePackageInstallerOnce() throws Exception {
        DownloadManager dm = startDownload(NEWER);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        complete(dm, 0, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.mirira.diary.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A second success broadcast for the same id starts nothing, so the installer opens at
        // most once per download.
        complete(dm, 0, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void failedDownloadAndOtherIdsDoNotInstall() throws Exception {
        DownloadManager dm = startDownload(NEWER);
        // Id 7 matches no enqueued request, so nothing installs and the latest toast is still the
        // one from the start of the download.
        complete(dm, 7, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("আপডেট ডাউনলোড শুরু হয়েছে", ShadowToast.getTextOfLatestToast());
        complete(dm, 0, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("আপডেট ডাউনলোড ব্যর্থ হয়েছে", ShadowToast.getTextOfLatestToast());
    }

    @Test public void withoutInstallPermissionTheUnknownAppsSettingsOpen() throws Exception {
        DownloadManager dm = startDownload(NEWER);
        // With install permission denied, the success broadcast opens the unknown-sources settings
        // page for this package instead of the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        complete(dm, 0, DownloadManager.STATUS_SUCCESSFUL);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.mirira.diary", settings.getDataString());
    }
}
