/*
 * Adds spacing and dividers between RecyclerView items in a linear list of either orientation.
 * getItemOffsets reserves room on each item's leading side and adds extra padding at the header
 * and footer positions. The draw methods paint the theme's listDivider drawable into that leading
 * gap. Both paths ask isDividerVisible, which lets a ViewHolder implementing DividerHolder decide
 * per item, so the offsets and the drawing agree on which items carry a divider. Position 0 never
 * gets one.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    /**
     * Fallback for holders that are not DividerHolder. Nothing in this class assigns it, so it
     * keeps its initial false and such items get no divider.
     */
    private boolean defaultDivider;
    private Drawable divider;
    private int orientation;
    /**
     * Extra gap added on the first content item's leading side or on the last item's trailing
     * side; it starts equal to defaultPadding.
     */
    private int padding;
    private int defaultPadding;
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;

        this.hasHeader = true;
        // Read in pixels from the material_padding dimension. It is used both as the starting
        // padding and as the extra gap added before every divider.
        this.defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = defaultPadding;
    }

    /**
     * It is then up to the owner of the holder to decide if a divider should be draw here.
     * The default behaviour is the Holder's visibility of the divider (isDividerVisible) takes
     * priority of the default divider's visibility.
     */
    private boolean isDividerVisible(View childView, RecyclerView parent) {
        final boolean isVisible;
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(childView);
        if (holder instanceof DividerHolder)
            isVisible = ((DividerHolder) holder).isDividerVisible();
        else
            isVisible = defaultDivider;

        return isVisible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With hasHeader true and 5 items, headerIndex is 1 and footerIndex is 4, so position 1
        // gets leading padding and position 4 gets trailing padding. If one position is both, the
        // else-if gives it only the header padding.
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int footerIndex = itemCount - 1;
        int headerIndex = hasHeader ? 1 : 0;
        int headerPadding = 0;
        int footerPadding = 0;

        if (position == headerIndex) {
            headerPadding = padding;
        } else if (position == footerIndex) {
            footerPadding = padding;
        }

        // A divider item's leading offset is header padding plus defaultPadding plus divider
        // thickness. For example, with padding 16 and a 2px divider, position 1 gets 16+16+2 = 34.
        if (position > 0 && isDividerVisible(view, parent)) {
            headerPadding += defaultPadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);

                // left, top, right, bottom margins
                outRect.set(0, headerPadding + divider.getIntrinsicHeight(), 0, footerPadding);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(headerPadding + divider.getIntrinsicWidth(), 0, footerPadding, 0);
            }
            return;
        }

        // Items without a divider keep only header or footer padding, which is zero for middle
        // positions.
        if (orientation == LinearLayoutManager.VERTICAL) {
            // left, top, right, bottom margins
            outRect.set(0, headerPadding, 0, footerPadding);
        } else {
            outRect.set(0+headerPadding, 0, 0+footerPadding, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int dividerWidth = divider.getIntrinsicWidth();
        // Position 0 never has a divider drawn, as getItemOffsets reserves none for it.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Draw this divider only if the item's holder asks for one
            if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Rounds the translation so the divider follows items that are animating sideways,
                // e.g. 3.6 becomes 4.
                final int translationX = (int) (child.getTranslationX() + 0.5f);
                final int left = child.getLeft() - params.leftMargin + translationX;
                divider.setBounds(left, top, left + dividerWidth, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Mirror of drawHorizontal: the divider spans the padded width and sits at each child's top
     * edge, minus its top margin, plus its rounded vertical translation.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int dividerHeight = divider.getIntrinsicHeight();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Draw this divider only if the item's holder asks for one
            if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int translationY = (int) (child.getTranslationY() + 0.5f);
                final int top = child.getTop() - params.topMargin + translationY;
                divider.setBounds(left, top, right, top + dividerHeight);
                divider.draw(c);
            }
        }
    }

    /**
     * Implemented by ViewHolders that want to decide per item whether a divider is drawn on their
     * leading side.
     */
    public interface DividerHolder {
        boolean isDividerVisible();
    }
}
