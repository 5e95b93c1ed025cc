/*
 * Shows FirstFragment, built with true and "today", as the screen's content; it is added only on a
 * fresh start, because a recreated activity restores its fragment.
 */
package com.belravel.photooftheday;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, FirstFragment.newInstance(true, "today"))
                    .commit();
        }
    }
}
