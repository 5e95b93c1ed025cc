/*
 * Checks two rules without the server: favourites are removed by value and persist across
 * SharedPreference objects, and the scroll listener asks for each page only once, after the
 * previous page's rows arrive.
 */
package com.belravel.photooftheday;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void favoriteIsRemovedByValueAndKept() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreference preference = new SharedPreference();
        for (int id : new int[] {5, 7, 9})
            preference.addFavorite(context, id);
        preference.removeFavorite(context, 7);
        // A fresh object reads the same stored string, giving [5, 9].
        assertEquals(Arrays.asList(5, 9), new SharedPreference().getFavorites(context));
    }

    @Test
    public void scrollListenerAsksEachPageOnce() {
        final int[] itemCount = {0};
        // The fake manager always reports the last row as visible, so every scroll is near the
        // end.
        LinearLayoutManager layoutManager = new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
            @Override
            public int getItemCount() {
                return itemCount[0];
            }

            @Override
            public int findLastVisibleItemPosition() {
                return itemCount[0] - 1;
            }
        };
        final List<Integer> pages = new ArrayList<>();
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                pages.add(page);
            }
        };
        // Page 0, asked by the fragment, is pending until rows come; each page then waits for its rows
        for (int count : new int[] {0, 10, 10, 20, 20, 20}) {
            // Trace: 0 rows leaves page 0 pending; 10 clears it and asks for page 1; the second 10
            // is ignored while page 1 is pending; 20 clears it and asks for page 2; the last two
            // 20s wait for more rows.
            itemCount[0] = count;
            // The view is null here; the listener only passes it on to onLoadMore.
            listener.onScrolled(null, 0, 10);
        }
        assertEquals(Arrays.asList(1, 2), pages);
    }
}
