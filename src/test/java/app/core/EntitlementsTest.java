/*
 * Checks that Entitlements grants features only through grantFeatures and takes them away through
 * restorePurchases, over map-backed storage that lives only for this test. A grant both records
 * the token it came with and switches feature flags, including whether ads show.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class EntitlementsTest {
    /**
     * Serves as both the storage and its editor, so edit() returns itself and apply() has nothing
     * to flush; the getters cast whatever is stored, so a key read as another type throws
     * ClassCastException.
     */
    private static class MapStorage implements Entitlements.Storage, Entitlements.Storage.Editor {
        final Map<String, Object> values = new HashMap<>();

        public boolean getBoolean(String key, boolean defValue) { return (Boolean) values.getOrDefault(key, defValue); }
        public String getString(String key, String defValue) { return (String) values.getOrDefault(key, defValue); }
        public long getLong(String key, long defValue) { return (Long) values.getOrDefault(key, defValue); }
        public Editor edit() { return this; }
        public boolean contains(String key) { return values.containsKey(key); }
        public void putString(String key, String value) { values.put(key, value); }
        public void putLong(String key, long value) { values.put(key, value); }
        public void remove(String key) { values.remove(key); }
        public void apply() { }
        public void putBoolean(String key, boolean value) { values.put(key, value); }
    }

    @Test
    public void onlyRecordedPurchasesAndLicencesGrantFeatures() {
        Entitlements e = Entitlements.getInstance(new MapStorage());
        assertFalse(e.hasBasicAccess() || e.hasPaidFeatures() || e.getPolygon());
        assertTrue(e.showsAds());

        // A plain product id with a token yields one entry, turning basic access on and ads off
        // but leaving the paid features off.
        assertEquals(1, e.grantFeatures("basic", "token1", false, true).size());
        assertTrue(e.hasBasicAccess());
        assertFalse(e.hasPaidFeatures());
        assertFalse(e.showsAds());
        assertTrue(e.isVerified(Entitlements.Feature.BASIC, "token1"));
        assertFalse(e.isVerified(Entitlements.Feature.BASIC, "other"));

        // Malformed JSON grants nothing; the well-formed object that follows sets each listed
        // feature to its own boolean value.
        assertTrue(e.grantFeatures("{broken", "c:14", true, true).isEmpty());
        e.grantFeatures("{\"polygon\":true,\"rtk\":true,\"ohs\":false}", "c:14", true, true);
        assertTrue(e.getPolygon() && e.getRtk());
        assertFalse(e.getOhs());
        e.restorePurchases(Entitlements.Feature.POLYGON.key);
        assertFalse(e.getPolygon());
    }
}
