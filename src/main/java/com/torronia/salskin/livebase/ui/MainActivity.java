/*
 * Shows a theme's looping preview video and either hands off to the main app or asks the user to
 * install or update it. onCreate reads the theme settings from manifest meta-data and finishes at
 * once if they cannot be read. When the TextureView's surface appears, the video and image assets
 * are copied to the theme's directory through TaskExecutor, and a message to uiHandler then starts
 * playback. Each onResume rechecks the main app: if it is new enough, the preview activity opens
 * and this screen closes; otherwise the install or update button is shown.
 */
package com.torronia.salskin.livebase.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torronia.salskin.live218.R;
import com.torronia.salskin.livebase.file.FileMd5;
import com.torronia.salskin.livebase.file.StreamToFile;
import com.torronia.salskin.livebase.plugin.PluginHelper;
import com.torronia.salskin.livebase.plugin.TaskExecutor;
import com.torronia.salskin.livebase.theme.ThemeInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener, View.OnClickListener {

    /**
     * No case in uiHandler handles this code, so after a failed copy the thumbnail stays and no
     * video plays.
     */
    private final int failureCode = -1;
    private final int msgShowVideo = 0;
    private final int msgMustInstall = 1;
    private final int msgMustUpdate = 2;
    private ThemeInfo theme;
    private TextView descText;
    private ImageView bgImage;
    private ImageView thumbImage;
    private TextureView bgVideo;
    private TextView installButton;
    private TextView updateButton;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * The no-argument constructor runs while the activity is being constructed, so the handler is
     * bound to the main looper. Every case therefore runs on the UI thread, which the view changes
     * and playVideo need.
     */
    private android.os.Handler uiHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgShowVideo:
                    playVideo();
                    break;
                case msgMustInstall:
                    PluginHelper.setViewsVisibility(View.VISIBLE, installButton);
                    PluginHelper.setViewsVisibility(View.GONE, updateButton);
                    descText.setText(R.string.must_install_pg);
                    break;
                case msgMustUpdate:
                    PluginHelper.setViewsVisibility(View.VISIBLE, updateButton);
                    PluginHelper.setViewsVisibility(View.GONE, installButton);
                    descText.setText(R.string.must_update_pg);
                    break;
            }
        }
    };

    /**
     * Recopies the asset only when the target is missing, is not a regular file, or its length
     * differs from is.available(), so a matching copy is not rewritten on each launch.
     */
    private void copyAssetToFile(final String filename, final String targetFilePath) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = getAssets().open(filename);
                    File target = new File(targetFilePath);
                    if (!target.exists() || !target.isFile() || target.length() != is.available()) {
                        StreamToFile.copyStreamToFile(is, targetFilePath, true);
                    }
                } catch (Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private ThemeInfo loadThemeInfo() {
        ThemeInfo theme = null;
        try {
            theme = new ThemeInfo();
            // GET_META_DATA is needed for metaData to be filled. Missing keys give 0 or null,
            // while a null metaData throws and makes this method return null.
            ApplicationInfo info = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            theme.setThemeName(info.metaData.getString("themeName"));
            theme.setThemeId(info.metaData.getInt("themeId"));
            theme.setLayoutId(info.metaData.getInt("layoutId"));
            theme.setVersionCodeMin(info.metaData.getInt("versionCodeMin"));
            theme.setWhScale(info.metaData.getFloat("whScale"));
            theme.setMd5(info.metaData.getString("md5"));
        } catch (Exception e) {
            e.printStackTrace();
            theme = null;
        }
        return theme;
    }

    private void loadThemeResources() {
        if (theme == null) return;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = getAssets().open("bm");
                    String targetFilePath = PluginHelper.getBmPath(theme.getThemeId());
                    File target = new File(targetFilePath);
                    // This hashes the previously copied file, not the asset. On a first run the
                    // file is missing, so the copy always happens.
                    String assetsMd5 = FileMd5.computeMd5(target);
                    boolean md5Matched = TextUtils.equals(theme.getMd5(), assetsMd5);
                    boolean status = true;
                    if (!target.exists() || !target.isFile() || !md5Matched) {
                        status = StreamToFile.copyStreamToFile(is, targetFilePath, true);
                    }
                    // Playback is requested only after the file is in place. A false copy result
                    // sends failureCode, and an exception sends no message.
                    uiHandler.sendEmptyMessage(status ? msgShowVideo : failureCode);
                } catch (Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // The other three assets are copied independently, and nothing waits for them.
        copyAssetToFile("blur", PluginHelper.getBlurPath(theme.getThemeId()));
        copyAssetToFile("thumb", PluginHelper.getThumbPath(theme.getThemeId()));
        copyAssetToFile("item", PluginHelper.getItemPath(theme.getThemeId()));
    }

    private void checkInstallState() {
        if (theme == null) return;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // This runs from each onResume, so returning from the Play Store rechecks the
                // state and launches the theme once the main app is installed and new enough.
                boolean installed = PluginHelper.isPackageInstalled(PGApp.getAppContext(), "com.torronia.screenlocker");
                if (!installed) {
                    uiHandler.sendEmptyMessage(msgMustInstall);
                } else {
                    int installedVersionCode = PluginHelper.getInstalledVersionCode(PGApp.getAppContext());
                    // Example: installed version 120 with versionCodeMin 118 launches the theme,
                    // while 115 shows the update button.
                    if (installedVersionCode >= theme.getVersionCodeMin()) {
                        launchTheme();
                    } else {
                        uiHandler.sendEmptyMessage(msgMustUpdate);
                    }
                }
            }
        });
    }

    private void launchTheme() {
        if (theme == null) return;
        // Finishing right after starting the preview removes this screen from the back stack.
        PluginHelper.openThemePreview(MainActivity.this, theme);
        MainActivity.this.finish();

    }

    /**
     * Must run on the main thread after the surface exists; once the surface is destroyed nothing
     * plays. prepare() blocks until the file is ready. The thumbnail is hidden only once playback
     * starts.
     */
    private void playVideo() {
        // Skips when the surface has not been created yet or was destroyed. loadThemeResources
        // starts only from onSurfaceTextureAvailable, after surface is set.
        if (bgVideo == null || theme == null || surface == null) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                PluginHelper.setViewsVisibility(View.GONE, thumbImage);
            }
        });
        try {
            mediaPlayer.setScreenOnWhilePlaying(false);
            // Looping keeps the preview running, and the screen is not held on while it plays.
            mediaPlayer.setLooping(true);
            mediaPlayer.setDataSource(PluginHelper.getBmPath(theme.getThemeId()));
            mediaPlayer.prepare();
        } catch (IOException e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The install button sends the theme id as a referrer, while the update button opens
            // the plain listing.
            case R.id.main_tv_install:
                if (theme != null) {
                    PluginHelper.openStoreWithReferral(MainActivity.this, theme.getThemeId());
                }
                break;
            case R.id.main_tv_update:
                if (theme != null) {
                    PluginHelper.openStoreListing(MainActivity.this);
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        theme = loadThemeInfo();
        // Without meta-data there is nothing to show, so the activity closes before any view or
        // listener is set up.
        if (theme == null) {
            finish();
            return;
        }
        bgImage = findViewById(R.id.main_iv_bg);
        thumbImage = findViewById(R.id.main_iv_thumb);
        bgVideo = findViewById(R.id.main_vv_bg);
        installButton = findViewById(R.id.main_tv_install);
        updateButton = findViewById(R.id.main_tv_update);
        descText = findViewById(R.id.main_tv_desc);
        installButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        bgVideo.setSurfaceTextureListener(this);
        // Glide loads the blurred background and the thumbnail straight from the APK assets rather
        // than from the copied files.
        Glide.with(MainActivity.this).load(PluginHelper.getBlurAssetUrl()).into(bgImage);
        Glide.with(MainActivity.this).load(PluginHelper.getThumbAssetUrl()).into(thumbImage);
        final View videoContent = findViewById(R.id.layout_video_content);
        videoContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = bgVideo.getHeight();
                // Sets the container width from the video height and the theme ratio. For example,
                // height 1920 with whScale 0.5625 gives width 1080.
                int width = (int) (height * theme.getWhScale());
                ViewGroup.LayoutParams lp = videoContent.getLayoutParams();
                lp.width = width;
                videoContent.setLayoutParams(lp);
                // The listener removes itself after the first layout so the width is set once.
                // Before API 16, only the older method name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    videoContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    videoContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        checkInstallState();
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface is kept for playVideo, and the assets are copied only now, so playback is
        // not attempted before a surface exists.
        surface = new Surface(surfaceTexture);
        loadThemeResources();
    }


    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView that the SurfaceTexture is released here, so this
        // explicit release() is required.
        surfaceTexture.release();
        surface = null;
        if (mediaPlayer != null) {
            // Stops and releases the player so that it no longer renders into the released
            // surface.
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
