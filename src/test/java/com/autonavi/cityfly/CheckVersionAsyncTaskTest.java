/*
 * Tests the app-update check on its dialog, tagged "update app", on its APK download and on the
 * installer that follows. Most tests call CheckVersionAsyncTask.onPostExecute directly with a
 * made-up RemoteVersionInfo, so no fetch runs; the first goes through the list launch and the stub
 * server. The two shadows make DownloadManager act as on a device for an app targeting SDK 28: any
 * public folder can be a destination, and a download counts as succeeded only once its file
 * exists, so the test decides success by creating that file.
 */
package com.autonavi.cityfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = {CheckVersionAsyncTaskTest.LegacyStorageRequest.class,
        CheckVersionAsyncTaskTest.FinishedDownloads.class})
public class CheckVersionAsyncTaskTest extends AppTestBase {

    /**
     * Robolectric refuses every folder but the standard ones from SDK 29 on; a device lets an app
     * that targets SDK 28, as this one does, download into any public folder.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The Request being shadowed, so the destination set below lands on the real object and
         * its shadow's getDestination returns it later.
         */
        @RealObject
        private DownloadManager.Request mRequest;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File folder = Environment.getExternalStoragePublicDirectory(dirType);
            // The folder must exist before a test can create the downloaded file under it.
            folder.mkdirs();
            // setDestinationUri returns the request itself, so callers that chain builder calls
            // keep working.
            return mRequest.setDestinationUri(Uri.fromFile(new File(folder, subPath)));
        }
    }

    /** An enqueued download has succeeded once its file is there; else it has failed. */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            // getRequest is the shadow's record of the request enqueued under that id.
            Uri destination = shadowOf(getRequest(id)).getDestination();
            // A null URI is what the app sees for a failed download; creating the destination file
            // turns the same id into a success.
            return new File(destination.getPath()).exists() ? destination : null;
        }

        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return shadowOf(getRequest(id)).getMimeType().toString();
        }
    }

    private static AlertDialog updateDialog(FragmentActivity activity) {
        // Idling first lets a pending fragment commit run, so a dialog just shown can be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("update app");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void check(FragmentActivity activity, boolean notify, int version, boolean forced) {
        // Runs on the test thread with the given version and forced flag, plus a fixed message and
        // APK URL.
        new CheckVersionAsyncTask(activity, notify).onPostExecute(
                new CheckVersionAsyncTask.RemoteVersionInfo(version, forced, "New", "http://api.example/a.apk"));
    }

    @Test
    public void listAsksTheServerAndAfterTheIntervalOffersTheUpdateWhoseDownloadOpensTheInstaller() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Not the first run and a last check at time 0, so the interval since the last check has
        // passed when the list launches.
        app.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstTimeOpened", false).putLong("lastUpdateTime", 0).commit();
        CityromaApplication.getInstance().onCreate();

        CityListActivity list = openList();
        waitFor("the update dialog", () -> updateDialog(list) != null);
        AlertDialog dialog = updateDialog(list);
        assertEquals("Version 3 adds a city.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The download started by the positive button is looked up by the id stored under
        // apkDownload; -1 means none was stored.
        long id = app.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).getLong("apkDownload", -1);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://api.example/samsung/apk/cityfly-3.apk",
                shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

        // another download, then this one failed
        for (long finished : new long[] {id + 1, id}) {
            // First an id that is not the app's, then the app's own id while its file is still
            // missing: FinishedDownloads reports that as failed, so neither may start the
            // installer.
            new DownloadCompleteReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, finished));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        // Creating the destination file is what makes FinishedDownloads report this id as
        // succeeded.
        assertTrue(new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath()).createNewFile());
        new DownloadCompleteReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("Cityroma/cityfly-3.apk"));
    }

    @Test
    public void newerVersionWithinTheIntervalIsOnlyOfferedWhenForcedAndForcedUpdateQuits() {
        FragmentActivity activity = host();
        // Newer but not forced, and within the interval: no dialog is expected.
        check(activity, true, 3, false);
        assertNull(updateDialog(activity));

        check(activity, true, 3, true);
        AlertDialog dialog = updateDialog(activity);
        // A forced update hides the negative button, so the only way on is to update.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The positive click must end the process; assertExits turns System.exit into a caught
        // exception.
        assertExits(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void anUpdateFoundAfterTheUserLeftIsOfferedOnReturn() {
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        // After saveInstanceState a fragment commit would throw, so the result arrives while the
        // activity cannot show the dialog; the test expects it shown after the resume.
        controller.pause().saveInstanceState(new Bundle()).stop();
        check(controller.get(), true, 3, true);
        controller.restart().start().resume();
        assertTrue(updateDialog(controller.get()).isShowing());
    }

    @Test
    public void upToDateShowsNoDialogAndToastsOnlyWhenAsked() {
        FragmentActivity activity = host();
        // Version 2 counts as up to date here; with notify false neither a dialog nor a toast
        // appears.
        check(activity, false, 2, true);
        assertNull(updateDialog(activity));
        assertNull(ShadowToast.getLatestToast());

        // The same result with notify true toasts no_update.
        check(activity, true, 2, true);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_update)));
    }
}
