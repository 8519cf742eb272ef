/*
 * Shows one list fragment at a time in container_list and a detail fragment tagged "hngi1" above
 * it. Before any layout, it extends the comma-separated star string in preferences so it holds at
 * least one flag per entry of the bundled JSON. The lists can then index that string by entry. Tab
 * clicks swap the list fragment, and back removes an open detail before leaving the activity.
 */
package aro.tamantamin.katalan;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import aro.tamantamin.katalan.lists.FragmentA;
import aro.tamantamin.katalan.lists.FragmentB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * The app's start: the full list (FragmentA) or the starred list (FragmentB) below two tabs, and
 * the detail screen (FragmentC, tag "hngi1") added over them in container_c.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and before any list fragment is added, so the first list
        // already finds a flag for every entry.
        writeStars();
        setContentView(R.layout.activity_main);
        findViewById(R.id.all_entries).setOnClickListener(v -> showList(new FragmentA()));
        findViewById(R.id.starred_entries).setOnClickListener(v -> showList(new FragmentB()));
        // On recreation the fragment manager restores the list it had, so a new FragmentA is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            showList(new FragmentA());
        }
    }

    /** The lists read one "0"/"1" per JSON entry: pads the saved list with "0", keeping its stars. */
    private void writeStars() {
        SharedPreferences prefs = getSharedPreferences("array_pref", MODE_PRIVATE);
        String saved = prefs.getString("array_pref", "");
        List<String> stars = new ArrayList<>();
        // Splitting an empty string would give one empty element, so a missing preference starts
        // from an empty list instead.
        if (!saved.isEmpty()) {
            stars.addAll(Arrays.asList(saved.split(",")));
        }
        try {
            // With four JSON entries and a saved "0,1", the loop appends two zeros, giving
            // "0,1,0,0". A longer saved list is kept and never trimmed.
            int count = FragmentA.readJson(this).getJSONObject(0).getJSONArray("hng_list").length();
            while (stars.size() < count) {
                stars.add("0");
            }
        } catch (JSONException | IOException e) {
            // On a read or parse failure, the list is saved back unpadded.
            e.printStackTrace();
        }
        prefs.edit().putString("array_pref", String.join(",", stars)).apply();
    }

    private void showList(Fragment list) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container_list, list).commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open detail by its tag first; only when none is attached does the default
        // handling finish the activity.
        Fragment detail = getSupportFragmentManager().findFragmentByTag("hngi1");
        if (detail != null) {
            getSupportFragmentManager().beginTransaction().remove(detail).commit();
        } else {
            super.onBackPressed();
        }
    }
}
