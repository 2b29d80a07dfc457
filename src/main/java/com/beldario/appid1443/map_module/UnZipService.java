/*
 * Unpacks the map archive named by the start intent's mapFileName extra, reading it from the
 * mobotex folder on external storage and writing into that same folder on a background thread.
 * Before anything is written, each entry is resolved against the folder and checked by canonical
 * path. Missing directories are created, and file bytes are copied with Commons IO. Only after
 * every entry succeeds is the archive deleted, an analytics event sent and this start stopped.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.beldario.appid1443.helper.Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// A service which unzips a map archive
public class UnZipService extends Service {
    final String tag = "UnZipService";
    EasyTracker analytics;

    /**
     * Overwritten by each start command.
     */
    String mapFileName = "";

    Logger logger = Helper.getMyLog(UnZipService.class.getName());

    /**
     * Called only for paths that do not exist yet. A false result from mkdirs becomes a
     * RuntimeException, which the worker thread's catch-all logs before ending the unzip.
     */
    private static void createDirectory(File file) {
        if (!file.mkdirs()) {
            throw new RuntimeException("Can not create dir " + file);
        }
    }

    /**
     * Maps an entry name to a file under outputDir and rejects any name that resolves outside it.
     * With outputDir /sd/mobotex, the entry a/b.map gives /sd/mobotex/a/b.map, while ../x.map
     * canonicalizes to /sd/x.map and throws IOException. The separator is appended before the
     * prefix test so that a sibling path such as /sd/mobotex2/x does not count as inside
     * /sd/mobotex.
     */
    private static File resolveEntryFile(final String outputDir,
                                         final ZipEntry entry) throws IOException {
        final File base = new File(outputDir).getCanonicalFile();
        final File file = new File(base, entry.getName()).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.equals(base) && !file.getPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        return file;
    }

    /**
     * Directory entries become directories. File entries first get their parent directory created,
     * because an archive need not list a file's directories before the file, and then have their
     * bytes copied, overwriting any existing file.
     */
    private static void extractEntry(final ZipFile zipFile,
                                     final ZipEntry entry, final String outputDir) throws IOException {

        if (entry.isDirectory()) {
            final File file = resolveEntryFile(outputDir, entry);
            if (!file.exists()) {
                createDirectory(file);
            }
        } else {

            final File outputFile = resolveEntryFile(outputDir, entry);
            if (!outputFile.getParentFile().exists()) {
                createDirectory(outputFile.getParentFile());
            }

            final BufferedInputStream inputStream = new BufferedInputStream(
                    zipFile.getInputStream(entry));
            final BufferedOutputStream outputStream = new BufferedOutputStream(
                    new FileOutputStream(outputFile));

            try {
                org.apache.commons.io.IOUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
                inputStream.close();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {

        Log.d(tag, "Start Service");
        analytics = EasyTracker.getInstance(this);

        // For a mapFileName of city, the archive read is <external storage>/mobotex/city.zip and
        // its entries are extracted into <external storage>/mobotex.
        mapFileName = intent.getStringExtra("mapFileName");

        final File input = new File(Environment.getExternalStorageDirectory()
                + "/mobotex/" + mapFileName + ".zip");

        // A large archive takes long to unpack, so it is unpacked off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, "Start unzip");
                ZipFile zipFile = null;
                try {

                    zipFile = new ZipFile(input);
                    final int numberOfEntries = zipFile.size();
                    final Enumeration<? extends ZipEntry> enumeration = zipFile
                            .entries();
                    int unzipCounter = 0;

                    while (enumeration.hasMoreElements()) {

                        extractEntry(zipFile, enumeration.nextElement(),
                                input.getParent());
                        // progress in percent, not used
                        unzipCounter = unzipCounter + (100 / numberOfEntries);

                    }

                } catch (IOException ioe) {
                    logger.log(Level.SEVERE, "IOException", ioe);
                    // Returning here skips deleting the archive, sending the analytics event and
                    // calling stopSelf, so the archive stays in place and the service keeps
                    // running. The finally block still closes the zip.
                    return;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception", e);
                    return;
                } finally {
                    if (zipFile != null) {
                        try {
                            zipFile.close();
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "IOException", e);
                        }
                    }
                }

                // delete archive after unzip
                input.delete();

                // Reached only when every entry was extracted without an exception.
                Log.d(tag, "Unzip finished");
                analytics.send(MapBuilder.createEvent("map", "vector",
                        "unzip through service finished", null).build());
                // stopSelf(startId) stops the service only if no newer start command has arrived
                // since this one.
                stopSelf(startId);
            }
        }).start();
        // With START_NOT_STICKY, the system does not recreate the service to redo the unzip if the
        // process is killed.
        return START_NOT_STICKY;
    }
}
