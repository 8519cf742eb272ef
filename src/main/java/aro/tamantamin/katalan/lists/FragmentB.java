/*
 * Lists only the starred entries of the bundled JSON list, with the same layout and adapter as
 * FragmentA. loadSelected reads the asset and the "array_pref" flag list, adds an Item for each
 * entry flagged 1, and records its JSON index in positions. Row numbers reaching openEntry and
 * toggleStar are translated through positions before use. toggleStar only ever unstars, writes the
 * flags back and posts to the shared view model, whose observer clears both lists and reloads, so
 * the row drops out.
 */
package aro.tamantamin.katalan.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import aro.tamantamin.katalan.R;
import aro.tamantamin.katalan.modelAdapter.BrixtonAdapter;
import aro.tamantamin.katalan.modelAdapter.Item;
import aro.tamantamin.katalan.modelAdapter.SharedViewModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentB extends Fragment implements BrixtonAdapter.Number {

    /**
     * positions.get(row) gives the JSON index of that row; it must stay in step with items, which
     * is why both are cleared and filled together.
     */
    private ArrayList<Integer> positions = new ArrayList<>();
    ArrayList<Item> items = new ArrayList<>();
    private BrixtonAdapter adapter;
    private SharedViewModel viewModel;
    String[] prefValues;
    List<String> selections;
    public FragmentB() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_a, container, false);

        loadSelected();

        RecyclerView recyclerView = rootView.findViewById(R.id.ciclum);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // This fragment is the adapter's listener, so the indices passed to openEntry and
        // toggleStar are row numbers that need mapping through positions.
        adapter = new BrixtonAdapter(getContext(), items, this);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Activity-scoped, so star changes posted by FragmentA or FragmentC also reach this
        // observer and refresh the starred list.
        viewModel = new ViewModelProvider(getActivity()).get(SharedViewModel.class);
        viewModel.getChangedItem().observe(getViewLifecycleOwner(), new Observer<Item>() {
            @Override
            public void onChanged(Item item) {
                // Both lists are cleared before reloading, since loadSelected appends to them.
                positions.clear();
                items.clear();

                loadSelected();

                adapter.notifyDataSetChanged();
            }
        });
    }

    private void loadSelected() {
        try {
            // Same whole-asset read as FragmentA.readJson, with the same reliance on available()
            // returning the full length.
            InputStream is = getActivity().getAssets().open("karen.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String json = new String(buffer, "UTF-8");


            JSONArray obj = new JSONArray(json);

            // The entries sit under "hng_list" in the first object of the root array, the same
            // layout FragmentA reads.
            JSONArray entries = obj.getJSONObject(0).getJSONArray("hng_list");
            SharedPreferences prefs = getActivity().getSharedPreferences("array_pref", Context.MODE_PRIVATE);
            String savedString = prefs.getString("array_pref","");
            // MainActivity writes one "0"/"1" per entry before any list loads.
            prefValues = savedString.split(",");

            // Copy of all flags, indexed by JSON index rather than by row, which toggleStar edits
            // and saves.
            selections = new ArrayList<>(Arrays.asList(prefValues));

            // Only starred entries are listed; positions maps list rows back to JSON indices
            for (int i = 0; i < entries.length(); i++){
                // Example: with flags "0,1,0,1", rows 0 and 1 hold entries 1 and 3, and positions
                // becomes [1, 3].
                if (Integer.parseInt(prefValues[i]) == 1) {
                    Item item = new Item();
                    // The Item keeps its JSON index, not its row number in this list.
                    item.setPosition(i);

                    item.setHasStar(Integer.parseInt(prefValues[i]));

                    item.setName(entries.getJSONObject(i).getString("hngd4"));
                    item.setDescription(entries.getJSONObject(i).getString("hngi1"));
                    item.setImageName(entries.getJSONObject(i).getString("hngf2"));
                    item.setFileName(entries.getJSONObject(i).getString("hngt3"));
                    items.add(item);
                    positions.add(i);
                }
            }




        } catch (JSONException | IOException e) {
            // On failure only the stack trace is printed, leaving items and positions as far as
            // they were filled.
            e.printStackTrace();
        }
    }

    @Override
    public void openEntry(int position) {
        Fragment detail = new FragmentC();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.container_c, detail, "hngi1");
        Bundle args = new Bundle();
        // The row is translated to the JSON index FragmentC expects: with positions [1, 3],
        // tapping row 1 opens entry 3.
        args.putInt("hngd4", positions.get(position));
        detail.setArguments(args);
        ft.commit();
    }

    @Override
    public void toggleStar(int position) {
        // Every row here is starred, so the flag at the row's JSON index is set to 0 without
        // checking; the entry disappears when the observer reloads.
        selections.set(positions.get(position), "0");
        SharedPreferences mPrefs = getActivity().getSharedPreferences("array_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        // Saved as a plain comma list such as "0,1,0,0", the form loadSelected splits.
        mEditor.putString("array_pref", selections.toString().replaceAll("[\\]\\[ ]+", "")).apply();
        // The empty Item only signals a change; this and the other observers rebuild from
        // preferences.
        viewModel.setChangedItem(new Item());
        Log.e("zeros", selections.toString());
    }
}
