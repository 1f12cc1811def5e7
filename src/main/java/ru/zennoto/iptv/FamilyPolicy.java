/*
 * Decides whether a catalogue JSON item is blocked for family viewing. Any of four content flags,
 * an age rating of 18 or more, or an adult category keyword blocks it.
 */
package ru.zennoto.iptv;

import java.util.Locale;

import org.json.JSONObject;

final class FamilyPolicy {
    static boolean blocked(JSONObject item) {
        if (item.optBoolean("is_nsfw")
                || item.optBoolean("adult")
                || item.optBoolean("sexual_content")
                || item.optBoolean("graphic_violence")) {
            return true;
        }
        // Only digits are kept, so "18+" parses as 18 and blocks. A digit run too long for an int
        // throws, is ignored, and the check moves on to category.
        String rating = item.optString("age_rating", "").replaceAll("[^0-9]", "");
        try {
            if (!rating.isEmpty() && Integer.parseInt(rating) >= 18) return true;
        } catch (Exception ignored) {
        }
        String category = item.optString("category", "").toLowerCase(Locale.ROOT);
        return category.contains("эрот") || category.contains("порно") || category.equals("xxx");
    }
}
