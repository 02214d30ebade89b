package model;

/**
 * One row of the junk list: a category name, its size (a folder count for "Empty Folders") and
 * its icon. Selected when the user picked the category or some of its files.
 */
public class JunkCategory {

    private final String name;
    private final long size;
    private final int iconRes;
    private boolean selected;

    public JunkCategory(String name, long size, int iconRes) {
        this.name = name;
        this.size = size;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
