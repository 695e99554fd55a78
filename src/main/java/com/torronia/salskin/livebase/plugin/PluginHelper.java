/*
 * Static helpers for the theme screen. They build per-theme file paths under external storage and
 * asset URLs, check whether the main app package is installed and at what version, and send the
 * user to that app's theme preview or to its Play Store listing. No fields are kept; each method
 * works only from its arguments and system services.
 */
package com.torronia.salskin.livebase.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.torronia.salskin.livebase.theme.ThemeInfo;
import com.torronia.salskin.livebase.ui.PGApp;

import java.util.List;

public class PluginHelper {

    private static String getPluginFilePath(int pluginId, String fileName) {
        // getPluginDir already ends with "/", so id 218 with "thumb" becomes
        // ".../glocker/plugin/218/thumb" under the external storage root.
        return getPluginDir(pluginId) + fileName;
    }

    private static String getAssetUrl(String name) {
        // These URLs point into the APK's assets folder, so Glide can load them directly without a
        // copied file.
        return "file:///android_asset/" + name;
    }

    public static String getItemPath(int pluginId) {
        return getPluginFilePath(pluginId, "item");
    }

    public static String getThumbPath(int pluginId) {
        return getPluginFilePath(pluginId, "thumb");
    }

    public static String getThumbAssetUrl() {
        return getAssetUrl("thumb");
    }

    public static String getBlurPath(int pluginId) {
        return getPluginFilePath(pluginId, "blur");
    }

    public static String getBlurAssetUrl() {
        return getAssetUrl("blur");
    }

    /**
     * 获取指定插件文件保存目录
     */
    public static String getPluginDir(int pluginId) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/glocker/plugin/" + pluginId + "/";
    }

    public static String getBmPath(int id) {
        return getPluginFilePath(id, "bm");
    }

    public static void setViewsVisibility(int visibility, View... views) {
        for (View view : views) {
            // Null entries are skipped, so callers can pass views that were not found.
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void openStoreListing(Context context) {
        // An empty suffix opens the listing with no referrer parameters.
        openStore(context, "");
    }

    public static void openStoreWithReferral(Context context, int themeId) {
        // Each referrer field carries "T" plus the theme id, so theme 218 sends T218 in all four
        // fields. The string is already URL-encoded because it is appended to the query unchanged.
        String refer = "&referrer=utm_source%3Dplugin%26utm_medium%3DT" + themeId
                + "%26utm_term%3DT" + themeId
                + "%26utm_content%3DT" + themeId
                + "%26utm_campaign%3DT" + themeId;
        openStore(context, refer);
    }

    private static void openStore(Context context, String referAppend) {
        try {
            PackageManager pm = context.getPackageManager();
            // This returns null when the Play Store app is absent. setComponent then throws, and
            // control moves to the web fallback.
            Intent intent = pm.getLaunchIntentForPackage("com.android.vending");
            intent.setComponent(new ComponentName("com.android.vending",
                    "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
            intent.setData(Uri.parse("market://details?id=com.torronia.screenlocker" + referAppend));
            // NEW_TASK lets the launch work from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                // The fallback opens the same listing over HTTP with ACTION_VIEW. If nothing
                // handles it, the error is dropped and nothing opens.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.torronia.screenlocker" + referAppend));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e1) {
            }
        }
    }

    // 检查指定包名应用是否已经安装
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        boolean installed = false;
        // An empty or null name skips the lookup. A missing package makes getApplicationInfo
        // throw, which also yields false.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                installed = ctx.getPackageManager()
                        .getApplicationInfo(packageName, 0) != null;
            } catch (Exception e) {
                installed = false;
            }
        }
        return installed;
    }

    // 获取锁屏器主程序版本号
    public static int getInstalledVersionCode(Context context) {
        int installedVersionCode = -1;
        PackageManager pm = context.getPackageManager();
        // Scans the installed packages and stops at the first match. It returns -1 when the main
        // package is absent.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo pinfo = packageInfos.get(i);
            if (TextUtils.equals(pinfo.packageName, "com.torronia.screenlocker")) {
                installedVersionCode = pinfo.versionCode;
                break;
            }
        }
        return installedVersionCode;
    }

    public static void openThemePreview(Context context, ThemeInfo theme) {
        try {
            Intent intent = new Intent();
            // Uses an explicit component in the main app package. The extras carry the theme id,
            // this package's name, the layout id, the name and the expected MD5. Any failure to
            // start the activity is swallowed, so the caller gets no signal.
            intent.setClassName("com.torronia.screenlocker",
                    "com.torronia.screenlocker.ui.activity.LiveThemePreviewActivity");
            intent.putExtra("id", theme.getThemeId());
            intent.putExtra("pkg_name", PGApp.getAppContext().getPackageName());
            intent.putExtra("layout_id", theme.getLayoutId());
            intent.putExtra("theme_name", theme.getThemeName());
            intent.putExtra("md5", theme.getMd5());
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
