/*
 * Shows a screen built from the videolist_activity layout with its action bar hidden, where the
 * only wired behaviour is a back button that closes the activity. getToken and getHost hand out
 * the stored token and account through tokenHandler and UserDataHandler.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.widget.Button;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

public class MissioninfoActivityAudio extends BaseActivity {
    private Button playButton;
    private TextView progressTextView;
    private String podcastUrl = "https://example.com/podcast.mp3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videolist_activity);
        // getSupportActionBar returns null when the theme has no action bar, so hide is only
        // called behind this check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Must run after setContentView, because findViewById looks up btn_back in the layout
        // inflated there.
        findview();




    }




    private void findview() {
        android.widget.Button btnback = (android.widget.Button) this.findViewById(R.id.btn_back);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });


    }


    public String getToken() {
        return tokenHandler.getToke(this);
    }
    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }



}
