package com.esri.arcgis.rest.handler.statistics;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tracker for bandwidth usage data, which periodically writes the data
 * to the server log.
 */
public class BandWidthUsageTracker {

    /**
     * Totals keyed by user, then by service name, in bytes summed since the last successful flush.
     * All state is static, so every caller in the class loader shares one tracker.
     */
    private static final Map<String, Map<String, Long>> usageData = new ConcurrentHashMap<>();

    private static ScheduledExecutorService scheduler;

    private static ExecutorService executorService;

    private static final Set<String> excludedServices = ConcurrentHashMap.newKeySet();

    private static Logger logger = null;

    /**
     * Volatile so request threads see start and stop from other threads without locking.
     */
    private static volatile boolean trackingEnabled = false;

    private static int DEBUG_LOG_CODE = 8888;

    // Default scheduled interval of 10 minutes.
    private static final int DEFAULT_SCHEDULED_INTERVAL_MINUTES = 10;

    // default interval is 10 minutes
    protected static int scheduledInterval = DEFAULT_SCHEDULED_INTERVAL_MINUTES;

    private static final int DEFAULT_THREAD_POOL_SIZE = 5;

    // default thread pool size is 5
    protected static int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

    private static boolean useThreadPoolForAggregation = true;

    /**
     * Starts the scheduler to periodically flush the aggregated data to log
     * It must be called during server startup
     */
    public static void startTracking() {
        // Repeated calls do nothing while tracking is on. The interval, pool size and pool flag
        // are read only here, so setting them later takes effect on the next start.
        if (!trackingEnabled) {
            trackingEnabled = true;

            scheduler = Executors.newScheduledThreadPool(1);
            if (useThreadPoolForAggregation) {
                executorService = Executors.newFixedThreadPool(threadPoolSize);
            }

            // Random initial delay between 1 and scheduledInterval minutes.
            int initialDelay = 1 + (int) (Math.random() * scheduledInterval);

            // Schedule the task to flush data at the random initial delay and fixed rate
            scheduler.scheduleAtFixedRate(BandWidthUsageTracker::flushToLogFile, initialDelay,
                    scheduledInterval,
                    TimeUnit.MINUTES);

            logger = LoggerFactory.getLogger("BandWidthUsageTracker",
                    PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                    PathFinder.getDefaultStatsDir());

            String message = String.format("BandWidthUsageTracker configured with scheduled " +
                            "interval %d minutes, " + "thread pool size %d, and initial delay %d minutes",
                    scheduledInterval, threadPoolSize, initialDelay);
            logger.log(Level.DEBUG, new BandWidthUsageLogCode(DEBUG_LOG_CODE, message));

            logger.log(Level.DEBUG,
                    new BandWidthUsageLogCode(DEBUG_LOG_CODE, "Bandwidth usage tracking started"));

        }
    }

    /**
     * Aggregates the bandwidth usage based on the user and service name
     *
     * @param user Name of the user
     * @param service Name of the service
     * @param bytes Bandwidth usage in bytes
     */
    public static void aggregateBandWidthUsage(String user, String service, long bytes) {
        // If tracking is not enabled or the service is excluded, return early
        if (!trackingEnabled || service == null || excludedServices.contains(service)) {
            // The null check must come before contains, because a ConcurrentHashMap key set throws
            // on a null lookup.
            return;
        }

        // Validate input parameters
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(service) || bytes <= 0) {
            return;
        }

        // With the pool, the merge runs asynchronously, so a call can return before its bytes are
        // in the map, and a flush running meanwhile may not include them yet.
        ExecutorService pool = executorService;
        if (useThreadPoolForAggregation && pool != null) {
            try {
                pool.submit(() -> {
                    // computeIfAbsent and merge on concurrent maps keep each per-key sum atomic, so
                    // parallel calls for the same user and service are not lost.
                    usageData.computeIfAbsent(user, k -> new ConcurrentHashMap<>())
                            .merge(service, bytes, Long::sum);
                });
                return;
            } catch (RejectedExecutionException e) {
                // The pool is shut down, so the merge runs on this thread instead.
            }
        }
        usageData.computeIfAbsent(user, k -> new ConcurrentHashMap<>())
                .merge(service, bytes, Long::sum);

    }

    /**
     * Flushes aggregated data to the log file
     */
    private static void flushToLogFile() {
        // A scheduled run that starts after stopTracking finds the flag off and logs nothing.
        if (!trackingEnabled) {
            return;
        }

        logger.log(Level.DEBUG, new BandWidthUsageLogCode(DEBUG_LOG_CODE,
                "Flushing bandwidth usage data to server log"));

        // Log aggregated data to server logs
        try {
            // Process each user's service usage
            for (Map.Entry<String, Map<String, Long>> userEntry : usageData.entrySet()) {
                String user = userEntry.getKey();

                // Process each service's bandwidth usage
                for (Map.Entry<String, Long> serviceEntry : userEntry.getValue().entrySet()) {
                    String service = serviceEntry.getKey();
                    long bytes = serviceEntry.getValue();

                    // Create a formatted message for each service in key-value format
                    String message = String.format("outBytes=%d; taskName=tile", bytes);

                    logger.log(Level.METER, new BandWidthUsageLogCode(message), "",
                            user, service, -1.0,
                            "");
                    // Subtract what was logged; bytes merged meanwhile stay for the next flush.
                    userEntry.getValue().computeIfPresent(service,
                            (k, total) -> total == bytes ? null : total - bytes);
                }
            }
        } catch (Exception e) {
            // A failure leaves the totals not yet logged in the map, so they are logged, with
            // later additions, on the next flush.
            logger.log(Level.WARNING, new BandWidthUsageLogCode(DEBUG_LOG_CODE,
                    "Failed to flush bandwidth usage data to log " + e.getMessage()));
        }
    }

    /**
     * Gets the current usage data
     *
     * @return Map of aggregated usage data
     */
    protected static Map<String, Map<String, Long>> getUsageData() {
        // Returns the live shared map, not a copy, so changes made through it show up in the next
        // flush.
        return usageData;
    }

    /**
     * Clears the aggregated usage data
     */
    public static void clearAggregatedUsageData() {
        usageData.clear();
        logger.log(Level.DEBUG,
                new BandWidthUsageLogCode(DEBUG_LOG_CODE, "Cleared bandwidth usage data"));
    }

    /**
     * Sets whether to use thread pool for aggregation
     *
     * @param useThreadPoolForAggregation Boolean indicating whether to use thread pool for aggregation
     */
    public static void setUseThreadPoolForAggregation(boolean useThreadPoolForAggregation) {
        BandWidthUsageTracker.useThreadPoolForAggregation = useThreadPoolForAggregation;
    }

    /**
     * Stops the tracking and scheduler
     * It must be called during server shutdown
     */
    public static void stopTracking() {
        // The logger is set only by startTracking, so it can still be null here.
        if (logger != null) {
            logger.log(Level.DEBUG, new BandWidthUsageLogCode(DEBUG_LOG_CODE,
                    "Stopping bandwidth usage tracking..."));
        }
        // The final flush must run before the flag is cleared, because flushToLogFile returns at
        // once when tracking is off.
        if (trackingEnabled) {
            // Each executor gets up to 60 seconds. A timeout or an interrupt forces shutdownNow.
            if (scheduler != null) {
                // Shutdown the scheduler
                scheduler.shutdown();
                try {
                    // Wait a bit for the scheduler to terminate
                    if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                        scheduler.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    scheduler.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                logger.log(Level.DEBUG, new BandWidthUsageLogCode(DEBUG_LOG_CODE,
                        "Bandwidth usage schedular stopped"));
            }

            if (executorService != null) {
                // Shut down the thread pool
                executorService.shutdown();
                try {
                    // Wait a bit for the executor service to terminate
                    if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executorService.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                logger.log(Level.DEBUG, new BandWidthUsageLogCode(DEBUG_LOG_CODE,
                        "Bandwidth usage executor stopped"));
            }

            // Flush any remaining data before stopping
            flushToLogFile();

            trackingEnabled = false;

            logger.log(Level.DEBUG,
                    new BandWidthUsageLogCode(DEBUG_LOG_CODE, "Bandwidth usage tracking stopped"));
        }
    }

    /**
     * Checks if tracking is currently enabled
     *
     * @return boolean indicating if tracking is enabled
     */
    public static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    /**
     * Sets the scheduled interval for flushing data to log
     *
     * @param scheduledInterval The scheduled interval in minutes
     */
    public static void setScheduledInterval(int scheduledInterval) {
        // Non-positive values are ignored and the previous interval is kept.
        if (scheduledInterval > 0) {
            BandWidthUsageTracker.scheduledInterval = scheduledInterval;
        }

    }

    /**
     * Sets the thread pool size for aggregation
     *
     * @param threadPoolSize The thread pool size
     */
    public static void setThreadPoolSize(int threadPoolSize) {
        // Non-positive sizes are ignored and the previous size is kept.
        if (threadPoolSize > 0) {
            BandWidthUsageTracker.threadPoolSize = threadPoolSize;
        }
    }

    /**
     * Sets the list of service names to exclude from bandwidth usage tracking
     *
     * @param servicesList Comma-separated list of service names to exclude
     */
    public static void setExcludedServices(String servicesList) {
        // Exclusions are replaced, not extended. Entries are split on commas only and not trimmed,
        // so "a, b" excludes "a" and " b".
        if (logger != null) {
            logger.log(Level.DEBUG, new BandWidthUsageLogCode(DEBUG_LOG_CODE,
                    "Setting excluded services " + servicesList));
        }
        // Clear existing exclusions
        excludedServices.clear();

        // Handle null or empty input
        if (servicesList == null || servicesList.trim().isEmpty()) {
            // The old set is already cleared here, so a null or blank list leaves no service
            // excluded.
            if (logger != null) {
                logger.log(Level.WARNING, new BandWidthUsageLogCode(DEBUG_LOG_CODE,
                        "Excluded services list is empty or null"));
            }
            return;
        }

        // Add all services from the comma-separated list
        excludedServices.addAll(Arrays.asList(servicesList.split(",")));
    }
}
