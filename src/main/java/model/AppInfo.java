/*
 * Plain mutable holder for one launchable app: the label and icon shown to the user, plus the
 * package and class name that together name the activity to start. Every field can be changed
 * through its setter after construction.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the launcher shows it: label, launch component and icon.
 */
public class AppInfo {

    private String label;
    private String packageName;
    private String className;
    private Drawable icon;
    /**
     * Stays 0 unless setInstallTime is called; neither constructor sets it.
     */
    private long installTime;

    /**
     * Leaves every field null or 0 so the setters can fill it in piece by piece.
     */
    public AppInfo() {
    }

    /**
     * Takes the icon as given, so the caller decides whether it is a loaded icon or a default.
     */
    public AppInfo(String label, String packageName, String className, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.className = className;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }
}
