/*
 * Shows one entry of the bundled JSON list, chosen by the "hngd4" index argument, with its title,
 * description, poster image and star icon. star() flips the entry's flag in the "array_pref" list,
 * swaps the icon and posts an Item to the activity-scoped SharedViewModel so the list fragments
 * reload. Tapping the import area checks storage permission, asking for it when needed, and then
 * calls openFile. The first openFile call only shows a hint; later calls copy the entry's asset
 * file into the app's files folder and hand it to another app through a FileProvider URI, or open
 * a store page when that app's package is absent.
 */
package aro.tamantamin.katalan.lists;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import aro.tamantamin.katalan.R;
import aro.tamantamin.katalan.modelAdapter.Item;
import aro.tamantamin.katalan.modelAdapter.SharedViewModel;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentC extends Fragment {
    private ImageView posterView;
    private ImageView starView;
    private LinearLayout backContainer;
    private String fileName;
    private File fallenDir;
    /**
     * Request code that onRequestPermissionsResult matches to recognise its own storage request.
     */
    private static final int PERMISSION_REQUEST_CODE = 220;
    private String[] prefValues;
    private TextView hintView;
    /**
     * 0 until openFile has shown the hint once, then 1 and never reset, so later presses in this
     * fragment skip the hint.
     */
    private int pressState = 0;
    /**
     * Editable copy of every entry's flag, indexed by JSON index, that star() changes and saves.
     */
    private List<String> selections;
    private int position = 0;

    public FragmentC () {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_c, container, false);

        // getArguments is non-null only when the fragment is created through openEntry(); index 0 is
        // used if the key is absent.
        position = getArguments().getInt("hngd4", 0);

        TextView titleView = view.findViewById(R.id.night_nam);
        TextView descView = view.findViewById(R.id.favour_des);
        posterView = view.findViewById(R.id.cranedopinionsl_image);
        starView = view.findViewById(R.id.light_layo);
        FrameLayout importLayout = view.findViewById(R.id.details_ar_d);
        backContainer = view.findViewById(R.id.round_bac);
        hintView = view.findViewById(R.id.dressed_txtr);

        // The back area hands off to the activity's back handling.
        backContainer.setOnClickListener(v -> getActivity().onBackPressed());

        try {
            // Reuses FragmentA's asset reader; the entries live under "hng_list" in the first
            // object of the root array.
            JSONArray entries = FragmentA.readJson(getActivity()).getJSONObject(0).getJSONArray("hng_list");
            SharedPreferences prefs = getActivity().getSharedPreferences("array_pref", Context.MODE_PRIVATE);
            String savedString = prefs.getString("array_pref","");
            prefValues = savedString.split(",");

            selections = new ArrayList<>(Arrays.asList(prefValues));

            titleView.setText(entries.getJSONObject(position).getString("hngd4"));
            descView.setText(entries.getJSONObject(position).getString("hngi1"));
            // Flag 1 chooses drawable "ic_group_375" and any other value "ic_group_361", the same
            // pair star() switches between.
            if (Integer.parseInt(prefValues[position]) == 1) {
                Glide.with(this)
                        .load(getResources()
                                .getIdentifier("ic_group_375", "drawable", getActivity().getPackageName()))
                        .into(starView);
            }
            else {
                Glide.with(this)
                        .load(getResources()
                                .getIdentifier("ic_group_361", "drawable", getActivity().getPackageName()))
                        .into(starView);
            }
            // Posters are loaded from the asset folder "chaman" by the entry's "hngf2" file name.
            Glide.with(this)
                    .load("file:///android_asset/chaman/" + entries.getJSONObject(position).getString("hngf2"))
                    .into(posterView);
            // The "hngt3" value names the asset under "chaman/" that openFile copies; it stays
            // null if loading failed before this line.
            fileName = entries.getJSONObject(position).getString("hngt3");
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star();
            }
        });

        importLayout.setOnClickListener(v -> {
            if (hasStoragePermission()) {
                openFile();
            } else {
                requestStoragePermission();
            }
        });

        return view;

    }

    // From Android 11 the write permission has no effect and is never granted; the copy goes to the
    // app's own files folder, which needs no permission.
    private boolean hasStoragePermission() {
        // Because && binds tighter than ||, older versions need both permissions granted, and
        // either one missing returns false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || ActivityCompat.checkSelfPermission(getContext(), WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // The answer arrives in onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        requestPermissions(new String[]{
                WRITE_EXTERNAL_STORAGE,
                READ_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CODE
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array leaves nothing to act on, so only a matching, non-empty answer
        // continues.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            // Only the first result, the write permission, decides whether to go on.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Creates the folder that openFile copies into; openFile also creates it when
                // missing, since with permission already granted this step is skipped.
                fallenDir = new File(getActivity().getFilesDir(), "fallen");
                fallenDir.mkdir();
                openFile();
            }
        }
    }

    // First press only shows a hint; later presses copy the asset and open it, or send to the store
    private void openFile() {
        if (pressState == 0) {
            pressState = 1;
            // Shows one hint string at once and replaces it with a second one two seconds later.
            hintView.setText(R.string.wore_ding);
            Runnable runnableCode = new Runnable() {
                @Override
                public void run() {
                    hintView.setText(R.string.wore_al);
                }
            };
            // A no-argument Handler runs the Runnable on the calling thread's looper, here the
            // main thread, after 2000 ms.
            Handler handler = new Handler();
            handler.postDelayed(runnableCode, 2000);
        }
        else if (isMinecraftInstalled()) {
            try {
                // The copy goes to getFilesDir()/fallen, the folder that the FileProvider URI names.
                File folderPath = new File(getActivity().getFilesDir(), "fallen");
                // mkdirs returns false when the folder already exists, which is not checked, so
                // repeat presses go on and overwrite the same file.
                folderPath.mkdirs();
                OutputStream output = new FileOutputStream(new File(folderPath, fileName));
                byte[] buffer = new byte[1024];
                int readLength = 0;
                InputStream input = getActivity().getAssets().open("chaman/" + fileName);

                // read returns -1 at the end of the asset, ending the loop; each pass writes only
                // the bytes just read, so a final chunk of 300 bytes is written as 300, not 1024.
                while ((readLength = input.read(buffer)) > 0) {
                    output.write(buffer, 0, readLength);
                }

                input.close();

                output.flush();
                output.close();

                File filePath = new File(folderPath.getPath(), fileName);

                // The authority must match a provider declared in the manifest, or getUriForFile
                // throws into the catch.
                Uri path = FileProvider.getUriForFile(getActivity(), "aro.tamantamin.katalan.fprov", filePath);

                // ACTION_VIEW with the generic binary type lets the system choose a receiving app,
                // and the grant flag lets that app read the content URI.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(path, "application/octet-stream");
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(viewIntent);
            } catch (Exception e) {
                // Any failure in copying, building the URI or launching is logged and shown as a
                // short toast.
                Log.e("import", e.toString());
                Toast.makeText(getActivity(), R.string.import_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            // When the package is not installed, a browsable VIEW intent opens its store page
            // instead.
            Intent storeIntent = new Intent();
            storeIntent.setAction(Intent.ACTION_VIEW);
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            storeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe"));
            startActivity(storeIntent);
        }
    }

    /**
     * Called from the star icon's listener: toggles this entry's flag, saves the whole list as a
     * comma list such as "1,0,1", and redraws the icon.
     */
    public void star() {
        Item item = new Item();
        SharedPreferences mPrefs = getActivity().getSharedPreferences("array_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        if (selections.get(position).equals("0")){
            selections.set(position, "1");
            mEditor.putString("array_pref", selections.toString().replaceAll("[\\]\\[ ]+", "")).apply();
            item.setHasStar(1);
            Glide.with(this)
                    .load(getResources()
                            .getIdentifier("ic_group_375", "drawable", getActivity().getPackageName()))
                    .into(starView);
        }
        else {
            selections.set(position, "0");
            mEditor.putString("array_pref", selections.toString().replaceAll("[\\]\\[ ]+", "")).apply();
            item.setHasStar(0);
            Glide.with(this)
                    .load(getResources()
                            .getIdentifier("ic_group_361", "drawable", getActivity().getPackageName()))
                    .into(starView);
        }
        // The posted Item carries the new flag through setHasStar, but FragmentA and FragmentB
        // ignore it and reload from preferences.
        new ViewModelProvider(getActivity()).get(SharedViewModel.class).setChangedItem(item);
    }

    /**
     * Scans the installed applications for the target package name and reports whether one was
     * found.
     */
    private boolean isMinecraftInstalled() {
        final PackageManager pm = getActivity().getPackageManager();
        // Scans all installed apps; the manifest's <queries> entry keeps the game visible under
        // the package visibility rules of newer Android versions.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        boolean installed = false;
        // Stops at the first match; installed stays false when no entry matches or the list is
        // empty.
        for (ApplicationInfo packageInfo : apps) {
            if (packageInfo.packageName.equals("com.mojang.minecraftpe")) {
                installed = true;
                break;
            }
            else {
                installed = false;
            }
        }
        return installed;
    }
}
