/*
 * Runs the APK update flow of UpdateModule and UpdateManager against a local HTTP server that is
 * started fresh for each test. The server has three endpoints: one sends a 5000-byte body at once,
 * one sends it slowly so a cancel can land mid-transfer, and one sends a short UTF-8 text page.
 * The tests check the size lookup, the download callbacks, the storage-permission gate, the
 * install intent and line-by-line text reading. Results are read back as the script strings that
 * the update code hands to the bridge.
 */
package com.cocos.game;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.cocos.game.update.UpdateManager;
import com.cocos.game.update.UpdateModule;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateJobsTest extends AppActivityTestBase {
    /**
     * Only the length matters here: 5000 is the value the size lookup and the progress callback's
     * total are checked against.
     */
    private static final byte[] APK = new byte[5000];
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // A fixed length makes the response carry Content-Length 5000, which getServerApkSize
            // reports.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.createContext("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // There are five 1000-byte writes with 200 ms between them, so the transfer takes
                // about a second and the cancel in cancelDownload arrives well before it ends.
                for (int i = 0; i < APK.length; i += 1000) {
                    out.write(APK, i, 1000);
                    out.flush();
                    // Thread.sleep throws a checked InterruptedException, which the handler cannot
                    // pass on, so the broad catch below is needed as well as for a closed
                    // connection.
                    Thread.sleep(200);
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.createContext("/page", exchange -> {
            // The non-ASCII first line checks that the body is decoded as UTF-8. There is no
            // trailing newline, yet httpStringGet is expected to end every line, the last
            // included, with the platform line separator.
            byte[] page = "第一行\nline two".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for the slow handler, whose writes then fail
        // into its catch.
        server.stop(0);
    }

    private void grantStorage() {
        shadowOf(app.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void serverApkSize() {
        assertEquals(APK.length, UpdateModule.getServerApkSize(base + "/app.apk"));
    }

    @Test
    public void downloadThenInstall() throws Exception {
        grantStorage();
        // Checking absence first shows that the later true comes from this download.
        assertFalse(UpdateModule.isHasApk());
        assertTrue(UpdateModule.startDownApk(base + "/app.apk"));
        waitForScript("downloadApkCompleted(true);");
        assertTrue(scripts().contains("downloadApkProgress('1000','5000');"));
        assertTrue(UpdateModule.isHasApk());
        // the app's own download folder, not the public one
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UpdateManager.UPDATE_SAVENAME).exists());

        UpdateModule.startInstallApk();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install goes through a content URI under the provider's files_download path rather
        // than a raw file path. The read-grant flag checked below lets the installer open it.
        assertEquals("content://com.cocos.game.TTFileProvider/files_download/" + UpdateManager.UPDATE_SAVENAME, install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadOfMissingFileFails() throws Exception {
        grantStorage();
        assertTrue(UpdateModule.startDownApk(base + "/missing.apk"));
        waitForScript("downloadApkCompleted(false);");
    }

    @Test
    public void cancelDownload() throws Exception {
        grantStorage();
        assertTrue(UpdateModule.startDownApk(base + "/slow.apk"));
        UpdateModule.cancelDownloadApk();
        waitForScript("downloadApkCanceled(false);");
        // Confirms that cancelling suppressed the success callback rather than racing it.
        assertFalse(scripts().contains("downloadApkCompleted(true);"));
    }

    @Test
    public void downloadAsksForStorageThenStartsOnGrant() throws Exception {
        // Without storage permission the call returns false and asks for it instead. The download
        // then starts from onRequestPermissionsResult.
        assertFalse(UpdateModule.startDownApk(base + "/app.apk"));
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Two grant results are passed, matching the two storage permissions that grantStorage
        // gives in the other tests.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitForScript("downloadApkCompleted(true);");
    }

    @Test
    public void httpStringGet() throws Exception {
        String nl = System.getProperty("line.separator");
        assertEquals("第一行" + nl + "line two" + nl, UpdateManager.httpStringGet(base + "/page"));
    }
}
