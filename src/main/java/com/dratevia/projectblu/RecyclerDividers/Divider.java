/*
 * Reserves a strip below each row in getItemOffsets and paints into it in onDraw; both sizes come
 * from the drawable's intrinsic height, so they must change together.
 */
package com.dratevia.projectblu.RecyclerDividers;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the drawable under each row of a vertical list except the last, as tall as the drawable's
 * intrinsic height. Every caller passes orientation 1 (LinearLayoutManager.VERTICAL).
 */
public class Divider extends RecyclerView.ItemDecoration {

    Drawable divider;

    public Divider(int orientation, Drawable divider){
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, the last one included, gets the strip; only the painting skips the last.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // With three laid-out children, i stops at 1, so two dividers are drawn; with zero or one
        // child, none are.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
