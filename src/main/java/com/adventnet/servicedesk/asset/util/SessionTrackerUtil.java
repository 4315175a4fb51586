/*
 * Issues single-use random keys for RDP connections and checks them later. Each key is stored with
 * its creation time in a concurrent map. A key passes validation once, and only within five
 * minutes of being issued. Before each new key is stored, the map size is checked so stale keys
 * are pruned or the map is cleared.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class has all the methods for session tracking
 */
public class SessionTrackerUtil {

    /**
     * Key-to-creation-time maps shared by all threads; a ConcurrentHashMap lets issuing and
     * validating run together.
     */
    private static Map<String, Long> rdpConnectMap = new ConcurrentHashMap<>();
    private static Map<String, Long> rdpPlayerMap = new ConcurrentHashMap<>();

    public static final String RDPIDENTIFIER = "RDPIDENTIFIER";

    private static final int CLEANUP_TIME_IN_MINUTES = 5;
    
    private static Logger logger = Logger.getLogger(SessionTrackerUtil.class.getName());
 
    /**
     * The size check runs before the new key is stored, so a full clear never drops the key being
     * returned.
     */
    public static String generateUniqueRDPConnectKey() throws Exception {
        String key = UUID.randomUUID().toString();
        manageMapSize("rdpConnectMap", rdpConnectMap);
        rdpConnectMap.put(key, System.currentTimeMillis());
        return key;
    }

    public static boolean validateRDPConnectKey(String key) {
        return validateToken(rdpConnectMap, key);
    }

    private static void removeOlderEntries(String name, Map<String, Long> map, int mins) {
        logger.log(Level.WARNING, "Before cleanup {0} size is {1}", new Object[]{name, map.size()});
        Long time = (System.currentTimeMillis() - (mins * 60 * 1000));
        Iterator<Map.Entry<String, Long>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue() < time) {
                it.remove();
            }
        }
        logger.log(Level.WARNING, "After cleanup {0} size is {1}", new Object[]{name, map.size()});
    }

    private static boolean validateToken(Map<String, Long> map, String key) {
        if (key == null) {
            logger.warning("Random Access Key is null");
            return false;
        }
        // Removing the key before checking its age makes each key usable only once, whether or not
        // it has expired.
        Long created = map.remove(key);
        // Accepts keys created within the last 300000 ms (5 minutes).
        if(created != null && created >= (System.currentTimeMillis() - (CLEANUP_TIME_IN_MINUTES * 60 * 1000))) {
            return true;
        }
        return false;
    }
    /**
     * Above 5000 entries the map is cleared outright. From 3000 to 5000, entries older than five
     * minutes are pruned on every call, and the severe log is written only when the size is a
     * multiple of 100 (3100 logs, 3150 does not). From 500, sizes that are multiples of 100 only
     * log a warning.
     */
    private static void manageMapSize(String mapName, Map<String, Long> map) {
        int mapSize = map.size();
        if (mapSize > 5000) {
            logger.log(Level.SEVERE, "Map {0} size is {1} which is really critical.. check the system for errors. Clearing the all the entries.", new Object[]{mapName, mapSize});
            map.clear();
        } else if (mapSize >= 3000) {
            if (mapSize % 100 == 0) {
                logger.log(Level.SEVERE, "Map {0} size is {1} which is really critical.. check the system for errors. Clearing {2} mins older entries ", new Object[]{mapName, mapSize, CLEANUP_TIME_IN_MINUTES});
            }
            removeOlderEntries(mapName, map, CLEANUP_TIME_IN_MINUTES);
        } else if (mapSize >= 500 && (mapSize % 100) == 0) {
	    logger.log(Level.WARNING,"Map {0} size is {1} which is a abnormal value. Check for system errors.",new Object[]{mapName,mapSize});
	}
    }
}
