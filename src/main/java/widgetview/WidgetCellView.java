/*
 * Builds one widget drawer row in code and fills it from a provider's info. bind must run before
 * the row is clicked or pictured, because the click listener and getPreviewBitmap read what bind
 * stored. The row also keeps its own copy of the latest touch-down and can render its preview into
 * a bitmap, for callers that need the touch point or a picture of the entry.
 */
package widgetview;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldevel.cleaner.mntyao.R;

/**
 * A widget drawer entry: the provider's preview (or icon), label, description, size in cells and a
 * mark when the widget has a configure screen.
 */
public class WidgetCellView extends LinearLayout {

    public interface OnWidgetClickListener {
        void onWidgetClick(WidgetCellView cell, AppWidgetProviderInfo info);
    }

    public interface OnWidgetLongClickListener {
        boolean onWidgetLongClick(WidgetCellView cell);
    }

    private final ImageView previewView;
    private final TextView labelView;
    private final TextView descriptionView;
    private final TextView sizeView;
    private final TextView configurableView;
    private AppWidgetProviderInfo providerInfo;
    private Drawable preview;
    /**
     * Owned copy of the last ACTION_DOWN, recycled and replaced on each new down.
     */
    private MotionEvent lastTouchDown;

    public WidgetCellView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp of padding on every side; at density 2.0 that is 24 px.
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);
        previewView = new ImageView(context);
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(previewView, new LayoutParams(dp(64), dp(64)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        labelView = addText(texts, 16);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        descriptionView = addText(texts, 13);
        sizeView = addText(texts, 13);
        configurableView = addText(texts, 12);
        configurableView.setText(R.string.widget_configurable);
        // Width 0 with weight 1 gives the text column all the space left after the 64 dp preview.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private TextView addText(LinearLayout parent, int sizeSp) {
        TextView text = new TextView(getContext());
        text.setTextSize(sizeSp);
        text.setTextColor(0xFFFFFFFF);
        parent.addView(text);
        return text;
    }

    /**
     * Rounds to whole pixels: 12 dp at density 2.75 gives 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void bind(AppWidgetProviderInfo info, CharSequence description, int spanX, int spanY, boolean configurable) {
        providerInfo = info;
        Context context = getContext();
        preview = null;
        try {
            // Density 0 asks for the default density. Falls back to the icon when the provider has
            // no preview image, and to the default activity icon if loading throws.
            preview = info.loadPreviewImage(context, 0);
            if (preview == null) {
                preview = info.loadIcon(context, 0);
            }
        } catch (Exception e) {
            preview = context.getPackageManager().getDefaultActivityIcon();
        }
        previewView.setImageDrawable(preview);
        labelView.setText(info.loadLabel(context.getPackageManager()));
        descriptionView.setText(description);
        sizeView.setText(context.getString(R.string.l1, spanX, spanY));
        configurableView.setVisibility(configurable ? VISIBLE : GONE);
    }

    public void setOnWidgetClickListener(OnWidgetClickListener listener) {
        // providerInfo is read when the click happens, so a rebound cell reports its current
        // provider; passing null removes the handler.
        setOnClickListener(listener == null ? null : (View v) -> listener.onWidgetClick(this, providerInfo));
    }

    public void setOnWidgetLongClickListener(OnWidgetLongClickListener listener) {
        setOnLongClickListener(listener == null ? null : (View v) -> listener.onWidgetLongClick(this));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded before super dispatches, so the copy is current by the time click or long-click
        // handlers run. MotionEvent.obtain makes a copy this view owns, because the framework
        // reuses the passed event after dispatch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (lastTouchDown != null) {
                lastTouchDown.recycle();
            }
            lastTouchDown = MotionEvent.obtain(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * A copy of the last touch down on this entry, or null before the first touch.
     */
    public MotionEvent getLastTouchDownEvent() {
        return lastTouchDown;
    }

    /**
     * The preview drawn into a bitmap at its own size (96 dp when it has none); null without a
     * preview.
     */
    public Bitmap getPreviewBitmap() {
        if (preview == null) {
            return null;
        }
        // A drawable without an intrinsic size reports -1, as a colour drawable does, and is then
        // drawn 96 dp square.
        int width = preview.getIntrinsicWidth() > 0 ? preview.getIntrinsicWidth() : dp(96);
        int height = preview.getIntrinsicHeight() > 0 ? preview.getIntrinsicHeight() : dp(96);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds match the bitmap so the drawable fills it exactly; each call makes a new bitmap.
        preview.setBounds(0, 0, width, height);
        preview.draw(canvas);
        return bitmap;
    }
}
