/*
 * Robolectric tests that launch MainActivity from its launcher intent and check what it does on
 * start, while loading images and playing the looping video on its texture surface, and when the
 * companion package LOCKER is missing, too old or current. The helpers seed the shadow package
 * manager, drive the surface listener by hand and poll with waitUntil, which also drains the main
 * looper so that results posted from background threads get applied. Package and file state must
 * be set before launch(), because the activity reads it while it starts. Glide is torn down before
 * each test.
 */
package com.torronia.salskin.livebase.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.tencent.bugly.crashreport.CrashReport;
import com.torronia.salskin.live218.R;
import com.torronia.salskin.livebase.file.FileMd5;
import com.torronia.salskin.livebase.plugin.PluginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LOCKER = "com.torronia.screenlocker";
    private static final String STORE = "com.android.vending";
    /**
     * Expected digest of the copied bm file for theme 218, which the preview intent must also
     * carry as its "md5" extra.
     */
    private static final String MD5 = "618ed3236b0c5fc2c6b6fdea040319dc";

    /**
     * Tests later cast this to PGApp, so the manifest's application class has to be PGApp.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Glide is a singleton that outlives Robolectric's reset between tests, and the loads that an
     * earlier test left unfinished would never complete: each test starts with a new one.
     */
    @Before
    public void resetImageLoader() throws Exception {
        // tearDown is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    /** Starts MainActivity from the launcher intent that the manifest declares. */
    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Background tasks finish on their own thread; their results then run on the main looper. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds in all, and idles the main looper
        // each round so that posted callbacks run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true within the limit.
        assertTrue(done.getAsBoolean());
    }

    private void installPackage(String name, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        // The shadow records the package so that lookups and version checks in the app see it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void installStoreApp() {
        installPackage(STORE, 1);
        ComponentName main = new ComponentName(STORE, STORE + ".Main");
        // Giving the store package a launcher activity lets the app resolve and open it; without
        // it the install button falls back to a web link.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent clickAndGetStarted(MainActivity activity, int id) throws InterruptedException {
        // The buttons only appear once the install check has finished in the background, so
        // clicking earlier would hit a hidden view.
        waitUntil(() -> visible(activity, id));
        activity.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Makes the surface available; the array gets the player that it creates, if any. */
    private static MediaPlayer[] showSurface(MainActivity activity) {
        // Registers the bm path with a 1000 ms duration and no preparation delay, so the shadow
        // player accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PluginHelper.getBmPath(218)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One-element array so the create listener lambda can hand out the player it sees.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        TextureView video = activity.findViewById(R.id.main_vv_bg);
        // Calls the listener directly with a 90 by 160 surface, since Robolectric never creates a
        // real one.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 90, 160);
        return player;
    }

    /** Makes the surface available and returns the player that it starts, once prepared. */
    private MediaPlayer playOnSurface(MainActivity activity) throws InterruptedException {
        MediaPlayer[] player = showSurface(activity);
        // A hidden thumbnail is taken as the sign that playback has started.
        waitUntil(() -> !visible(activity, R.id.main_iv_thumb));
        return player[0];
    }

    @Test
    public void startKeepsContextStartsCrashReportingAndShowsLayout() {
        MainActivity activity = launch();
        assertSame(app, PGApp.getAppContext());
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.main_vv_bg));
    }

    @Test
    public void startWithoutMetaDataFinishes() {
        // Clearing the application meta-data must make the activity finish as soon as it starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        assertTrue(launch().isFinishing());
    }

    @Test
    public void imagesLoadFromAssets() throws InterruptedException {
        MainActivity activity = launch();
        ImageView bg = activity.findViewById(R.id.main_iv_bg);
        ImageView thumb = activity.findViewById(R.id.main_iv_thumb);
        waitUntil(() -> bg.getDrawable() != null && thumb.getDrawable() != null);
    }

    @Test
    public void videoWidthIsHeightTimesWhScale() {
        MainActivity activity = launch();
        // Idling runs the layout pass, so the views have real sizes.
        shadowOf(Looper.getMainLooper()).idle();
        int height = activity.findViewById(R.id.main_vv_bg).getHeight();
        assertTrue(height > 0);
        // The width follows the 0.5625 ratio: a height of 1600 would give a width of (int) 900.0 =
        // 900.
        assertEquals((int) (height * 0.5625f),
                activity.findViewById(R.id.layout_video_content).getLayoutParams().width);
    }

    @Test
    public void surfaceCopiesAssetsAndPlaysBmUntilItGoes() throws InterruptedException {
        MainActivity activity = launch();
        MediaPlayer player = playOnSurface(activity);
        // Each of the three assets must show up as a file in the plugin directory for theme 218.
        for (String name : new String[]{"blur", "thumb", "item"}) {
            File copy = new File(PluginHelper.getPluginDir(218), name);
            waitUntil(copy::isFile);
        }
        assertEquals(MD5, FileMd5.computeMd5(new File(PluginHelper.getBmPath(218))));
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(DataSource.toDataSource(PluginHelper.getBmPath(218)),
                shadowOf(player).getDataSource());
        TextureView video = activity.findViewById(R.id.main_vv_bg);
        // Destroying the surface must release the player, which leaves it in the END state.
        video.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void bmIsCopiedOnlyWhenItsMd5Differs() throws Exception {
        File bm = new File(PluginHelper.getBmPath(218));
        bm.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(bm)) {
            // Stale content gives a digest that differs from MD5, so the first launch has to
            // overwrite the file.
            out.write("stale".getBytes());
        }
        playOnSurface(launch());
        assertEquals(MD5, FileMd5.computeMd5(bm));

        // A marked modification time shows whether the second launch rewrote the file; with a
        // matching digest it must stay 1000.
        bm.setLastModified(1000L);
        playOnSurface(launch());
        assertEquals(1000L, bm.lastModified());
    }

    @Test
    public void installStateDecidesBetweenPromptsAndPreview() throws InterruptedException {
        MainActivity activity = launch();
        waitUntil(() -> visible(activity, R.id.main_tv_install));
        assertEquals(app.getString(R.string.must_install_pg), text(activity, R.id.main_tv_desc));

        // Version 9 gets the update prompt, while version 10 goes straight to the preview activity
        // below.
        installPackage(LOCKER, 9);
        MainActivity old = launch();
        waitUntil(() -> visible(old, R.id.main_tv_update));
        assertFalse(visible(old, R.id.main_tv_install));
        assertEquals(app.getString(R.string.must_update_pg), text(old, R.id.main_tv_desc));

        installPackage(LOCKER, 10);
        MainActivity current = launch();
        waitUntil(current::isFinishing);
        Intent preview = shadowOf(app).getNextStartedActivity();
        // The preview intent carries the theme id, this package, the layout id, the theme name and
        // the video digest.
        assertEquals(LOCKER + ".ui.activity.LiveThemePreviewActivity", preview.getComponent().getClassName());
        assertEquals(218, preview.getIntExtra("id", 0));
        assertEquals(app.getPackageName(), preview.getStringExtra("pkg_name"));
        assertEquals(1, preview.getIntExtra("layout_id", 0));
        assertEquals("Live 218", preview.getStringExtra("theme_name"));
        assertEquals(MD5, preview.getStringExtra("md5"));

        // The video copy that the surface started may end after the surface is gone.
        MainActivity gone = launch();
        // The surface is destroyed at once, while the video copy it started keeps going and ends
        // later.
        MediaPlayer[] player = showSurface(gone);
        ((TextureView) gone.findViewById(R.id.main_vv_bg)).getSurfaceTextureListener()
                .onSurfaceTextureDestroyed(new SurfaceTexture(0));
        File bm = new File(PluginHelper.getBmPath(218));
        waitUntil(() -> gone.isFinishing() && MD5.equals(FileMd5.computeMd5(bm)));
        // The extra wait gives a late start of playback time to happen; no player may be created
        // after the surface is gone.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player[0]);
    }

    @Test
    public void installButtonOpensStoreAppWithReferral() throws InterruptedException {
        installStoreApp();
        Intent store = clickAndGetStarted(launch(), R.id.main_tv_install);
        assertEquals(STORE, store.getComponent().getPackageName());
        // The referrer query is URL-encoded, %3D for '=' and %26 for '&', and repeats T218 in each
        // utm field.
        assertEquals("market://details?id=" + LOCKER + "&referrer=utm_source%3Dplugin%26utm_medium%3DT218"
                + "%26utm_term%3DT218%26utm_content%3DT218%26utm_campaign%3DT218", store.getDataString());
    }

    @Test
    public void installButtonWithoutStoreAppOpensWebPage() throws InterruptedException {
        Intent web = clickAndGetStarted(launch(), R.id.main_tv_install);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Without a store app, a plain VIEW intent opens the web page with the same referrer.
        assertTrue(web.getDataString().startsWith("http://play.google.com/store/apps/details?id=" + LOCKER + "&referrer="));
    }

    @Test
    public void updateButtonOpensPlainStoreListing() throws InterruptedException {
        installStoreApp();
        installPackage(LOCKER, 9);
        Intent store = clickAndGetStarted(launch(), R.id.main_tv_update);
        // Update links carry no referrer, unlike install links.
        assertEquals("market://details?id=" + LOCKER, store.getDataString());
    }

    @Test
    public void lowMemoryAndTrimMemoryFreeImageLoaderMemory() {
        PGApp pgApp = (PGApp) app;
        BitmapPool pool = Glide.get(app).getBitmapPool();
        // One pooled bitmap must be gone after each memory callback, so get returns null.
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        pgApp.onLowMemory();
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        pgApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void missingInputsGiveNothing() {
        // An empty package name counts as not installed, and a missing file gives a null digest.
        assertFalse(PluginHelper.isPackageInstalled(app, ""));
        assertNull(FileMd5.computeMd5(new File(app.getFilesDir(), "missing")));
    }
}
