/*
 * Keeps waypoints as one JSON array string under the key "waypoints_v1" and rewrites the whole
 * array on every change. all parses the stored text and find scans its result. add and delete each
 * read the array, change it and write it back with commit. all, add and delete are synchronized on
 * the class, so these read-modify-write steps cannot interleave; find only reads, through all.
 */
package pl.wellenor.ochrona;

import android.content.Context;
import android.location.Location;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Punkty terenowe: tablica JSON pod kluczem "waypoints_v1" w preferencjach "protection". */
public final class WaypointStore {
    private WaypointStore() {}

    /** A corrupt value reads as empty, as State.queue does. */
    public static synchronized JSONArray all(Context c) {
        try { return new JSONArray(State.p(c).getString("waypoints_v1", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /** Returns the point with this id, or null. */
    static JSONObject find(Context c, String id) {
        JSONArray points = all(c);
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            // Entries that are not objects are skipped, and when several entries share the id the
            // first one is returned.
            if (point != null && id.equals(point.optString("id"))) return point;
        }
        return null;
    }

    static synchronized JSONObject add(Context c, String name, String category, Location location) throws Exception {
        // Each point gets a fresh random UUID, so saving the same place twice gives two separate
        // entries.
        JSONObject point = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
            .put("category", category).put("lat", location.getLatitude()).put("lon", location.getLongitude())
            .put("created", System.currentTimeMillis());
        if (location.hasAccuracy()) point.put("accuracy", location.getAccuracy());
        State.p(c).edit().putString("waypoints_v1", all(c).put(point).toString()).commit();
        return point;
    }

    static synchronized void delete(Context c, String id) {
        JSONArray old = all(c), kept = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject point = old.optJSONObject(i);
            // Every entry with the id is removed, and entries that are not JSON objects are
            // dropped from the stored array as well.
            if (point != null && !id.equals(point.optString("id"))) kept.put(point);
        }
        State.p(c).edit().putString("waypoints_v1", kept.toString()).commit();
    }
}
