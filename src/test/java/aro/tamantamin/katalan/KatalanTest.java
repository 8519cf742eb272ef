/*
 * Robolectric tests that drive MainActivity through its views: they click rows, stars, tabs and
 * the detail's controls, running the main looper after each click. They then check the star
 * preference string, row and detail texts, the centre colours of pictures and stars, and the
 * started intents. Colour checks poll, because Glide decodes off the main thread. tearDown resets
 * Glide and FileProvider's static root cache between tests. The import tests fake the game's
 * installation through the shadow package manager, and one also lowers the platform version.
 */
package aro.tamantamin.katalan;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics mode gives bitmaps real pixels, which assertCentre reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KatalanTest {
    // The entries of karen.json, in JSON order, and the colours of their pictures and of the stars.
    private static final String[] NAMES = {"Stone Castle", "Forest Animals", "Sky Islands", "Desert Temple"};
    /**
     * Expected centre pixel of each entry's picture, indexed like NAMES.
     */
    private static final int[] PICTURES = {0xFF795548, 0xFF388E3C, 0xFF1E88E5, 0xFFFBC02D};
    /**
     * Expected centre pixels of the star view for flag 1 and for flag 0.
     */
    private static final int STARRED = 0xFFFFB300;
    private static final int NOT_STARRED = 0xFF9E9E9E;

    @After
    public void tearDown() throws Exception {
        Glide.tearDown();
        // FileProvider keeps its roots statically, while getFilesDir() changes with each test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Registers a package under the game's package name; the import tests expect a store-page
     * intent before this and a view of the copied pack after.
     */
    private static void installGame(MainActivity activity) {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.mojang.minecraftpe";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(activity.getPackageManager()).installPackage(game);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("array_pref", Context.MODE_PRIVATE);
    }

    private static String stars() {
        // A null default tells a missing preference apart from an empty one.
        return prefs().getString("array_pref", null);
    }

    private static MainActivity start() {
        // setup drives the activity through create, start, resume and visible; the idle then runs
        // the work still queued, such as the list's first layout.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task queued on the main looper, which Robolectric's paused looper mode does
        // not run on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.ciclum);
    }

    private static View row(MainActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that has no bound row, so
        // callers idle after each change before asking.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View detail(MainActivity activity) {
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("hngi1");
        // Null when no detail fragment is attached, which the back test uses to confirm the detail
        // closed.
        return detail == null ? null : detail.getView();
    }

    /** Glide decodes on its own threads: waits for the image view's centre to take the colour. */
    private static void assertCentre(int colour, View view) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds in total, idling between
        // tries so Glide's main-thread callback can set the drawable. Until the drawable is a
        // BitmapDrawable, centre stays 0 and the loop keeps waiting. Hex strings make a failure
        // readable.
        int centre = 0;
        for (int i = 0; i < 500 && centre != colour; i++) {
            if (((ImageView) view).getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
                // Reads the bitmap's own centre pixel, for example (50, 50) in a 100x100 bitmap,
                // whatever the view's size.
                centre = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            }
            if (centre != colour) {
                Thread.sleep(10);
                idle();
            }
        }
        assertEquals(Integer.toHexString(colour), Integer.toHexString(centre));
    }

    /** Answers the storage permission request that the app started, as the system does. */
    private static void answerPermissions(ShadowActivity shadow, int result) {
        // A permission request shows up as a started activity whose extra lists the names asked
        // for; these must be write storage, then read storage.
        Intent request = shadow.getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, names);
        // Returns the same names with both results set to the given value, so one call denies or
        // grants both.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result, result}));
        idle();
    }

    @Test
    public void firstStartWritesZerosAndPadsShorterSavedList() throws Exception {
        // A first start has no saved list, so the padding builds four zeros from nothing.
        start();
        assertEquals("0,0,0,0", stars());

        // commit writes synchronously, so the next start reads the shorter list; the star at index
        // 1 must survive the padding.
        prefs().edit().putString("array_pref", "0,1").commit();
        MainActivity activity = start();
        assertEquals("0,1,0,0", stars());
        assertCentre(STARRED, row(activity, 1).findViewById(R.id.row_star));
    }

    @Test
    public void fullListShowsEveryEntryInJsonOrder() throws Exception {
        MainActivity activity = start();
        assertEquals(NAMES.length, list(activity).getAdapter().getItemCount());
        for (int i = 0; i < NAMES.length; i++) {
            View row = row(activity, i);
            assertEquals(NAMES[i], text(row, R.id.row_name));
            assertFalse(text(row, R.id.row_description).isEmpty());
            assertCentre(PICTURES[i], row.findViewById(R.id.row_picture));
            assertCentre(NOT_STARRED, row.findViewById(R.id.row_star));
        }
    }

    @Test
    public void starInFullListShowsInStarredListWhichOpensTheEntry() throws Exception {
        MainActivity activity = start();
        // Starring row 2 of the full list writes a 1 at JSON index 2 and redraws that row.
        click(row(activity, 2).findViewById(R.id.row_star));
        assertEquals("0,0,1,0", stars());
        assertCentre(STARRED, row(activity, 2).findViewById(R.id.row_star));

        click(activity.findViewById(R.id.starred_entries));
        // The starred list holds only entry 2, so its row 0 must open entry 2, not entry 0.
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals(NAMES[2], text(row(activity, 0), R.id.row_name));

        click(row(activity, 0));
        assertEquals(NAMES[2], text(detail(activity), R.id.night_nam));

        // Switching back replaces the starred list with a new full list.
        click(activity.findViewById(R.id.all_entries));
        assertEquals(NAMES.length, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void unstarInStarredListDropsTheRow() {
        // Entries 1 and 3 start starred, so row 0 of the starred list is entry 1 and row 1 is
        // entry 3.
        prefs().edit().putString("array_pref", "0,1,0,1").commit();
        MainActivity activity = start();
        click(activity.findViewById(R.id.starred_entries));
        assertEquals(2, list(activity).getAdapter().getItemCount());

        // Unstarring row 0 clears index 1 and drops the row, so entry 3 moves up to row 0;
        // unstarring that one leaves the list empty.
        click(row(activity, 0).findViewById(R.id.row_star));
        assertEquals("0,0,0,1", stars());
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals(NAMES[3], text(row(activity, 0), R.id.row_name));

        click(row(activity, 0).findViewById(R.id.row_star));
        assertEquals("0,0,0,0", stars());
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void detailShowsTheEntryAndItsStarTogglesTheList() throws Exception {
        MainActivity activity = start();
        click(row(activity, 1));
        View detail = detail(activity);
        assertEquals(NAMES[1], text(detail, R.id.night_nam));
        // The detail's description must equal the row's, so both read the same entry.
        assertEquals(text(row(activity, 1), R.id.row_description), text(detail, R.id.favour_des));
        assertCentre(PICTURES[1], detail.findViewById(R.id.cranedopinionsl_image));
        assertCentre(NOT_STARRED, detail.findViewById(R.id.light_layo));

        // The detail's star writes the same preference, and the full list behind the detail also
        // redraws row 1.
        click(detail.findViewById(R.id.light_layo));
        assertEquals("0,1,0,0", stars());
        assertCentre(STARRED, detail.findViewById(R.id.light_layo));
        assertCentre(STARRED, row(activity, 1).findViewById(R.id.row_star));

        click(detail.findViewById(R.id.light_layo));
        assertEquals("0,0,0,0", stars());
        assertCentre(NOT_STARRED, detail.findViewById(R.id.light_layo));
    }

    @Test
    public void backLeavesTheDetailThenTheApp() {
        MainActivity activity = start();
        click(row(activity, 0));
        // The detail's own back control removes only the detail; the list stays shown and the
        // activity keeps running.
        click(detail(activity).findViewById(R.id.round_bac));
        assertNull(detail(activity));
        assertTrue(list(activity).isShown());
        assertFalse(activity.isFinishing());

        click(row(activity, 3));
        // System back with a detail open behaves the same way.
        activity.onBackPressed();
        idle();
        assertNull(detail(activity));
        assertFalse(activity.isFinishing());

        // With no detail left, back falls through to the default handling and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importHintsThenCopiesPackForTheGameOrOpensItsStorePageWithoutPermissionOnSdk35()
            throws Exception {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        click(row(activity, 3));
        View detail = detail(activity);
        View importControl = detail.findViewById(R.id.details_ar_d);

        // The write permission is never granted from Android 11 on, and the copy needs none.
        click(importControl);
        // On this SDK no permission request is started. The status text shows wore_ding at once
        // and wore_al only after up to two seconds of looper time.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(activity.getString(R.string.wore_ding), text(detail, R.id.dressed_txtr));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.wore_al), text(detail, R.id.dressed_txtr));

        // Without the game installed, the tap starts a view intent whose data carries the game's
        // package as its id parameter.
        click(importControl);
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.mojang.minecraftpe", store.getData().getQueryParameter("id"));

        // files/fallen does not exist yet: the copy creates it.
        installGame(activity);
        // Once the game is installed, the tap copies the entry's asset pack into files/fallen and
        // opens it through the fprov content URI with read permission. The copy must match the
        // asset byte for byte.
        click(importControl);
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://aro.tamantamin.katalan.fprov/fallen/temple.mcpack", view.getData().toString());
        assertEquals("application/octet-stream", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream pack = activity.getAssets().open("chaman/temple.mcpack")) {
            File copy = new File(activity.getFilesDir(), "fallen/temple.mcpack");
            assertArrayEquals(pack.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void importBeforeAndroid11AsksPermissionAndGoesOnOnlyWhenGranted() {
        // SDK_INT is static, so reflection sets it to Q, the last version before Android 11, and
        // the finally block restores it for the other tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            MainActivity activity = start();
            ShadowActivity shadow = shadowOf(activity);
            click(row(activity, 0));
            View detail = detail(activity);
            View importControl = detail.findViewById(R.id.details_ar_d);

            // A denial leaves the status text empty and starts nothing; the next tap asks again.
            click(importControl);
            answerPermissions(shadow, PackageManager.PERMISSION_DENIED);
            assertEquals("", text(detail, R.id.dressed_txtr));
            assertNull(shadow.getNextStartedActivity());

            click(importControl);
            // Granting in the shadow application as well as in the answer makes a permission check
            // through the context also return granted.
            shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
            answerPermissions(shadow, PackageManager.PERMISSION_GRANTED);
            assertEquals(activity.getString(R.string.wore_ding), text(detail, R.id.dressed_txtr));

            installGame(activity);
            click(importControl);
            Intent view = shadow.getNextStartedActivity();
            // Entry 0's pack is castle.mcpack, copied into the same fallen directory.
            assertEquals("content://aro.tamantamin.katalan.fprov/fallen/castle.mcpack", view.getData().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
