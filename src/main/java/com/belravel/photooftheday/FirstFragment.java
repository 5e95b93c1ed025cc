/*
 * Shows a scrolling list of photos fetched page by page from a server, chosen by a content string,
 * with a flag that decides whether tapping an item casts a vote. onCreateView starts a background
 * POST for page 0, and the scroll listener starts another POST for each later page. Each reply is
 * a JSON array that onPostExecute parses into Weather items and appends to the shared allWeather
 * list. The first non-empty reply creates a WeatherAdapter over that same list, and later replies
 * only notify it of the inserted range. An empty first reply, or no active network, hides the list
 * and shows a text message instead.
 */
package com.belravel.photooftheday;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FirstFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FirstFragment extends Fragment {
    /**
     * Bundle keys under which the constructor stores canVote and content, so that onCreate can
     * read them back.
     */
    private static final String ARG_CAN_VOTE = "param1";
    private static final String ARG_CONTENT = "param2";
    RecyclerView rvItems;
    TextView emptyView;
    /**
     * When false, item clicks are ignored, so no favorite is toggled and no vote is sent.
     */
    boolean canVote;
    /**
     * Sent as the "content" POST field with every page request; the value "today" also selects the
     * empty-list message.
     */
    String content;
    private String mParam1;
    private String mParam2;

    /**
     * Handed to the adapter, which attaches it to each row's vote icon; a tap forwards the row
     * position to changeImage, which toggles the favorite and the vote count.
     */
    private OnItemClickListener.OnItemClickCallback onItemClickCallback = new OnItemClickListener.OnItemClickCallback() {

        @Override
        public void onItemClicked(View view, int position) {
            if(canVote) {
                // adapter is non-null here, because this callback is only reachable from rows the
                // adapter itself has bound.
                adapter.changeImage(position);
            }
        }
    };


    /**
     * Backing list for all pages, shared by reference with the adapter; this class only appends to
     * it, so earlier pages keep their positions.
     */
    final List<Weather> allWeather = new ArrayList<>();
    /**
     * Stays null until the first reply that has at least one item; onPostExecute uses this to
     * choose between creating the adapter and notifying it.
     */
    WeatherAdapter adapter=null;

    public FirstFragment() {
       // Required empty public constructor
    }

    /**
     * Stores the values both in fields and in the argument Bundle; onCreate overwrites the fields
     * from the Bundle, so the Bundle is the copy that counts.
     */
    public FirstFragment(boolean canVote, String content){
        this.canVote = canVote;
        this.content = content;
        Bundle args = new Bundle();
        args.putBoolean(ARG_CAN_VOTE, canVote);
        args.putString(ARG_CONTENT, content);
        setArguments(args);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param canVote whether the photos in this list can be voted on.
     * @param content which list of photos to load.
     * @return A new instance of fragment FirstFragment.
     */
    public static FirstFragment newInstance(boolean canVote, String content) {
        return new FirstFragment(canVote, content);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The system recreates the fragment with the empty constructor and hands the arguments back
        canVote = getArguments().getBoolean(ARG_CAN_VOTE);
        // content must be non-null after this point, because onCreateView calls content.equals on
        // it.
        content = getArguments().getString(ARG_CONTENT);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_first, container, false);
        // The page number and content travel in the POST body, not in the URL.
        final String myUrl="http://www.photos.example/photooftheday/photo_list";

        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state is read here but checked only after the first request has started;
        // offline, that request fails, returns "", and its parse error is caught, so the offline
        // message set below stays.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // The three execute arguments reach doInBackground as url, page and content, in that
        // order; "0" requests the first page.
        new DownloadWebpageTask().execute(myUrl, "0", content);
        rvItems = view.findViewById(R.id.listView1);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rvItems.setLayoutManager(linearLayoutManager);

        // Each onLoadMore requests the page number the listener supplies, with the same content,
        // and its reply is appended through onPostExecute like the first page.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                Log.d("myTag", String.valueOf(page));
                final String myUrl="http://www.photos.example/photooftheday/photo_list";
                new DownloadWebpageTask().execute(myUrl, String.valueOf(page), content);
            }
        };
        // Adds the scroll listener to RecyclerView
        rvItems.addOnScrollListener(scrollListener);

        emptyView = view.findViewById(R.id.empty_view);

        // Only changes the wording; the message stays hidden until a reply is empty or the network
        // is missing.
        if(content.equals("today")){
            emptyView.setText("No pictures were uploaded yet! Be the first one that upload a photo!");
        }
        // Offline: hide the list and show the message at once, replacing the "today" text set just
        // above.
        if(networkInfo == null || !networkInfo.isConnected()) {
            emptyView.setText("No internet connection! Please connect to internet to view photos!");
            rvItems.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        return view;
    }

    /**
     * Runs one page request off the main thread; doInBackground returns the raw response text, and
     * onPostExecute parses it on the main thread, where views and allWeather can be touched.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {

    public DownloadWebpageTask() {

    }

        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[1], urls[2]);
            } catch (IOException e) {
                // If this text is ever returned, it is not JSON, so onPostExecute's JSONException
                // handler drops it.
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            JSONObject currentObj;
            int i;
            // The screen was left before the page came, so there is no list to show it in
            if(getActivity() == null) return;

            try {
                // An empty or non-JSON result, such as the "" from a failed request, throws
                // JSONException here, and the catch leaves the list and views as they were.
                JSONArray json = new JSONArray(result);
                Log.d("myTagbbbbbbbbbbbbbbbbbb", String.valueOf(json.length()));
                Log.d("myTagbbbbbbbbbbbbbbbbb", String.valueOf(allWeather.size()));
                    // Only an empty reply while nothing is loaded shows the empty view; for
                    // example, a later page returning [] with 40 items loaded adds nothing and
                    // changes nothing.
                    if(json.length() == 0 && allWeather.size()==0) {
                        Log.d("hideitttttttttttttttt", String.valueOf(json.length()));
                        rvItems.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }else {
                        for (i = 0; i < json.length(); i++) {
                        currentObj = json.getJSONObject(i);
                            // Name and location are joined as "name - location" for display; a
                            // missing key throws JSONException, which ends the loop early.
                            allWeather.add(new Weather(currentObj.getString("avatar"),
                                    currentObj.getString("name")+" - " + currentObj.getString("location"),
                                    currentObj.getString("file"),
                                    currentObj.getString("vote"),
                                    currentObj.getString("day"),
                                    currentObj.getInt("id"), getActivity().getApplicationContext()));
                        }

                        if(adapter==null) {
                            adapter = new WeatherAdapter(getActivity().getApplicationContext(), allWeather, onItemClickCallback);
                            rvItems.setAdapter(adapter);
                        }else{
                            // The adapter shares allWeather, so the new items are the last json.length() entries
                            adapter.notifyItemRangeInserted(allWeather.size() - json.length(), json.length());
                        }
                    }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Given a URL, establishes an HttpUrlConnection and retrieves
        // the web page content as a InputStream, which it returns as
        // a string.
        private String downloadUrl(String myurl, String page, String content) throws IOException {
            // Stays "" on any non-200 status or exception, and onPostExecute then fails to parse
            // it.
            String response = "";
            try {

                URL url = new URL(myurl);
                HashMap<String, String> myMap = new HashMap<String, String>();
                myMap.put("page", page);
                myMap.put("content", content);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 15 seconds; a timeout throws inside the try
                // and yields "".
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is written as form-encoded pairs such as page=2&content=today, in
                // HashMap iteration order.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(myMap));

                writer.flush();
                writer.close();
                os.close();
                // The body must be fully written and closed before the status is read, since
                // reading the status waits for the server's response.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which leaves JSON content intact.
                        response += line;
                    }
                    br.close();
                } else {
                    response = "";

                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("myTag", String.valueOf(response));
            return response;
        }

        /**
         * Joins URL-encoded key=value pairs with "&"; the first flag keeps a "&" from appearing
         * before the first pair.
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return result.toString();
        }
    }
}
