/*
 * Saves and reads the alternative addresses for a named URL, kept twice in Preferences: as a
 * string set under the name, and as one comma-joined string under the name plus Compat.
 */
package com.nc.config;

import com.nc.agent.android.util.Preferences;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Alternative addresses ("address[:port]/path") that the senders try on their last retry.
 */
public final class AddressStore {
    private static final String COMPAT_SUFFIX = "Compat";

    public static String[] getAddresses(String name) {
        Set<String> addresses = Preferences.getInstance().getStringSet(name);
        // An absent set and an empty set both give null, not an empty array.
        return addresses == null || addresses.isEmpty() ? null : addresses.toArray(new String[0]);
    }

    /**
     * The same list kept as one comma-joined string, for SDK versions without string sets.
     */
    public static String[] getAddressesCompat(String name) {
        String addresses = Preferences.getInstance().getString(name + COMPAT_SUFFIX);
        // Example: two stored entries joined by a comma split back into a two-element array.
        return addresses == null || addresses.isEmpty() ? null : addresses.split(",");
    }

    static void save(String name, List<String> addresses) {
        // The LinkedHashSet drops duplicate entries, while the compat string built from the list
        // keeps them.
        Preferences.getInstance().putStringSet(name, new LinkedHashSet<>(addresses));
        Preferences.getInstance().putString(name + COMPAT_SUFFIX, String.join(",", addresses));
    }
}
