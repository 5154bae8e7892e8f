/*
 * Deletes server files in the background on one shared single-thread executor. Callers return at
 * once, and deletions run one task at a time in the order they were submitted. Both delete methods
 * log instead of throwing: a missing file is logged at FINEST, and a failed delete or an exception
 * is logged at WARNING. After shutdown, the executor rejects new submissions.
 */
package com.esri.arcgis.rest.handler.util;

import com.esri.arcgis.rest.server.util.ClientUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

public class FileCleanupUtil {
    /**
     * ExecutorService for file cleanup operations
     */
    private static final ExecutorService fileCleanupExecutor = Executors.newSingleThreadExecutor();

    /**
     * Asynchronously delete a single file from the server
     *
     * @param filepath: the full file path of the file to be deleted
     */
    public static void deleteFileAsync(String filepath) {
        // A blank path is dropped before anything is queued, so no task is created for it.
        if (filepath == null || filepath.trim().isEmpty()) {
            ClientUtil.logger().log(Level.FINEST, "'filepath' is null or empty.");
            return;
        }

        // The returned Future is discarded, so the caller never learns the outcome; results appear
        // only in the log.
        fileCleanupExecutor.submit(() -> {
            try {
                File serverFile = new File(filepath);
                // Checking existence first lets a missing file be logged at FINEST instead of
                // being reported as a failed delete.
                if (serverFile.exists()) {
                    boolean deleted = serverFile.delete();
                    if (!deleted) {
                        ClientUtil.logger().log(Level.WARNING, "Failed to delete server file: " + filepath);
                    }
                } else {
                    ClientUtil.logger().log(Level.FINEST, "Server file to delete not found: " + filepath);
                }
            } catch (Exception e) {
                ClientUtil.logger().log(Level.WARNING, "Exception occurred while deleting server file: "
                        + filepath + ", " + e.getMessage());
            }
        });
    }

    /**
     * Asynchronously delete multiple files from the server
     *
     * @param filepaths: list of full file paths of the files to be deleted
     */
    public static void deleteFilesAsync(List<String> filepaths) {
        // Only a null or empty list is rejected here; the entries themselves are not checked.
        if (filepaths == null || filepaths.isEmpty()) {
            ClientUtil.logger().log(Level.FINEST, "'filepaths' list is null or empty.");
            return;
        }

        // The list is read later on the worker thread, so changes made to it after this call are
        // seen by the task.
        fileCleanupExecutor.submit(() -> {
            try {
                // The whole list is one task. An exception on any entry, such as a null path, ends
                // the loop, and later paths are not attempted.
                for (String filepath : filepaths) {
                    File serverFile = new File(filepath);
                    if (serverFile.exists()) {
                        boolean deleted = serverFile.delete();
                        if (!deleted) {
                            ClientUtil.logger().log(Level.WARNING,
                                    "Failed to delete server file: " + filepath);
                        }
                    } else {
                        ClientUtil.logger().log(Level.FINEST, "Server file to delete not found: " + filepath);
                    }
                }
            } catch (Exception e) {
                ClientUtil.logger().log(Level.WARNING,
                        "Exception occurred while deleting server files: " + e.getMessage());
            }
        });
    }

    /**
     * Shutdown the executor service
     */
    public static void shutdown() {
        // Queued deletions still run, but new ones are refused; this call does not wait for them
        // to finish.
        fileCleanupExecutor.shutdown();
    }
}
