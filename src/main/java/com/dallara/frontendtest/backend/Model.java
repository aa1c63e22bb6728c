package com.dallara.frontendtest.backend;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend model.
 *
 * It generates one reading per minute up to the current minute and keeps
 * them in memory for lookup by time range and by id.
 */
public class Model {

    /**
     * array of sensor readings ordered by timestamp (oldest first)
     */
    private Reading[] readings = new Reading[21001];

    /**
     * a map containing all readings by their id for fast lookup
     */
    private Map<String, Reading> readingsMap = new HashMap<>();

    /**
     * Model constructor.
     */
    public Model() {
        // Timestamps are cut to whole minutes so every reading lies exactly on a minute and the
        // binary search can match them exactly.
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        for (int i = 0; i < readings.length; i++) {
            // The readings run from now minus 21001 minutes at i = 0 up to now minus 1 minute at
            // the last index, so the current minute is excluded. They are strictly ascending,
            // which the binary search relies on.
            LocalDateTime timestamp = now.minusMinutes(readings.length - i);
            readings[i] = new Reading(timestamp);
            // The map holds the same objects as the array, so an update made through the map is
            // also seen by range queries.
            readingsMap.put(readings[i].getId(), readings[i]);
        }
    }

    /**
     * Finds the index of the element that has a timestamp equal to, or that
     * has the closest (smaller or larger) timestamp for the specified timestamp.
     *
     * Uses binary search.
     *
     * Complexity: log(n)
     *
     * @param t the search timestamp
     * @param smaller whether to return the smaller index or the larger
     *                index if an exact match is not found
     * @return the element index that has the closest timestamp for the
     *         specified timestamp
     */
    private int findClosestTimestampIndex(LocalDateTime t, boolean smaller) {
        // This matches the minute-truncated readings. A start of 10:05:30 becomes 10:05, so the
        // 10:05 reading is included.
        t = t.truncatedTo(ChronoUnit.MINUTES);
        int l = 0, r = readings.length - 1;
        while (l <= r) {
            int mid = (l + r) / 2;
            if (t.isBefore(readings[mid].getTimestamp())) {
                r = mid - 1;
            } else if (t.isAfter(readings[mid].getTimestamp())) {
                l = mid + 1;
            } else {
                return mid;
            }
        }
        // With no exact match, r ends just below l. r is the last earlier reading and may be -1; l
        // is the first later reading and may be readings.length.
        return smaller ? r : l;
    }

    /**
     * Returns the reading list that has timestamp that is larger than or equal to
     * the specified start timestamp and that smaller than or equal to the specified end timestamp.
     *
     * Complexity: log(n) to find the reading element
     *
     * @param start the start timestamp, if any (null means no bound)
     * @param end the end timestamp, if any (null means no bound)
     * @return the reading list that has timestamp that is larger than or equal to
     * the specified start timestamp and that smaller than or equal to the specified end timestamp.
     */
    public List<Reading> getReadingsBetween(LocalDateTime start, LocalDateTime end) {
        int startIndex = start == null ? 0 : findClosestTimestampIndex(start, false);
        // One is added because copyOfRange treats its end as exclusive. An end before all readings
        // gives -1 + 1 = 0.
        int endIndex = end == null ? readings.length : findClosestTimestampIndex(end, true) + 1;
        // When start is after end, this yields an empty range instead of copyOfRange throwing
        // IllegalArgumentException.
        if (startIndex > endIndex) {
            startIndex = endIndex;
        }
        return Arrays.asList(Arrays.copyOfRange(readings, startIndex, endIndex));
    }

    public void updateReading(Reading reading) {
        Reading original = readingsMap.get(reading.getId());
        if (original == null) {
            throw new RuntimeException("Invalid reading id");
        }
        // Only the two values are copied. The stored id and timestamp stay as they are.
        original.setValue1(reading.getValue1());
        original.setValue2(reading.getValue2());
    }
}
