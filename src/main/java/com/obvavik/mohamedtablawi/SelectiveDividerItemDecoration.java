/*
 * Reserves space and paints dividers between the items of a RecyclerView laid out in one
 * direction, vertical or horizontal. A view holder that implements DividerFilter decides whether a
 * divider goes before its item; any other holder falls back to showDefaultDivider, which starts
 * false. getItemOffsets adds extra spacing before the first content item and after the last item,
 * plus padding and the divider's thickness before each divided item. onDraw then paints the
 * divider drawable into that gap. Both methods ask shouldDrawDivider, so the space reserved and
 * the divider drawn stay in step.
 */
package com.obvavik.mohamedtablawi;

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

  /**
   * Lets a view holder choose, item by item, whether a divider goes before it; returning true asks
   * for one.
   */
  public interface DividerFilter {
    boolean isDividable();

  }

  /**
   * Extra gap before the first content item and after the last item, in pixels.
   */
  private int spacing;
  private boolean hasHeader;
  /**
   * Extra gap added before each item that gets a divider, in pixels.
   */
  private int padding;
  private int orientation;
  private Drawable divider;
  /**
   * Used only for holders that do not implement DividerFilter.
   */
  private boolean showDefaultDivider;

  /**
   * Reads the theme's listDivider drawable and accepts only LinearLayoutManager's two
   * orientations. hasHeader is set to true, so position 0 counts as a header and the first content
   * item is position 1. spacing and padding both start at the material_padding dimension.
   */
  public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
    final TypedArray a =
        context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
    divider = a.getDrawable(0);
    a.recycle();

    if (orientation != LinearLayoutManager.HORIZONTAL
        && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;

    hasHeader = true;
    padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    spacing = padding;
  }

  private boolean shouldDrawDivider(View child, RecyclerView parent) {
    RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
    if (holder instanceof DividerFilter) {
      return ((DividerFilter) holder).isDividable();
    }

    // default to show divider or not
    return showDefaultDivider;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildLayoutPosition(view);
    int childCount = parent.getAdapter().getItemCount();

    int top = 0;
    int bottom = 0;
    // Worked case: with a header and 5 items, position 1 gets top = spacing and position 4 gets
    // bottom = spacing. With only 2 items, position 1 is both first and last, but the else-if
    // gives it only the top gap.
    if (position == (hasHeader ? 1 : 0)) {
      top = spacing;
    } else if (position == childCount - 1) {
      bottom = spacing;
    }

    // see if this item has a divider
    if (position > 0 && shouldDrawDivider(view, parent)) {
      top += padding;
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        outRect.set(0, divider.getIntrinsicHeight() + top, 0, bottom);
      } else {
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(divider.getIntrinsicWidth() + top, 0, bottom, 0);
      }
    } else {
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, top, 0, bottom);
      } else {
        outRect.set(top, 0, bottom, 0);
      }
    }
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      final int childCount = parent.getChildCount();
      final int left = parent.getPaddingLeft();
      final int right = parent.getWidth() - parent.getPaddingRight();
      final int intrinsicHeight = divider.getIntrinsicHeight();
      // Loops over attached children, not adapter positions, starting at index 1. The first child
      // on screen gets no divider painted above it.
      for (int i = 1; i < childCount; i++) {
        View child = parent.getChildAt(i);
        if (shouldDrawDivider(child, parent)) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          // The divider sits in the gap above the child's top edge outside its margin and
          // follows its translation, rounded by adding 0.5.
          int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
          // The divider fills intrinsicHeight pixels that end at the child's top edge. For a child
          // top of 100, margin 0, translation 0 and a divider 2 px tall, it spans 98 to 100, with
          // the rest of the reserved gap above it.
          int top = bottom - intrinsicHeight;
          divider.setBounds(left, top, right, bottom);
          divider.draw(c);
        }
      }
    } else {
      final int childCount = parent.getChildCount();
      final int top = parent.getPaddingTop();
      final int bottom = parent.getHeight() - parent.getPaddingBottom();
      final int intrinsicWidth = divider.getIntrinsicWidth();
      for (int i = 1; i < childCount; i++) {
        View child = parent.getChildAt(i);
        if (shouldDrawDivider(child, parent)) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          // This is the horizontal mirror of the vertical case: the divider ends at the child's
          // left edge outside its margin and follows translationX.
          int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
          int left = right - intrinsicWidth;
          divider.setBounds(left, top, right, bottom);
          divider.draw(c);
        }
      }
    }
  }

}
