// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): a scheduled executor with a fixed number of threads.
package com.esri.gw.security;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AsyncExecutor extends ScheduledThreadPoolExecutor {
    public AsyncExecutor(int threads) {
        super(threads, r -> {
            Thread t = new Thread(r, "gw-async");
            t.setDaemon(true);
            return t;
        });
    }
}
