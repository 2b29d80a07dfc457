/*
 * Extracts a zip archive into the directory that holds it, on a background AsyncTask, and reports
 * progress as a percentage. unzipFile drives the loop; unzipEntry writes one entry;
 * resolveEntryFile checks that each entry path stays inside the output directory before anything
 * is written. The archive is deleted only after every entry is extracted, and on completion the
 * map activity refreshes its offline state on the UI thread.
 */
package com.beldario.appid1443.helper;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.map_module.BaseMapActivity;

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

import org.apache.commons.io.IOUtils;

public class UnZipHelper {

    final static String LOG_TAG = "UnZipHelper";
    static Logger log = Helper.getMyLog(BaseMapActivity.class.getName());

    /**
     * Throws unchecked, so a failed mkdirs stops extraction through the broad catch in
     * doInBackground.
     */
    private static void createDir(File dir) {
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Compares canonical paths so that names with ".." or links cannot escape the base directory.
     * For example, with base "/m" and name "../x", the path resolves to "/x", which fails the
     * prefix test. The trailing separator in the prefix keeps a sibling such as "/m2" from passing
     * as inside "/m".
     */
    private static File resolveEntryFile(String outputDir, String name) throws IOException {
        File base = new File(outputDir == null ? "" : outputDir).getCanonicalFile();
        File target = new File(outputDir, name);
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }

    /**
     * Directory entries become folders; file entries get their parent created first, because a zip
     * may list files before their folder entries.
     */
    static void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {
        if (entry.isDirectory()) {
            File dir = resolveEntryFile(outputDir, entry.getName());
            if (!dir.exists()) {
                createDir(dir);
            }
        } else {
            File outputFile = resolveEntryFile(outputDir, entry.getName());
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile());
            }
            BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            try {
                IOUtils.copy(inputStream, outputStream);
            } finally {
                // Closed in finally, so a failed copy still releases both the file handle and the
                // zip stream.
                outputStream.close();
                inputStream.close();
            }
        }
    }


    public void unzipFile(final BaseMapActivity mapActivity, File file, final ProgressBar progressBar, final TextView textViewProgress, final EasyTracker easyTracker) {

        AsyncTask<File, Integer, Void> asyncTask = new AsyncTask<File, Integer, Void>() {

            @Override
            protected Void doInBackground(File... params) {
                Log.d(LOG_TAG, "Start unzip");
                ZipFile zipFolder = null;
                try {
                    zipFolder = new ZipFile(params[0]);

                    log.info("zipFolder.size()= " + zipFolder.size());

                    int zipSize = zipFolder.size();
                    int progress = 0;
                    int unzipped = 0;

                    Enumeration<?> e = zipFolder.entries();
                    while (e.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) e.nextElement();
                        // Entries go next to the archive, into its parent directory.
                        unzipEntry(zipFolder, entry, params[0].getParent());
                        // Progress is taken from the entries done so far, so the last entry
                        // reaches 100.
                        progress = ++unzipped * 100 / zipSize;
                        publishProgress(progress);
                    }

                } catch (IOException e) {
                    log.log(Level.SEVERE, "IOException", e);
                    // Returning here skips the delete below, so a failed extraction leaves the
                    // archive in place; onPostExecute still runs.
                    return null;
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Exception", e);
                    return null;
                } finally {
                    if (zipFolder != null) {
                        try {
                            zipFolder.close();
                        } catch (IOException e) {
                            log.log(Level.SEVERE, "IOException", e);
                        }
                    }
                }
                //noinspection ResultOfMethodCallIgnored
                params[0].delete();
                // Reached only after a complete extraction, once the archive has been deleted.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d(LOG_TAG, "Finished unzip");
                easyTracker.send(MapBuilder.createEvent("map", "vector", "unzip through activity finished", null).build());
                // Runs on the UI thread whether or not extraction succeeded, so the offline status
                // is always rechecked.
                mapActivity.updateOfflineStatus();
                if (mapActivity.offlineMapFragment != null && mapActivity.offlineMapFragment.isVisible()) {
                    mapActivity.offlineMapFragment.refreshLayers();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The progress views are optional; passing null skips the UI updates while
                // extraction continues.
                if (progressBar != null && textViewProgress != null) {
                    progressBar.setProgress(values[0]);
                    textViewProgress.setText(values[0] + "%");
                }
            }
        };

        // On Honeycomb and later, the thread pool executor lets this task run alongside other
        // AsyncTasks instead of queuing behind them serially.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        } else {
            asyncTask.execute(file);
        }

    }

}
