/*
 * Forwards a drag handle's raw touch y to its layout: down starts dragging the row given at
 * construction, each move follows the finger, and up or cancel ends the drag.
 */
package app.dialer.widget;

import android.view.MotionEvent;
import android.view.View;

import com.meltara.dialerwidget.DragLinearLayout;

/**
 * The touch listener of a drag handle: drags its row in the layout while the finger is down.
 */
public final class DragTouchListener implements View.OnTouchListener {
    public final DragLinearLayout layout;
    public final View child;

    public DragTouchListener(DragLinearLayout layout, View child) {
        this.layout = layout;
        this.child = child;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                layout.startDrag(child, event.getRawY());
                return true;
            case MotionEvent.ACTION_MOVE:
                layout.dragTo(event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                layout.endDrag();
                return true;
        }
        return false;
    }
}
