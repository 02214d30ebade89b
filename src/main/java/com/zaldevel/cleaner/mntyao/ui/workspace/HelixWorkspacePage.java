/*
 * Lays its child views out on a fixed grid of 4 columns and 3 rows. Every child carries its own
 * LayoutParams with a top-left cell and a span. The same cell size and top offset are used for
 * measuring, for laying out and for drawing the preview grid and the drop highlight, so the
 * highlight lines up with the cells the children fill. highlightCells and clearHighlight only
 * store values and trigger a redraw.
 */
package com.zaldevel.cleaner.mntyao.ui.workspace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * One workspace page: a grid of 4 x 3 cells. A cell is width / 4 wide and
 * height / max(3, 6) * 0.78 tall, and the grid is centred vertically, the geometry the home
 * screen maps drags onto.
 */
public class HelixWorkspacePage extends ViewGroup {

    private static final int COUNT_X = 4;
    private static final int COUNT_Y = 3;
    /**
     * The row height is worked out as if the page had at least 6 rows, so the 3 real rows take
     * only part of the height.
     */
    private static final int MIN_ROWS = 6;
    private static final float ROW_SCALE = 0.78f;

    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    /**
     * A value of -1 means no highlight. highlightY and the spans are read only when this is zero
     * or more.
     */
    private int highlightX = -1;
    private int highlightY;
    private int highlightSpanX;
    private int highlightSpanY;
    private boolean previewMode;

    public HelixWorkspacePage(Context context) {
        super(context);
        // Needed because a ViewGroup skips onDraw by default, and the grid and the highlight are
        // drawn there.
        setWillNotDraw(false);
        highlightPaint.setColor(Color.parseColor("#5581D4FA"));
        gridPaint.setColor(Color.parseColor("#33FFFFFF"));
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    public int getCountX() {
        return COUNT_X;
    }

    public int getCountY() {
        return COUNT_Y;
    }

    public void highlightCells(int cellX, int cellY, int spanX, int spanY) {
        highlightX = cellX;
        highlightY = cellY;
        highlightSpanX = spanX;
        highlightSpanY = spanY;
        invalidate();
    }

    public void clearHighlight() {
        highlightX = -1;
        invalidate();
    }

    void setPreviewMode(boolean enabled) {
        previewMode = enabled;
        invalidate();
    }

    private int cellWidth() {
        // Integer division: a width of 1080 gives cells 270 px wide, and any remainder is left
        // empty on the right.
        return getWidth() / COUNT_X;
    }

    private int rowHeight() {
        // For example, a height of 1200 gives 1200 / 6 = 200, times 0.78, which is 156 px per row.
        return (int) (getHeight() / (float) Math.max(COUNT_Y, MIN_ROWS) * ROW_SCALE);
    }

    private int gridTop() {
        // With a height of 1200 and rows of 156, the 3 rows take 468 px, so the grid starts at
        // (1200 - 468) / 2 = 366. The top is never negative.
        return Math.max(0, (getHeight() - rowHeight() * COUNT_Y) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The page takes all the size it is given, whatever the measure mode.
        setMeasuredDimension(width, height);
        int cellWidth = width / COUNT_X;
        // Same formula as rowHeight(), repeated here because getHeight() has no value until the
        // page has been laid out.
        int rowHeight = (int) (height / (float) Math.max(COUNT_Y, MIN_ROWS) * ROW_SCALE);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Each child is forced to exactly its span of cells, for example 2 by 1 cells at 270
            // by 156 px is 540 by 156.
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth * lp.spanX, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight * lp.spanY, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = cellWidth();
        int rowHeight = rowHeight();
        int top = gridTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = lp.cellX * cellWidth;
            int childTop = top + lp.cellY * rowHeight;
            // Children are placed at their cell offsets below the centred grid top, at the size
            // set in onMeasure.
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cellWidth = cellWidth();
        int rowHeight = rowHeight();
        int top = gridTop();
        if (previewMode) {
            for (int x = 0; x < COUNT_X; x++) {
                for (int y = 0; y < COUNT_Y; y++) {
                    canvas.drawRect(x * cellWidth, top + y * rowHeight,
                            (x + 1) * cellWidth, top + (y + 1) * rowHeight, gridPaint);
                }
            }
        }
        // The highlight uses the same cell math as onLayout, so it covers exactly the cells a
        // child with those values would fill.
        if (highlightX >= 0) {
            canvas.drawRect(highlightX * cellWidth, top + highlightY * rowHeight,
                    (highlightX + highlightSpanX) * cellWidth, top + (highlightY + highlightSpanY) * rowHeight,
                    highlightPaint);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0, 1, 1);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Incoming params are not converted; any child added with other params lands at cell 0, 0
        // with a span of 1 by 1.
        return new LayoutParams(0, 0, 1, 1);
    }

    /**
     * Where a child stands: its top-left cell and how many cells it covers.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        final int cellX;
        final int cellY;
        final int spanX;
        final int spanY;

        public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
            // The base width and height are not used by this page's own measuring, which takes its
            // sizes from the span.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            // A span of zero or less becomes 1, so every child covers at least one cell.
            this.spanX = Math.max(1, spanX);
            this.spanY = Math.max(1, spanY);
        }
    }
}
