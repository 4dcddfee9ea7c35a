package com.meltara.dialerwidget;

import listener.ViewSwapListener;

import app.dialer.widget.DragState;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical LinearLayout whose draggable children (index -> DragState) can be dragged to another
 * place: the dragged child follows the finger and trades places with each neighbour whose middle
 * it passes, and the container ScrollView scrolls while the child is near its top or bottom edge.
 */
public class DragLinearLayout extends LinearLayout {
    /**
     * Keyed by child index; swap exchanges the records along with the children.
     */
    public final SparseArray<DragState> draggableChildren = new SparseArray<DragState>();
    public ScrollView containerScrollView;
    public ViewSwapListener swapListener;
    // the child being dragged and its record, null when there is no drag
    public View draggedView;
    public DragState dragState;

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainerScrollView(ScrollView scrollView) {
        this.containerScrollView = scrollView;
    }

    public void setOnViewSwapListener(ViewSwapListener listener) {
        this.swapListener = listener;
    }

    public void startDrag(View child, float rawY) {
        // Only a child with a record at its index can be dragged; any other is ignored.
        DragState state = draggableChildren.get(indexOfChild(child));
        if (state == null) return;
        draggedView = child;
        dragState = state;
        state.startTop = child.getTop();
        state.currentTop = child.getTop();
        state.top = child.getTop();
        state.startRawY = rawY;
        // Stored so that draggedTop adds whatever the container scrolls during the drag.
        state.startScrollY = containerScrollView.getScrollY();
        // keep the ScrollView from taking the moves, and draw the row above its neighbours
        requestDisallowInterceptTouchEvent(true);
        child.setTranslationZ(8 * getResources().getDisplayMetrics().density);
    }

    public void dragTo(float rawY) {
        if (draggedView == null) return;
        int height = draggedView.getHeight();
        // scroll by as much as the row reaches into the edge zone (one row high) of the viewport
        int viewTop = getTop() + draggedTop(rawY) - containerScrollView.getScrollY();
        int viewport = containerScrollView.getHeight();
        if (viewTop + height > viewport - height) {
            // Height 100, viewport 800, viewTop 650: 750 > 700, so it scrolls min(100, 650 + 200 -
            // 800) = 50.
            containerScrollView.scrollBy(0, Math.min(height, viewTop + 2 * height - viewport));
        } else if (viewTop < height) {
            // Height 100, viewTop 30: it scrolls up by min(100, 70) = 70.
            containerScrollView.scrollBy(0, -Math.min(height, height - viewTop));
        }

        // Read after the scroll so the top includes what was just scrolled.
        int top = draggedTop(rawY);
        int index = indexOfChild(draggedView);
        // trade places with each neighbour whose middle the row's middle has passed
        while (true) {
            if (index + 1 < getChildCount()) {
                View next = getChildAt(index + 1);
                int nextHeight = next.getHeight();
                // Measured from currentTop, not the laid-out top, since no layout has run since
                // the last swap.
                if (top + height / 2 > dragState.currentTop + height + nextHeight / 2) {
                    swap(index, index + 1);
                    dragState.currentTop += nextHeight;
                    index++;
                    continue;
                }
            }
            if (index > 0) {
                View previous = getChildAt(index - 1);
                int previousHeight = previous.getHeight();
                if (top + height / 2 < dragState.currentTop - previousHeight / 2) {
                    swap(index, index - 1);
                    dragState.currentTop -= previousHeight;
                    index--;
                    continue;
                }
            }
            break;
        }
        dragState.top = top;
        // Offset from the laid-out top; onLayout sets it again once the swaps are laid out.
        draggedView.setTranslationY(top - draggedView.getTop());
    }

    public void endDrag() {
        if (draggedView == null) return;
        draggedView.setTranslationY(0);
        draggedView.setTranslationZ(0);
        draggedView = null;
        dragState = null;
        // The layout puts the row at its final index with no translation left.
        requestLayout();
    }

    // where the dragged child's top is, following the finger and the container's scrolling
    private int draggedTop(float rawY) {
        // startTop 200, finger from 500 to 560 and 40 scrolled gives 200 + 60 + 40 = 300.
        int scrolled = containerScrollView.getScrollY() - dragState.startScrollY;
        return dragState.startTop + Math.round(rawY - dragState.startRawY) + scrolled;
    }

    /**
     * Moves the neighbour at otherIndex to the dragged child's place at index; the dragged child
     * itself stays attached so that it keeps its touch stream.
     */
    private void swap(int index, int otherIndex) {
        View other = getChildAt(otherIndex);
        removeViewAt(otherIndex);
        addView(other, index);
        // The records trade places with their views, so each index keeps its child's record.
        DragState otherState = draggableChildren.get(otherIndex);
        draggableChildren.put(otherIndex, draggableChildren.get(index));
        draggableChildren.put(index, otherState);
        // swapListener must be set whenever a drag can swap rows.
        swapListener.onSwap(draggedView, index, other, otherIndex);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // a layout moves the dragged child to its new index: keep it where the finger has it
        if (draggedView != null) {
            draggedView.setTranslationY(dragState.top - draggedView.getTop());
        }
    }
}
