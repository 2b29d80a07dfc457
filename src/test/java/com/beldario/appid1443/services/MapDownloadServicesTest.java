/*
 * Exercises the raster and vector map download services under Robolectric by binding to each one
 * the way a map screen does and following what it reports back. startBound creates the service,
 * hands it a main-looper Messenger in message 7987, and only then issues the start command. Every
 * reply is recorded in received, and awaitReceived polls that list while idling the looper. The
 * tests then check the files left in the mobotex folder on external storage. LocalServer is
 * started before each test and stopped after it, and the cancel test adds its own slow HttpServer.
 */
package com.beldario.appid1443.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.map_module.DownloadRastrMapService;
import com.beldario.appid1443.map_module.DownloadVectorMapService;
import com.sun.net.httpserver.HttpServer;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The raster and vector map downloads, started and followed as a map screen does. */
@RunWith(AppTestRunner.class)
public class MapDownloadServicesTest {

    /**
     * Both download tests use this URL, and served() fetches it again directly so the saved raster
     * file can be compared byte for byte.
     */
    static final String ZIP_URL = "http://api.portal.example/files/1443/offlineMap1443-v2.zip";

    LocalServer server;
    /** What the map screen receives from the service: "what" or "what:progress". */
    final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // A fresh server for each test, so the server-down and slow-server cases cannot leak into
        // other tests.
        server = LocalServer.start();
        Host.prepareDevice();
        // the map screen is in front (BaseMapActivity.onResume)
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("isSuperMapActivityResumed", 1).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Binds as the map screen does (message 7987 hands over its messenger), then starts the download. */
    <T extends Service> ServiceController<T> startBound(Class<T> type, String url, String filename) throws Exception {
        Intent intent = new Intent(Host.app(), type).setData(Uri.parse(url)).putExtra("filename", filename);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        // Wraps the binder from onBind so the test can send messages as a client would; the cancel
        // test later reaches the same service instance through onBind again.
        Messenger service = new Messenger(controller.get().onBind(intent));
        Message hello = Message.obtain(null, 7987);
        Bundle data = new Bundle();
        data.putParcelable("receiver", new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages whose data carries "progress" get a suffix: what 4165 with
                // progress 45 is stored as "4165:45", and a message without progress as plain
                // "1236".
                received.add(msg.what + (msg.getData().containsKey("progress") ? ":" + msg.getData().getInt("progress") : ""));
            }
        }));
        hello.setData(data);
        service.send(hello);
        // Drains the main looper so the hello is handled and the receiver is handed over before
        // startCommand begins the download.
        Host.idle();
        controller.startCommand(0, 1);
        return controller;
    }

    void awaitReceived(String message) throws Exception {
        // Polls every 50 ms for up to 15 s, idling the main looper each round so queued replies
        // reach the handler; on timeout the error lists everything received so far.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Host.idle();
            if (received.contains(message)) {
                return;
            }
        }
        throw new AssertionError("never received " + message + ", got " + received);
    }

    /**
     * Resolves a path under the mobotex folder in Robolectric's external storage, where both
     * services save and unpack their downloads.
     */
    static File mobotex(String name) {
        return new File(Environment.getExternalStorageDirectory(), "mobotex/" + name);
    }

    static byte[] served(String url) throws Exception {
        try (InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void rasterDownloadSavesTheFileAndReportsProgress() throws Exception {
        ServiceController<DownloadRastrMapService> controller = startBound(DownloadRastrMapService.class, ZIP_URL,
                "city.mbtiles");
        // Progress 100 from the raster service is awaited first; the loop below then gives the
        // service up to 5 s more to stop itself.
        awaitReceived("8344:100");
        for (long end = System.currentTimeMillis() + 5000; !shadowOf(controller.get()).isStoppedBySelf()
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Host.idle();
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The saved city.mbtiles must equal the bytes served for the zip URL, so the raster
        // service stores the download unchanged under the "filename" extra.
        assertArrayEquals(served(ZIP_URL), java.nio.file.Files.readAllBytes(mobotex("city.mbtiles").toPath()));
    }

    @Test
    public void vectorDownloadUnpacksTheMapAndDropsTheZip() throws Exception {
        startBound(DownloadVectorMapService.class, ZIP_URL, "offlineMap1443-v2.zip");
        awaitReceived("4165:100");
        // Besides the final 100, progress 90 must have been reported on the way.
        assertTrue(received.contains("4165:90"));
        // The zip is unpacked into offlineMap1443-gh, and the next assertions require both the
        // .map file and the edges file, with the zip itself deleted.
        assertTrue(mobotex("offlineMap1443-gh/offlineMap1443.map").isFile());
        assertTrue(mobotex("offlineMap1443-gh/offlineMap1443/edges").isFile());
        assertFalse(mobotex("offlineMap1443-v2.zip").exists());

        // a download that is no zip is dropped and reported as failed, not as done
        received.clear();
        // received was cleared, so the assertions below see only this second download, which
        // serves an image under the name bad.zip.
        startBound(DownloadVectorMapService.class, "http://api.portal.example/images/map.png", "bad.zip");
        awaitReceived("1236");
        assertFalse(received.contains("4165:100"));
        assertFalse(mobotex("bad.zip").exists());
    }

    @Test
    public void cancelMidDownloadDeletesThePartialFile() throws Exception {
        // a slow source: half the file at once, then a trickle until the test is done
        CountDownLatch done = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the host comes from the localserver.address
        // system property when it is set.
        HttpServer slow = HttpServer.create(new InetSocketAddress(System.getProperty("localserver.address", "127.0.0.1"), 0), 0);
        slow.createContext("/", exchange -> {
            // Announces 200000 bytes but sends 100000 at once, then 1000 bytes every 100 ms. The
            // download therefore sits near half, and the test can wait for progress 45 and cancel
            // before it ends.
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
                out.flush();
                // The await doubles as the 100 ms pause and ends the loop as soon as the latch is
                // released, so the handler stops writing once the test is done.
                for (int sent = 100000; sent < 200000 && !done.await(100, TimeUnit.MILLISECONDS); sent += 1000) {
                    out.write(new byte[1000]);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        });
        // A cached pool runs each exchange on its own thread, so a stalled trickle does not hold
        // up the server's dispatcher.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // each request on its own thread
        slow.start();
        try {
            String url = "http://" + slow.getAddress().getHostString() + ":" + slow.getAddress().getPort() + "/city.zip";
            ServiceController<DownloadVectorMapService> controller = startBound(DownloadVectorMapService.class, url,
                    "city.zip");
            // By progress 45 the partial city.zip must already exist on disk; the cancel below is
            // checked against it.
            awaitReceived("4165:45");
            assertTrue(mobotex("city.zip").isFile());

            Message cancel = Message.obtain(null, 5465);
            // controller.get() is the running service, so message 5465 sent through a new binder
            // reaches the download in progress.
            new Messenger(controller.get().onBind(new Intent())).send(cancel);
            awaitReceived("1236");
            assertFalse(mobotex("city.zip").exists());
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        } finally {
            // In finally, so the trickle loop is released and the server stopped even when an
            // assertion fails.
            done.countDown();
            slow.stop(0);
        }
    }
}
