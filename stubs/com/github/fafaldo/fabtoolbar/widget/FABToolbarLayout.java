package com.github.fafaldo.fabtoolbar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A small stand-in for the fab-toolbar library's FABToolbarLayout (com.github.fafaldo.fabtoolbar),
 * which no registry serves, written from this app's calls. The direct child with id
 * "fabtoolbar_fab" is the button that opens the toolbar; every other direct child is the toolbar.
 * show() shows the toolbar and hides the button; hide() does the reverse. It starts hidden.
 */
public class FABToolbarLayout extends RelativeLayout {

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hide();
    }

    public void show() {
        setToolbarVisible(true);
    }

    public void hide() {
        setToolbarVisible(false);
    }

    private void setToolbarVisible(boolean visible) {
        int fab_Id = getResources().getIdentifier("fabtoolbar_fab", "id", getContext().getPackageName());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == fab_Id)
                child.setVisibility(visible ? View.GONE : View.VISIBLE);
            else
                child.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
