/*
 * Builds a one-screen menu as a plain ListView of the six titles and turns a tap's position into
 * an action. The first positions start the player screens in PLAYERS, and the two after them run
 * the store links. TITLES must keep each player's title at the same index as its class in PLAYERS,
 * with the two store titles after them in the order onItemClick expects.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: its four players and its two store links, by title. It is the players'
 * parent screen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final Class<?>[] PLAYERS = {Audioplayer_1585733593_b4a507b12b.class, Audioplayer_1585733595_40f1d25c67.class,
            Audioplayer_1585733596_13c5c88698.class, Audioplayer_1585733597_6d911b8c2f.class};
    /**
     * Order matters here: indexes 0 to 3 match PLAYERS, 4 is handled by
     * Googleplay_1585733598_2ffc185f81 and 5 by Googleplay_1585733598_af5d944d9f.
     */
    private static final int[] TITLES = {R.string.Audioplayer_1585733593_b4a507b12b_activity_title,
            R.string.Audioplayer_1585733595_40f1d25c67_activity_title, R.string.Audioplayer_1585733596_13c5c88698_activity_title,
            R.string.Audioplayer_1585733597_6d911b8c2f_activity_title, R.string.Googleplay_1585733598_2ffc185f81_title,
            R.string.Googleplay_1585733598_af5d944d9f_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are resolved once, on creation, from the current string resources.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: position 2 starts the third player, position 4 (equal to PLAYERS.length) runs
        // the first store link, and any later position, such as 5, runs the second.
        if (position < PLAYERS.length) {
            startActivity(new Intent(this, PLAYERS[position]));
        } else if (position == PLAYERS.length) {
            new Googleplay_1585733598_2ffc185f81().runIntent(this);
        } else {
            new Googleplay_1585733598_af5d944d9f().runIntent(this);
        }
    }
}
