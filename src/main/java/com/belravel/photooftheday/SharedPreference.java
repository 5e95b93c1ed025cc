/*
 * Keeps favourite photo ids in private app preferences as one comma-joined string; add and remove
 * each read the whole list, change it and write it all back with apply.
 */
package com.belravel.photooftheday;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SharedPreference {
    public static final String PREFS_NAME = "PHOTO_APP";
    public static final String FAVORITES = "Photo_Favorite";

    private void saveFavorites(Context context, List<Integer> favorites) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(FAVORITES, TextUtils.join(",", favorites))
                .apply();
    }

    public void addFavorite(Context context, int photoId) {
        List<Integer> favorites = getFavorites(context);
        // With no saved string getFavorites gives null, so the first favourite starts a new list.
        if (favorites == null)
            favorites = new ArrayList<Integer>();
        // Duplicates are not checked: adding the same id twice stores it twice.
        favorites.add(photoId);
        saveFavorites(context, favorites);
    }

    public void removeFavorite(Context context, int photoId) {
        List<Integer> favorites = getFavorites(context);
        // With nothing saved there is nothing to remove and nothing is written, so getFavorites
        // keeps returning null.
        if (favorites != null) {
            // By value: remove(int) would remove by index
            favorites.remove(Integer.valueOf(photoId));
            saveFavorites(context, favorites);
        }
    }

    public List<Integer> getFavorites(Context context) {
        String saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(FAVORITES, null);
        // Null means nothing was ever saved, which differs from the empty list left after
        // removals.
        if (saved == null)
            return null;
        List<Integer> favorites = new ArrayList<Integer>();
        for (String id : TextUtils.split(saved, ","))
            favorites.add(Integer.valueOf(id));
        return favorites;
    }
}
