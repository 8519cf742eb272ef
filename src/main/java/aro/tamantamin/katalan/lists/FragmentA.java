/*
 * Shows every entry of the bundled JSON list in a RecyclerView, each with its saved star flag.
 * loadItems reads the asset through readJson and the comma list stored under "array_pref",
 * building one Item per JSON index. toggleStar flips that index in selections, writes the list
 * back and posts to the activity-scoped SharedViewModel. The observer set in onActivityCreated
 * then clears items and reloads, so a star change posted through that view model by this or
 * another fragment redraws the list. openEntry adds a FragmentC for the tapped index.
 */
package aro.tamantamin.katalan.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class FragmentA extends Fragment implements BrixtonAdapter.Number {

    /**
     * Backing list handed to the adapter; loadItems only appends to it, so a reload must clear it
     * first.
     */
    ArrayList<Item> items = new ArrayList<>();
    private BrixtonAdapter adapter;
    private SharedViewModel viewModel;
    String[] prefValues;
    List<String> selections;

    public FragmentA() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_a, container, false);

        loadItems();

        RecyclerView recyclerView = rootView.findViewById(R.id.ciclum);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // This fragment is passed as the adapter's BrixtonAdapter.Number listener, which openEntry
        // and toggleStar below implement.
        adapter = new BrixtonAdapter(getContext(), items, this);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Reads the whole asset into one buffer and parses it as a JSON array; it is static so
     * FragmentC can reuse it, and IO or parse failures go to the caller.
     */
    public static JSONArray readJson(Context context) throws IOException, JSONException {
        InputStream is = context.getAssets().open("karen.json");

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        String json = new String(buffer, "UTF-8");

        return new JSONArray(json);
    }

    private void loadItems() {
        try {
            JSONArray obj = readJson(getActivity());

            // The asset's root is an array whose first object holds the entries under "hng_list".
            JSONArray entries = obj.getJSONObject(0).getJSONArray("hng_list");
            SharedPreferences prefs = getActivity().getSharedPreferences("array_pref", Context.MODE_PRIVATE);
            String savedString = prefs.getString("array_pref","");
            // The preference is a comma list of "0"/"1", one per JSON entry, written by
            // MainActivity before any list loads.
            prefValues = savedString.split(",");

            // Editable copy of the flags that toggleStar changes and writes back, indexed the same
            // way as entries.
            selections = new ArrayList<>(Arrays.asList(prefValues));

            for (int i = 0; i < entries.length(); i++){
                Item item = new Item();
                // Every entry is shown here, so row index and JSON index are equal and openEntry
                // can pass the position on unchanged.
                item.setPosition(i);

                // MainActivity pads a shorter saved list, so prefValues has an entry for each.
                item.setHasStar(Integer.parseInt(prefValues[i]));

                item.setName(entries.getJSONObject(i).getString("hngd4"));
                item.setDescription(entries.getJSONObject(i).getString("hngi1"));
                item.setImageName(entries.getJSONObject(i).getString("hngf2"));
                item.setFileName(entries.getJSONObject(i).getString("hngt3"));
                items.add(item);
            }
        } catch (JSONException | IOException e) {
            // On a read or parse failure the error is only printed, and items keeps whatever was
            // added before it, possibly nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so FragmentB and FragmentC get this same view model and their
        // setChangedItem calls reach this observer.
        viewModel = new ViewModelProvider(getActivity()).get(SharedViewModel.class);
        viewModel.getChangedItem().observe(getViewLifecycleOwner(), new Observer<Item>() {
            @Override
            public void onChanged(Item item) {
                // The posted Item is ignored; the list is rebuilt from preferences, and clearing
                // first stops loadItems from adding a second copy of each entry.
                items.clear();
                loadItems();

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void openEntry(int position) {
        Fragment detail = new FragmentC();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.container_c, detail, "hngi1");
        Bundle args = new Bundle();
        // FragmentC reads the index back under the same "hngd4" key.
        args.putInt("hngd4", position);
        detail.setArguments(args);
        ft.commit();
    }

    @Override
    public void toggleStar(int position) {
        if (selections.get(position).equals("0")){
            selections.set(position, "1");
            SharedPreferences mPrefs = getActivity().getSharedPreferences("array_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            // The stored form drops the brackets and spaces of List.toString: flags 1, 0, 1 print
            // as "[1, 0, 1]" and are saved as "1,0,1", the format loadItems splits.
            mEditor.putString("array_pref", selections.toString().replaceAll("[\\]\\[ ]+", "")).apply();
        }
        else {
            selections.set(position, "0");
            SharedPreferences mPrefs = getActivity().getSharedPreferences("array_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            mEditor.putString("array_pref", selections.toString().replaceAll("[\\]\\[ ]+", "")).apply();
        }
        // The empty Item is only a change signal; every observer, this fragment's own included,
        // reloads from preferences.
        viewModel.setChangedItem(new Item());
    }
}
