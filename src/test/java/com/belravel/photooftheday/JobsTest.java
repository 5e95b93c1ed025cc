/*
 * Runs the whole app under Robolectric against a local HTTP server that reads photos from a data
 * file and is set as the JVM's HTTP proxy, so the app's own URLs reach it. Each test launches
 * MainActivity, then waits, pumping the main looper while background threads run, until rows or
 * views appear. It then checks rows, votes, favourites, empty states, zoom and ad rows. The server
 * is stopped after each test, so each test must set it through serve or start.
 */
package com.belravel.photooftheday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import photoserver.PhotoServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private PhotoServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private FirstFragment start(String data) throws Exception {
        serve(data);
        return launch();
    }

    private void serve(String data) throws Exception {
        server = new PhotoServer(Paths.get(data));
        // The proxy leaves the app's URLs as they are while plain HTTP requests land on this
        // server; the properties stay set for the JVM, and each serve overwrites the port.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    private static FirstFragment launch() {
        // setup runs create, start and resume, so MainActivity has added its fragment before the
        // lookup.
        return fragment(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private static FirstFragment fragment(ActivityController<MainActivity> screen) {
        return (FirstFragment) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    // The app's tasks run on real threads and Picasso waits on the fake clock: let both move
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time plus 5 ms real sleep, about 5 s of wall time,
        // before the final assert fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static WeatherAdapter.ViewHolder row(FirstFragment fragment, int position) {
        // Null while the row is not laid out, for example before its data arrives or when it is
        // scrolled out of view.
        return (WeatherAdapter.ViewHolder) fragment.rvItems.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void opensTodaysList() throws Exception {
        FirstFragment fragment = start("stubs/server/photos.tsv");
        waitFor(() -> row(fragment, 1) != null && row(fragment, 1).imagePicture.getDrawable() != null
                && row(fragment, 1).imageAvatar.getDrawable() != null);
        // Page 0 holds exactly PAGE_SIZE rows, so the first request gets a full page.
        assertEquals(PhotoServer.PAGE_SIZE, fragment.adapter.getItemCount());
        assertEquals("Ben - Oslo", row(fragment, 1).txtName.getText().toString());
        assertEquals("7", row(fragment, 1).txtVotes.getText().toString());
        // The heart starts empty because no favourites are stored.
        assertEquals(R.drawable.empty, shadowOf(row(fragment, 1).imageView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rotatingBeforeThePageArrivesLoadsItAgain() throws Exception {
        // Holds the app's AsyncTasks, so the first download cannot finish before the activity is
        // recreated.
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        serve("stubs/server/photos.tsv");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreates while the page request is still queued; runAll then completes it, and the new
        // fragment must still end up with a full page.
        screen.recreate();
        downloads.runAll();
        ShadowLooper.idleMainLooper();
        FirstFragment fragment = fragment(screen);
        waitFor(() -> row(fragment, 0) != null);
        assertEquals(PhotoServer.PAGE_SIZE, fragment.adapter.getItemCount());
        row(fragment, 0).imageView.performClick();
        // The model changes before any answer: vote requests now wait in the paused executor, yet
        // the count already went from 3 to 4.
        assertEquals("4", fragment.allWeather.get(0).txtVotes);
    }

    @Test
    public void scrollingAppendsTheNextPage() throws Exception {
        FirstFragment fragment = start("stubs/server/photos.tsv");
        waitFor(() -> fragment.adapter != null);
        // The last row of page 0 is within the listener's threshold, so page 1 is asked for; the
        // data file gives it one row, 11 in all.
        fragment.rvItems.scrollToPosition(PhotoServer.PAGE_SIZE - 1);
        waitFor(() -> fragment.adapter.getItemCount() == 11);
        assertEquals("Anna - Rome", fragment.allWeather.get(0).txtName);
        // Position 10 is the first row of page 1, appended after page 0's rows.
        assertEquals("Hugo - Lyon", fragment.allWeather.get(10).txtName);
    }

    @Test
    public void heartTapVotesAndTakesBack() throws Exception {
        FirstFragment fragment = start("stubs/server/photos.tsv");
        waitFor(() -> row(fragment, 0) != null);
        // The first tap votes and stores the id; the wait covers both the server count and the row
        // being rebound.
        row(fragment, 0).imageView.performClick();
        waitFor(() -> server.votes(1) == 4 && row(fragment, 0) != null && row(fragment, 0).txtVotes.getText().toString().equals("4"));
        assertEquals(R.drawable.full, shadowOf(row(fragment, 0).imageView.getDrawable()).getCreatedFromResId());
        // Photo id 1 is the photo at row 0.
        assertEquals(Arrays.asList(1), new SharedPreference().getFavorites(fragment.getContext()));

        row(fragment, 0).imageView.performClick();
        waitFor(() -> server.votes(1) == 3 && row(fragment, 0) != null && row(fragment, 0).txtVotes.getText().toString().equals("3"));
        assertEquals(R.drawable.empty, shadowOf(row(fragment, 0).imageView.getDrawable()).getCreatedFromResId());
        // After the vote is taken back the stored list is empty, not null, because a list had been
        // saved.
        assertEquals(Arrays.asList(), new SharedPreference().getFavorites(fragment.getContext()));

        // A favourite stored without any tap, for the photo at row 1, must still show a full heart
        // when a new activity reads the preferences.
        new SharedPreference().addFavorite(fragment.getContext(), 2);
        FirstFragment later = launch();
        waitFor(() -> row(later, 1) != null);
        assertEquals(R.drawable.full, shadowOf(row(later, 1).imageView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void readOnlyListIgnoresHeartTaps() throws Exception {
        FragmentActivity activity = start("stubs/server/photos.tsv").getActivity();
        // Built with false instead of true, and it replaces the fragment that MainActivity added.
        FirstFragment fragment = FirstFragment.newInstance(false, "today");
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        waitFor(() -> row(fragment, 0) != null);
        row(fragment, 0).imageView.performClick();
        ShadowLooper.idleMainLooper();
        // The count stays 3, the heart stays empty, and nothing is saved, so preferences still
        // return null rather than an empty list.
        assertEquals("3", row(fragment, 0).txtVotes.getText().toString());
        assertEquals(R.drawable.empty, shadowOf(row(fragment, 0).imageView.getDrawable()).getCreatedFromResId());
        assertEquals(null, new SharedPreference().getFavorites(activity));
    }

    @Test
    public void showsEmptyStates() throws Exception {
        // An empty data file makes every page empty.
        FirstFragment empty = start("/dev/null");
        waitFor(() -> empty.emptyView.getVisibility() == View.VISIBLE);
        assertTrue(empty.emptyView.getText().toString().startsWith("No pictures were uploaded yet!"));
        assertEquals(View.GONE, empty.rvItems.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) empty.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the new launch shows the offline message at once, without
        // waiting, and hides the list.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FirstFragment offline = launch();
        assertTrue(offline.emptyView.getText().toString().startsWith("No internet connection!"));
        assertEquals(View.VISIBLE, offline.emptyView.getVisibility());
        assertEquals(View.GONE, offline.rvItems.getVisibility());
    }

    @Test
    public void pictureTapZoomsInAndOut() throws Exception {
        FirstFragment fragment = start("stubs/server/photos.tsv");
        waitFor(() -> row(fragment, 0) != null);
        ImageView picture = row(fragment, 0).imagePicture;
        picture.performClick();
        // The first tap sizes the picture to its content with adjusted bounds; the second tap
        // restores MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, picture.getLayoutParams().height);
        assertTrue(picture.getAdjustViewBounds());
        picture.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picture.getLayoutParams().height);
    }

    @Test
    public void everyFifthRowShowsAnAd() throws Exception {
        FirstFragment fragment = start("stubs/server/photos.tsv");
        waitFor(() -> row(fragment, 1) != null);
        // Rows 0 and 1 hide the divider and keep the ad view invisible but still laid out.
        for (int position = 0; position < 2; position++) {
            assertEquals(View.GONE, row(fragment, position).lineView.getVisibility());
            assertEquals(View.INVISIBLE, row(fragment, position).mAdView.getVisibility());
        }
        fragment.rvItems.scrollToPosition(5);
        // Position 5 shows both the divider and the ad view.
        waitFor(() -> row(fragment, 5) != null);
        assertEquals(View.VISIBLE, row(fragment, 5).lineView.getVisibility());
        assertEquals(View.VISIBLE, row(fragment, 5).mAdView.getVisibility());
    }
}
