/*
 * Draws a divider drawable after each RecyclerView child and reserves room for it, skipping
 * adapter positions marked as ignored. Each constructor picks the drawable (the platform bright
 * horizontal divider, or the app's inset divider when inset is true), checks the orientation and
 * seeds the ignore map. getItemOffsets reserves the divider's intrinsic size plus mMargin below
 * each item (vertical lists) or to its right (horizontal lists), and onDraw paints the divider
 * into that gap. Both paths ask decotateItem, so an item that gets no space also gets no divider.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.vellevo.recarga.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL_LIST = 0;

    public static final int VERTICAL_LIST = 1;

    private static final int[] ATTRS = new int[]{
        android.R.attr.listDivider
    };

    private Drawable mDivider;

    private int mOrientation;

    /**
     * Extra pixels added to the reserved gap but not to the painted divider, so a margin leaves
     * blank space after the line; stays 0 until setMargin is called.
     */
    private int mMargin = 0;

    /**
     * Maps adapter position to whether that item is skipped. It stays null, meaning nothing is
     * skipped, until a setIgnored call creates it.
     */
    private SparseArray<Boolean> mIgnored;

    private final Context mContext;

    public DividerItemDecoration(Context context, int orientation) {
        this(context, orientation, null);
    }

    public DividerItemDecoration(Context context, int orientation, boolean inset) {
        this(context, orientation, null, inset);
    }

    public DividerItemDecoration(Context context, int orientation, int[] ignored) {
        this(context, orientation, ignored, false);
    }

    public DividerItemDecoration(Context context, int orientation, int[] ignored, boolean inset) {
        mContext = context;

        // The default divider is always loaded first and is then replaced when inset is requested.
        mDivider = context.getResources().getDrawable(android.R.drawable.divider_horizontal_bright);
        if (inset)
            mDivider = context.getResources().getDrawable(R.drawable.list_item_inset_divider);

        setOrientation(orientation);
        setIgnored(ignored);
    }

    /**
     * Adds each listed position as skipped on top of any existing entries rather than replacing
     * them; a null array leaves the map untouched, and duplicate positions just overwrite the same
     * entry.
     */
    public void setIgnored(int[] ignored) {
        if (ignored != null) {
            synchronized (this) {
                if (mIgnored == null) {
                    mIgnored = new SparseArray<>();
                }
                for (int position : ignored)
                    mIgnored.put(position, true);
            }
        }
    }

    /**
     * Passing false re-enables a position that an earlier call marked as skipped.
     */
    public synchronized void setIgnored(int position, boolean value) {
        if (mIgnored == null) {
            mIgnored = new SparseArray<Boolean>();
        }

        mIgnored.put(position, value);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: density 1.5 and dp 3 give 4.5 + 0.5 =
     * 5.0, so 5 px. It only affects offsets computed after the call.
     */
    public void setMargin(int dp) {
        mMargin = (int) (mContext.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent, state);
        } else {
            drawHorizontal(c, parent, state);
        }
    }

    /**
     * The divider spans the parent's width inside its padding. Its top is the child's bottom plus
     * its bottom margin, so it lands in the gap getItemOffsets reserved, and its height is the
     * drawable's intrinsic height.
     */
    public void drawVertical(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            // A child with no adapter position reports RecyclerView.NO_POSITION (-1), which is
            // drawn unless -1 itself was marked as ignored.
            if (!decotateItem(parent.getChildAdapterPosition(child)))
                continue;

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Mirror of drawVertical: the divider spans the padded height and starts at the child's right
     * edge plus its right margin.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (!decotateItem(parent.getChildAdapterPosition(child)))
                continue;

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Returns false only when the position is mapped to true. After setIgnored(new int[]{0}),
     * position 0 gives false and position 1 (no entry) gives true; setIgnored(0, false) then makes
     * position 0 true again. Subclasses overriding this change offsets and drawing together.
     */
    protected boolean decotateItem(int position) {
        boolean result = true;
        if (mIgnored != null) {
            Boolean skip = mIgnored.get(position);
            result = skip == null ? true : !skip;
        }
        return result;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Ignored items return without touching outRect, so they get no extra space.
        if (!decotateItem(parent.getChildAdapterPosition(view)))
            return;

        // Only the bottom or right side is set, so every non-ignored item, including the last,
        // gets a trailing gap. A divider 1 px high with a 16 px margin gives a 17 px bottom
        // offset.
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight() + mMargin);
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth() + mMargin, 0);
        }
    }
}
