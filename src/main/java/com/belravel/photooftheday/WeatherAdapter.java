/*
 * Binds the shared list of Weather items to rows of one layout, loads images with Picasso, and
 * shows a banner ad in rows at multiples of five after the first. Tapping the picture toggles its
 * zoom, which is stored on the item so recycled rows restore it. Tapping the vote icon reaches
 * changeImage through the fragment's callback. changeImage flips the item's favorite flag, moves
 * its vote count by one, updates the stored favorites, posts the vote in the background and
 * rebinds the row.
 */
package com.belravel.photooftheday;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherAdapter extends RecyclerView.Adapter<WeatherAdapter.ViewHolder> {
    /**
     * The same list object the fragment appends pages to; no copy is made, so getItemCount
     * reflects new items once they are notified.
     */
    public List<Weather> data; // this is the reference to our data
    SharedPreference sharedPreference;
    Context context;
    int layoutResourceId;
    private AdRequest adRequest;
    private static final int AD_TYPE = 1;
    private static final int CONTENT_TYPE = 2;

    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    public WeatherAdapter(Context context, List<Weather> data, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        this.data = data;
        this.context = context;
        this.onItemClickCallback = onItemClickCallback;
        sharedPreference = new SharedPreference();
        // Built once and reused for every ad row.
        adRequest = new AdRequest.Builder().build();

    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0, 5, 10 and so on get AD_TYPE; onCreateViewHolder inflates the same row
        // either way, so the type only keeps holders at those positions in a separate recycle
        // pool.
        return (position % 5 == 0) ? AD_TYPE : CONTENT_TYPE;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtName;
        public ImageView imageAvatar;
        public ImageView imagePicture;
        public ImageView imageView;
        public TextView txtVotes;
        public int photoId;
        public AdView mAdView;
        public View lineView;
        /**
         * Every row uses one layout, so each holder finds both the photo views and the ad views.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            imageAvatar = itemView.findViewById(R.id.imageAvatar);
            imagePicture = itemView.findViewById(R.id.imagePicture);
            imageView = itemView.findViewById(R.id.imageView);
            txtVotes = itemView.findViewById(R.id.txtVotes);
            mAdView = itemView.findViewById(R.id.adView);
            lineView =itemView.findViewById(R.id.firstLine);

        }
    }

    //inflating the layout and initializing the ViewHolder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        Context context = parent.getContext();
        View weatherView = LayoutInflater.from(context).inflate(R.layout.row, parent, false);
        return new ViewHolder(weatherView);
    }

    //Populating data from the data at the specified position to the views in the ViewHolder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Every position holds a photo; an ad row shows the photo and the ad together.
        final Weather weather = data.get(position);

        viewHolder.txtName.setText(weather.txtName);
        viewHolder.txtVotes.setText(weather.txtVotes);
        final ImageView imagePicture = viewHolder.imagePicture;
        ImageView imageView = viewHolder.imageView;

        // A recycled row may still have another photo's zoom
        int pictureSize = weather.zoomOut ? LinearLayout.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        imagePicture.setLayoutParams(new LinearLayout.LayoutParams(pictureSize, pictureSize));
        // The listener captures the item bound now, so a tap toggles that item's stored zoom as
        // well as the view.
        imagePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(weather.zoomOut == true) {
                    imagePicture.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Keeps the picture's aspect ratio while its size wraps the content.
                    imagePicture.setAdjustViewBounds(true);
                    weather.zoomOut = false;
                }else {
                    imagePicture.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    weather.zoomOut = true;
                }
            }
        });

        viewHolder.photoId = weather.photoId;
        // A new listener for each bind carries the current position to the fragment's callback,
        // which calls changeImage(position).
        imageView.setOnClickListener(new OnItemClickListener(position, onItemClickCallback));

        Picasso.with(context).load(String.valueOf(weather.imageAvatar)).into(viewHolder.imageAvatar);
        Picasso.with(context).load(String.valueOf(weather.imagePicture)).into(imagePicture);
        // The icon comes from the stored favorites, not from the item's flag; changeImage updates
        // both together.
        if(checkFavoriteItem(weather.photoId)){
            imageView.setImageResource(R.drawable.full);

        }else{
            imageView.setImageResource(R.drawable.empty);
        }

        // Shows the ad at positions 5, 10, 15 and so on; position 0 has the ad view type but no
        // ad.
        if (position % 5 == 0 && position!=0) {
            viewHolder.lineView.setVisibility(View.VISIBLE);
            viewHolder.mAdView.setVisibility(View.VISIBLE);
            viewHolder.mAdView.loadAd(adRequest);
        }
        else {

            viewHolder.lineView.setVisibility(View.GONE);
            // INVISIBLE hides the ad but keeps its space, while the separator line is removed with
            // GONE.
            viewHolder.mAdView.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Flipping the flag first lets its new value choose the branch: a tap on a non-favorite adds
     * one vote and stores it as a favorite, and a second tap undoes both. The local count changes
     * even when the server post is skipped.
     */
    public void changeImage(int position){
        data.get(position).setImageChanged();
        if(data.get(position).isImageChanged())
        {
            data.get(position).addRemoveNewVote(true);
            sharedPreference.addFavorite(context,data.get(position).photoId);
            addRemoveVote(data.get(position).photoId, true);
        }else{
            data.get(position).addRemoveNewVote(false);
            sharedPreference.removeFavorite(context,data.get(position).photoId);
            addRemoveVote(data.get(position).photoId, false);
        }
        // Rebinds the row so that the new count and icon are shown.
        notifyItemChanged(position);
    }

    /**
     * Posts photo_id and add as true or false; nothing is sent when no connected network is
     * active, and the reply is ignored.
     */
    public void addRemoveVote(int photoId, boolean operation){
        String myUrl="http://www.photos.example/photooftheday/add_vote";
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new DownloadWebpageTaskVote().execute(myUrl, Integer.toString(photoId), Boolean.toString(operation));
        }
    }

    /**
     * Scans the stored favorites linearly; a null list counts as no favorites.
     */
    public boolean checkFavoriteItem(Integer checkPhotoId) {
        boolean check = false;
        List<Integer> favorites = sharedPreference.getFavorites(context);
        if (favorites != null) {
            for (Integer favorite : favorites) {
                if (favorite.equals(checkPhotoId)) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }

    /**
     * Sends the same kind of form POST as the fragment's page task, with photo_id and add as the
     * fields; onPostExecute does nothing with the reply.
     */
    private class DownloadWebpageTaskVote extends AsyncTask<String, Void, String> {

        public DownloadWebpageTaskVote() {

        }

        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[1], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        @Override
        protected void onPostExecute(String result) {

        }

        // Given a URL, establishes an HttpUrlConnection and retrieves
        // the web page content as a InputStream, which it returns as
        // a string.
        private String downloadUrl(String myurl, String photoId, String operation) throws IOException {
            // Stays "" on a non-200 status or an exception; the result is only logged.
            String response = "";
            try {
                URL url = new URL(myurl);
                HashMap<String, String> myMap = new HashMap<String, String>();
                myMap.put("photo_id", photoId);
                myMap.put("add", operation);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(myMap));

                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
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
         * Produces a body such as photo_id=12&add=true, with keys and values URL-encoded in UTF-8.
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
