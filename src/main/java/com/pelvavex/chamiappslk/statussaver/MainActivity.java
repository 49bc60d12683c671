/*
 * Shows a VideoFragment filling the window's content area, adding it only on a fresh start because
 * on recreation the fragment manager restores the fragment it already holds.
 */
package com.pelvavex.chamiappslk.statussaver;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvavex.chamiappslk.statussaver.video.VideoFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new VideoFragment())
                    .commit();
        }
    }
}
