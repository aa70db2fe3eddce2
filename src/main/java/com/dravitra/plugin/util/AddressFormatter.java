/*
 * Shortens a comma-separated address string and swaps a few country names for shorter forms. It
 * splits the text on commas and drops any part whose lower-cased text equals a listed name or
 * contains a listed keyword. It then rejoins the remaining parts with ", ". Null or blank input
 * yields an empty string.
 */
package com.dravitra.plugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AddressFormatter {
    // Keep county-like terms in the removal list
    private static final List<String> REMOVAL_KEYWORDS = Arrays.asList(
            "county", "distrito", "comarca", "prefecture", "arrondissement"
    );

    private static final List<String> SPECIFIC_REMOVALS = Arrays.asList(
            "campostella", "castilla la mancha"
    );

    public static String formatAddress(String fullAddress) {
        if (fullAddress == null || fullAddress.trim().isEmpty()) {
            return "";
        }

        String[] components = fullAddress.split(",\\s*");
        List<String> componentList = new ArrayList<>(Arrays.asList(components));
        List<String> toRemove = new ArrayList<>();

        for (String component : componentList) {
            String lowerComponent = component.toLowerCase(Locale.ROOT);

            // Specific removals
            if (SPECIFIC_REMOVALS.contains(lowerComponent)) {
                toRemove.add(component);
                continue;
            }

            // Keyword removals
            for (String keyword : REMOVAL_KEYWORDS) {
                // This is a substring match, so both "Orange County" and "Countyline Rd" are
                // dropped.
                if (lowerComponent.contains(keyword)) {
                    toRemove.add(component);
                    break;
                }
            }
        }

        // Parts are collected first so the list is not changed while it is being iterated.
        // removeAll then deletes every equal element, so a part that appears twice is removed both
        // times.
        componentList.removeAll(toRemove);

        // String replacements
        String processedAddress = String.join(", ", componentList)
                .replace("United States", "USA")
                .replace("United Kingdom", "UK")
                .replace("espana", "Spain");

        return processedAddress;
    }
}
