/*
 * Keeps the user's purchased and licensed features in a key-value store. Each granted key is
 * written as "entitlement.<key>", holding the purchase token or licence source, beside
 * "<key>.verified". grantFeatures and applyPurchases write these entries and restorePurchases
 * removes them, while the query methods only test whether an entry exists. Shop prices live in
 * memory on the shared instance from getInstance, filled by updatePrices and read by the price
 * queries.
 */
package app.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The features and licence flags the user holds, kept in a Storage (the app's preferences). A
 * feature or flag counts only when the app has recorded a purchase or a partner licence for it
 * through grantFeatures or applyPurchases; nothing else grants one.
 */
public class Entitlements {
    public enum Feature {
        BASIC("basic", 1), FULL("full", 1), FULLUPGRADE("fullupgrade", 1), NOADS("noads", 0), POLYGON("polygon", 0);

        /** The shop's SKU and the name the feature is recorded under. */
        public final String key;
        /** Above zero when the feature is sold in the shop. */
        public final int price;

        Feature(String key, int price) {
            this.key = key;
            this.price = price;
        }

        /**
         * Linear search by key; null for a key no Feature has, such as "rtk".
         */
        public static Feature fromKey(String key) {
            for (Feature feature : values()) {
                if (feature.key.equals(key)) {
                    return feature;
                }
            }
            return null;
        }
    }

    /** The shop's price of one SKU: the text to show and the amount in millionths. */
    public static class SkuPrice {
        private final String sku;
        private final String price;
        private final long micros;

        public SkuPrice(String sku, String price, long micros) {
            this.sku = sku;
            this.price = price;
            this.micros = micros;
        }
    }

    public interface Storage {
        boolean getBoolean(String key, boolean defValue);

        String getString(String key, String defValue);

        long getLong(String key, long defValue);

        Editor edit();

        boolean contains(String key);

        interface Editor {
            void putString(String key, String value);

            void putLong(String key, long value);

            void remove(String key);

            void apply();

            void putBoolean(String key, boolean value);
        }
    }

    /**
     * Starts every stored key, as in "entitlement.full" and "entitlement.full.verified".
     */
    private static final String PREFIX = "entitlement.";
    private static Entitlements instance;

    private final Storage storage;
    private final Map<String, SkuPrice> prices = new HashMap<>();

    private Entitlements(Storage storage) {
        this.storage = storage;
    }

    /** One instance per storage, so prices learnt from the shop are seen everywhere. */
    public static Entitlements getInstance(Storage storage) {
        // A different storage object, compared by identity, replaces the instance, and with it the
        // prices learnt so far.
        if (instance == null || instance.storage != storage) {
            instance = new Entitlements(storage);
        }
        return instance;
    }

    /**
     * Records a purchase (its SKU and purchase token) or a partner licence (its text and where it
     * came from) and returns the features granted. A licence text is one key, a JSON array of
     * keys, or a JSON object whose members set to true name the keys (a numeric "version" member
     * gives the licence version). Unreadable licence text grants nothing.
     */
    public List<Feature> grantFeatures(String text, String source, boolean licence, boolean verified) {
        List<String> keys = new ArrayList<>();
        // One editor collects every write of the call, and they are applied together at the end.
        Storage.Editor editor = storage.edit();
        try {
            // Only licence text is parsed as JSON; purchase text is always a single key.
            if (licence && text.startsWith("{")) {
                JSONObject members = new JSONObject(text);
                for (Iterator<String> i = members.keys(); i.hasNext(); ) {
                    String key = i.next();
                    // optBoolean is true only for true values, so a numeric "version" member is
                    // not taken as a key: {"full":true,"noads":false,"version":3} grants full and
                    // records version 3.
                    if (members.optBoolean(key)) {
                        keys.add(key);
                    }
                }
                if (members.opt("version") instanceof Number) {
                    editor.putLong(PREFIX + "version", members.getLong("version"));
                }
            } else if (licence && text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    // getString throws for an element that is not a string, which ends in the
                    // catch below.
                    keys.add(array.getString(i));
                }
            } else {
                keys.add(text);
            }
        } catch (JSONException e) {
            // The editor is never applied on this path, so nothing written above, the version
            // included, is applied.
            return Collections.emptyList();
        }
        List<Feature> granted = new ArrayList<>();
        for (String key : keys) {
            // Every key is recorded, known or not: ["full","rtk"] records both and returns only
            // FULL.
            editor.putString(PREFIX + key, source);
            editor.putBoolean(PREFIX + key + ".verified", verified);
            if (Feature.fromKey(key) != null) {
                granted.add(Feature.fromKey(key));
            }
        }
        editor.apply();
        return granted;
    }

    /** Records the shop's owned purchases (SKU to purchase token); verified names those the server confirmed. */
    public void applyPurchases(Map<String, String> purchases, Set<String> verified) {
        for (Map.Entry<String, String> purchase : purchases.entrySet()) {
            // A purchase whose token is already stored under its SKU is skipped. A new or changed
            // token is granted again, with the token as the source and a null verified set
            // counting as none.
            if (!purchase.getValue().equals(storage.getString(PREFIX + purchase.getKey(), null))) {
                grantFeatures(purchase.getKey(), purchase.getValue(), false,
                        verified != null && verified.contains(purchase.getKey()));
            }
        }
    }

    /** Withdraws what was recorded for key, as when a partner licence is refused. */
    public void restorePurchases(String key) {
        Storage.Editor editor = storage.edit();
        editor.remove(PREFIX + key);
        editor.remove(PREFIX + key + ".verified");
        editor.apply();
    }

    public boolean isVerified(Feature feature, String token) {
        // True only when the given token is the one recorded for the feature and that grant was
        // flagged verified.
        return feature != null && token != null && token.equals(storage.getString(PREFIX + feature.key, null))
                && storage.getBoolean(PREFIX + feature.key + ".verified", false);
    }

    public boolean isValid(String key) {
        // Presence of the entry is enough, whatever its verified flag.
        return storage.contains(PREFIX + key);
    }

    public boolean hasBasicAccess() {
        return isValid(Feature.BASIC.key);
    }

    public boolean hasPaidFeatures() {
        return isValid(Feature.FULL.key) || isValid(Feature.FULLUPGRADE.key);
    }

    public boolean showsAds() {
        // Ads show until any of noads, basic, full or fullupgrade has an entry.
        return !isValid(Feature.NOADS.key) && !hasBasicAccess() && !hasPaidFeatures();
    }

    public boolean getPolygon() {
        return isValid(Feature.POLYGON.key);
    }

    /**
     * These keys have no Feature, so grantFeatures records them without returning them.
     */
    public boolean getRtk() {
        return isValid("rtk");
    }

    public boolean getOhs() {
        return isValid("ohs");
    }

    public boolean getGuymin() {
        return isValid("guymin");
    }

    public boolean getHelitech() {
        return isValid("helitech");
    }

    public boolean hasSubscription() {
        return isValid("subscription");
    }

    public boolean isPremium() {
        return isValid("premium");
    }

    public boolean isLocked() {
        return isValid("locked");
    }

    public boolean isRestricted() {
        return isValid("restricted");
    }

    public boolean isExpired() {
        return isValid("expired");
    }

    public boolean isRevoked() {
        return isValid("revoked");
    }

    public boolean isScreenshotLimited() {
        return isValid("screenshots");
    }

    public int getVersion() {
        // 0 when no licence has recorded a version; the stored long is narrowed to int.
        return (int) storage.getLong(PREFIX + "version", 0);
    }

    public void addCredits(Feature feature, int credits) {
        Storage.Editor editor = storage.edit();
        // Adds to the stored count, starting from 0; a negative amount takes credits away.
        editor.putLong(PREFIX + feature.key + ".credits", storage.getLong(PREFIX + feature.key + ".credits", 0) + credits);
        editor.apply();
    }

    public void updatePrices(List<SkuPrice> skuPrices) {
        for (SkuPrice price : skuPrices) {
            // A later price for the same SKU replaces the earlier one.
            prices.put(price.sku, price);
        }
    }

    /** The shop's price text, or null before the shop has answered. */
    public String getPrice(Feature feature) {
        SkuPrice price = prices.get(feature.key);
        return price == null ? null : price.price;
    }

    /** True when the shop offers the feature at no cost. */
    public boolean isFreeFeature(Feature feature) {
        SkuPrice price = prices.get(feature.key);
        // A feature the shop has not priced is not free, whatever its Feature.price.
        return price != null && price.micros == 0;
    }

    /** The recorded features, key to the purchase token or licence source. */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Only keys with a Feature are written, so licence-only keys such as "rtk" are left out; a
        // FULL purchase gives {"full": token}.
        for (Feature feature : Feature.values()) {
            if (isValid(feature.key)) {
                json.put(feature.key, storage.getString(PREFIX + feature.key, ""));
            }
        }
        return json;
    }

    /** The shop's prices, SKU to price text, or null before the shop has answered. */
    public String toJsonString() {
        // Also empty after getInstance replaced the instance for another storage.
        if (prices.isEmpty()) {
            return null;
        }
        Map<String, String> texts = new HashMap<>();
        for (SkuPrice price : prices.values()) {
            texts.put(price.sku, price.price);
        }
        return new JSONObject(texts).toString();
    }
}
