/*
 * Holds one workspace entry as a mutable record, filled through setters that each return the same
 * object so calls can be chained. A new item is an APP spanning 1 by 1 at cell 0,0 of screen 0
 * until set otherwise. Fields are package-private, so code in this package, such as ItemStore,
 * reads them directly rather than through getters.
 */
package workspace;

import android.content.ComponentName;
import android.content.Intent;

/**
 * One item on the home workspace: an app or a widget, with its page (screenId) and cells.
 */
public class WorkspaceItem {

    public enum ItemType {
        APP,
        WIDGET
    }

    long id;
    ItemType type = ItemType.APP;
    int screenId;
    int cellX;
    int cellY;
    int spanX = 1;
    int spanY = 1;
    /**
     * Only meaningful for WIDGET items, and 0 when never set.
     */
    int appWidgetId;
    String providerPackage;
    /**
     * Has no getter, so code outside this package can set it but never read it back.
     */
    String providerClass;
    /**
     * Kept as a CharSequence, but ItemStore saves only its string form, so any styling is lost
     * across a save and load.
     */
    CharSequence title;
    ComponentName component;
    /**
     * Has a setter but no getter, and ItemStore does not save it, so it does not survive a
     * restart.
     */
    Intent intent;

    public WorkspaceItem setId(long id) {
        this.id = id;
        return this;
    }

    public WorkspaceItem setType(ItemType type) {
        this.type = type;
        return this;
    }

    public WorkspaceItem setScreenId(int screenId) {
        this.screenId = screenId;
        return this;
    }

    public WorkspaceItem setCellX(int cellX) {
        this.cellX = cellX;
        return this;
    }

    public WorkspaceItem setCellY(int cellY) {
        this.cellY = cellY;
        return this;
    }

    public WorkspaceItem setSpanX(int spanX) {
        this.spanX = spanX;
        return this;
    }

    public WorkspaceItem setSpanY(int spanY) {
        this.spanY = spanY;
        return this;
    }

    public WorkspaceItem setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
        return this;
    }

    public WorkspaceItem setProviderPackage(String providerPackage) {
        this.providerPackage = providerPackage;
        return this;
    }

    public WorkspaceItem setProviderClass(String providerClass) {
        this.providerClass = providerClass;
        return this;
    }

    public WorkspaceItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public WorkspaceItem setComponent(ComponentName component) {
        this.component = component;
        return this;
    }

    public WorkspaceItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public long getId() {
        return id;
    }

    public ItemType getType() {
        return type;
    }

    public int getScreenId() {
        return screenId;
    }

    public int getCellX() {
        return cellX;
    }

    public int getCellY() {
        return cellY;
    }

    public int getSpanX() {
        return spanX;
    }

    public int getSpanY() {
        return spanY;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public String getProviderPackage() {
        return providerPackage;
    }

    public CharSequence getTitle() {
        return title;
    }

    public ComponentName getComponent() {
        return component;
    }
}
