/*
 * Plain holder for one theme's settings, filled from manifest meta-data by
 * MainActivity.loadThemeInfo. No validation is done.
 */
package com.torronia.salskin.livebase.theme;

public class ThemeInfo {

    private int themeId;
    private int layoutId;
    /**
     * Lowest version code of the main app package that can show this theme. It is compared with
     * the installed version.
     */
    private int versionCodeMin;
    /**
     * Width divided by height of the video area. The container width becomes the view height times
     * this value.
     */
    private float whScale;
    private String themeName;
    /**
     * Lowercase hex MD5 expected for the copied video file, compared case-sensitively.
     */
    private String md5;

    public int getThemeId() {
        return themeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public float getWhScale() {
        return whScale;
    }

    public int getVersionCodeMin() {
        return versionCodeMin;
    }

    public String getMd5() {
        return md5;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public void setWhScale(float whScale) {
        this.whScale = whScale;
    }

    public void setVersionCodeMin(int versionCodeMin) {
        this.versionCodeMin = versionCodeMin;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
