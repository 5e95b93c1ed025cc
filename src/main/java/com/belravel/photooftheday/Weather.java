/*
 * Holds one photo row's data: the avatar and picture URLs, a name line, the vote count as text,
 * the photo id, whether the user has favorited it, and the zoom state. The constructor builds the
 * picture URL from the day and file name, and reads the favorite flag from SharedPreference. The
 * adapter later flips that flag and adjusts the vote count together.
 */
package com.belravel.photooftheday;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class Weather {
    public URL imagePicture;
    public String txtName;
    public String txtVotes;
    public URL imageAvatar;
    public int photoId;
    SharedPreference sharedPreference;
    Context context;
    boolean imageChange;
    public boolean isImageChanged;
    /**
     * true means the picture fills its row with MATCH_PARENT; the adapter's picture click toggles
     * it, and binding restores it on recycled rows.
     */
    boolean zoomOut = true;

    public Weather(){

    }

    public boolean isImageChanged(){

        return imageChange;
    }

    public void setImageChanged(){

        imageChange =!imageChange;
    }

    public Weather(String imageAvatar, String txtName, String imagePicture, String txtVotes, String day, int photoId, Context context) {
        sharedPreference = new SharedPreference();
        this.context = context;

        try {
            this.imageAvatar = new URL(imageAvatar);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Dashes are stripped from day, so a day of 12-34 and a file x give the path segment
            // 1234/x.jpg.
            this.imagePicture = new URL("http://photos.example/photooftheday/"+day.replace("-","")+"/"+imagePicture+".jpg");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        this.txtName = txtName;
        this.txtVotes = txtVotes;
        this.photoId = photoId;
        imageChange = false;
        // The favorite flag starts as whether photoId is already in the stored favorites.
        if (checkFavoriteItem(this.photoId))
           imageChange = true;
            else
            imageChange = false;

    }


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

    public void addRemoveNewVote(boolean operation){
        // txtVotes must be a decimal integer string, or this throws NumberFormatException; "7"
        // becomes "8" when adding and "6" when removing.
        int intVotes = Integer.parseInt(txtVotes);
        if(operation)
            intVotes++;
        else
            intVotes--;
        txtVotes = Integer.toString(intVotes);
    }
}
