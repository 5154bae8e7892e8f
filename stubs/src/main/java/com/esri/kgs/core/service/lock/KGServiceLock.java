// Stand-in for a lock on a knowledge graph service while the admin changes it (held in this JVM) (com.esri.kgs.core.service.lock.KGServiceLock, platform code not in this repository).
package com.esri.kgs.core.service.lock;



import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class KGServiceLock implements AutoCloseable {
    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    public KGServiceLock(String tenant, String folder, String service) {
        lock = LOCKS.computeIfAbsent(tenant + "/" + folder + "/" + service, k -> new ReentrantLock());
        lock.lock();
    }
    public void close() { lock.unlock(); }
}
