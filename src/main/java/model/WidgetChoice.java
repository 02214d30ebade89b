/*
 * Immutable record of one widget provider for the picker: display label, owning package and icon,
 * kept next to the provider info the platform needs.
 */
package model;

import android.appwidget.AppWidgetProviderInfo;
import android.graphics.drawable.Drawable;

/**
 * A widget provider offered in the widget picker list.
 */
public class WidgetChoice {

    private final String label;
    private final String packageName;
    private final Drawable icon;
    private final AppWidgetProviderInfo providerInfo;

    /**
     * All four values are fixed here and there are no setters, so a changed provider needs a new
     * instance.
     */
    public WidgetChoice(String label, String packageName, Drawable icon, AppWidgetProviderInfo providerInfo) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.providerInfo = providerInfo;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public AppWidgetProviderInfo getProviderInfo() {
        return providerInfo;
    }
}
