/*
 * A ViewPager whose pages are HelixWorkspacePage grids held in its own list, which the inner
 * PagerAdapter reads from. The list starts with one page. addItemView and ensurePageCount grow it,
 * and trimPages shrinks it, with each change announced to the adapter. Touch paging can be turned
 * off, for example while something is dragged, and preview mode is copied to every page, including
 * pages created later. The four drag calls of DropTarget are passed straight to the DropListener.
 */
package com.zaldevel.cleaner.mntyao.ui.workspace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import drag.DragObject;
import drag.DropTarget;
import workspace.WorkspaceItem;

/**
 * The home workspace: a pager of grid pages. Items are put on page screenId at their cells. As a
 * drop target it hands drags on to its DropListener.
 */
public class HelixAppWorkspace extends ViewPager implements DropTarget {

    public interface DropListener {
        void onDragEnter(@NonNull DragObject dragObject);

        void onDragOver(@NonNull DragObject dragObject);

        void onDragExit(@NonNull DragObject dragObject);

        void onDrop(@NonNull DragObject dragObject);
    }

    /**
     * These pages belong to this list and not to the adapter, so one page view can be added to the
     * pager, removed and added again many times.
     */
    private final List<HelixWorkspacePage> pages = new ArrayList<>();
    private final PagerAdapter pageAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            HelixWorkspacePage page = pages.get(position);
            // A page that is still attached somewhere is detached first, since a view can have
            // only one parent.
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A page that is no longer in the list reports POSITION_NONE, so the pager removes its
            // view after trimPages.
            int index = pages.indexOf(object);
            return index >= 0 ? index : POSITION_NONE;
        }
    };
    private DropListener dropListener;
    private boolean scrollEnabled = true;
    private boolean previewMode;

    public HelixAppWorkspace(Context context) {
        this(context, null);
    }

    public HelixAppWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The workspace always starts with one empty page.
        pages.add(new HelixWorkspacePage(context));
        setAdapter(pageAdapter);
    }

    /**
     * The returned list is read-only, so pages can only be added or removed through
     * ensurePageCount and trimPages.
     */
    public List<HelixWorkspacePage> getPages() {
        return Collections.unmodifiableList(pages);
    }

    public HelixWorkspacePage getPage(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public void ensurePageCount(int count) {
        if (pages.size() >= count) {
            return;
        }
        while (pages.size() < count) {
            HelixWorkspacePage page = new HelixWorkspacePage(getContext());
            // New pages copy the current preview mode, so they match the pages that already exist.
            page.setPreviewMode(previewMode);
            pages.add(page);
        }
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the first pages and drops the rest; one page always stays.
     */
    public void trimPages(int keep) {
        // A keep of zero or less is raised to one. For example, with four pages, trimPages(2)
        // removes the last two.
        keep = Math.max(1, keep);
        if (pages.size() <= keep) {
            return;
        }
        while (pages.size() > keep) {
            pages.remove(pages.size() - 1);
        }
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Only the item views are removed; the number of pages stays the same.
     */
    public void clearItems() {
        for (HelixWorkspacePage page : pages) {
            page.removeAllViews();
        }
    }

    /**
     * Puts the view on its item's page and cells, creating the page when needed and taking the
     * view off any old parent.
     */
    public void addItemView(View view, WorkspaceItem item) {
        // The screen id counts from zero, so an item on screen 2 needs three pages.
        ensurePageCount(item.getScreenId() + 1);
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        // The span and cell values go into the page's LayoutParams, which raise a span below one
        // to one.
        pages.get(item.getScreenId()).addView(view, new HelixWorkspacePage.LayoutParams(
                item.getCellX(), item.getCellY(), item.getSpanX(), item.getSpanY()));
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /**
     * Pages show their cell grid while preview mode is on.
     */
    public void setPreviewModeEnabled(boolean enabled) {
        previewMode = enabled;
        for (HelixWorkspacePage page : pages) {
            page.setPreviewMode(enabled);
        }
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When scrolling is off the pager neither intercepts nor handles touches, so pages cannot
        // be turned by dragging, and the touches stay with the children.
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean isDropEnabled() {
        // Drops are accepted only once a DropListener is set.
        return dropListener != null;
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
        dropListener.onDragEnter(dragObject);
    }

    @Override
    public void onDragOver(DragObject dragObject) {
        dropListener.onDragOver(dragObject);
    }

    @Override
    public void onDragExit(DragObject dragObject) {
        dropListener.onDragExit(dragObject);
    }

    @Override
    public void onDrop(DragObject dragObject) {
        dropListener.onDrop(dragObject);
    }
}
