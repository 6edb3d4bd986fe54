/*
 * Process-wide access to the private "prefs" SharedPreferences file, offering boolean flags,
 * counters for free help and bonus time, a persistent seed and storage for nested Bundles. Bundles
 * are flattened into keys whose levels are joined by "§§", and loadBundle rebuilds them by
 * scanning every stored key. Writes go through apply(), so later reads see them at once while the
 * disk write happens in the background.
 */
package com.pet.connect.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PrefsManager {
    private static PrefsManager instance = null;
    public final SharedPreferences preferences;

    private PrefsManager(Context appContext) {
        // The application context keeps the singleton from holding an activity.
        this.preferences = appContext.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static PrefsManager getInstance(Context context) {
        // The instance is rebuilt only when it is absent or has no preferences; otherwise the
        // context passed here is ignored.
        if (instance == null || instance.isInvalid())
            instance = new PrefsManager(context);
        return instance;
    }

    private static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String getTodayDate() {
        // Eight digits, year then month then day; Locale.US keeps the digits ASCII whatever the
        // device locale.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private boolean isInvalid() {
        return preferences == null;
    }

    public final void setFlag(String flag) {
        preferences.edit().putBoolean(flag, true).apply();
    }

    public final boolean isFlagMissing(String flag) {
        // Returns true for a flag that was never set, since setFlag only ever writes true.
        return !preferences.getBoolean(flag, false);
    }

    public final boolean isRateGameClicked() {
        return preferences.getBoolean("isClickRateGame", false);
    }

    public final int getCountClickLater() {
        return preferences.getInt("CountClickLater", 0);
    }

    public final int getFreeHelp() {
        return preferences.getInt("FREE_HELP", 0);
    }

    public final void addFreeHelp(int delta) {
        // Read-modify-write that accepts a delta of either sign: 3 free helps plus -1 stores 2.
        preferences.edit().putInt("FREE_HELP", getFreeHelp() + delta).apply();
    }

    public final int getBonusTime() {
        return preferences.getInt("BONUS_TIME", 0);
    }

    public final void addBonusTime(int delta) {
        preferences.edit().putInt("BONUS_TIME", getBonusTime() + delta).apply();
    }

    // Nested bundles are stored as flat keys whose levels are joined by "§§".
    public final Bundle loadBundle(String branch) {
        Bundle bundle = new Bundle();
        Map<String, ?> all = preferences.getAll();
        Iterator<String> it = all.keySet().iterator();
        // Keys belonging to this branch start with the branch name followed by the separator, for
        // example "game§§".
        String branchPrefix = branch + "§§";
        Set<String> set = new HashSet<>();
        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(branchPrefix)) {
                String entry = key;
                if (!isEmpty(entry) && !isEmpty(branchPrefix) && entry.startsWith(branchPrefix))
                    entry = entry.substring(branchPrefix.length());

                // A remainder without a separator is a leaf value. Only int, long, boolean and
                // string values are copied into the Bundle; other stored types are skipped.
                if (!entry.contains("§§")) {
                    Object value = all.get(key);
                    if (value != null) {
                        if (value instanceof Integer)
                            bundle.putInt(entry, (Integer) value);
                        else if (value instanceof Long)
                            bundle.putLong(entry, (Long) value);
                        else if (value instanceof Boolean)
                            bundle.putBoolean(entry, (Boolean) value);
                        else if (value instanceof CharSequence)
                            bundle.putString(entry, value.toString());
                    }
                } else {
                    if (!isEmpty(entry)) {
                        int index = entry.indexOf("§§");
                        if (index != -1)
                            entry = entry.substring(0, index);
                    }
                    // Only the first-level name is kept, and the set removes duplicates, so each
                    // child branch is loaded once. For example, "game§§opts§§sound" and
                    // "game§§opts§§music" both yield "opts".
                    set.add(entry);
                }
            }
        }
        // Recursing with "game§§opts" turns those keys into a nested Bundle holding sound and
        // music. A branch with no matching keys produces an empty Bundle.
        for (String subBranch : set)
            bundle.putBundle(subBranch, loadBundle(branchPrefix + subBranch));
        return bundle;
    }

    public final void saveBundle(String branch, Bundle bundle) {
        // Entries are merged into the stored branch; keys that are absent from the bundle keep
        // their stored values.
        Iterator<String> it = bundle.keySet().iterator();
        String branchPrefix = branch + "§§";
        SharedPreferences.Editor editor = this.preferences.edit();
        while (it.hasNext()) {
            String key = it.next();
            Object value = bundle.get(key);
            if (value == null) {
                // A null value removes only the leaf key at this level.
                editor.remove(branchPrefix + key);
            } else {
                if (value instanceof Integer) {
                    editor.putInt(branchPrefix + key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(branchPrefix + key, (Long) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(branchPrefix + key, (Boolean) value);
                } else if (value instanceof CharSequence) {
                    editor.putString(branchPrefix + key, value.toString());
                } else if (value instanceof Bundle) {
                    // The nested call builds and applies its own editor, so child levels are
                    // written separately from this level.
                    saveBundle(branchPrefix + key, (Bundle) value);
                }
            }
        }
        editor.apply();
    }

    public final long getOrCreateSeed() {
        long seed = preferences.getLong("MY_SEED", 0);
        // Zero marks an unset seed, so the first call stores System.nanoTime() and later calls
        // return that same value.
        if (seed == 0) {
            seed = System.nanoTime();
            preferences.edit().putLong("MY_SEED", seed).apply();
        }
        return seed;
    }
}
