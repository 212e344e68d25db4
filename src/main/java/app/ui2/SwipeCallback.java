/*
 * Handles swipe and drag gestures for cards of HtmlNoticeAdapter, moving only each card's right
 * background layout instead of the whole item view. It reports a finished swipe to a listener with
 * the swipe direction and adapter position. Every drawing and selection hook casts the holder to
 * LinkViewHolder, so it works only with that adapter's holders.
 */
package app.ui2;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    public interface SwipeListener {
        void onAction(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    private SwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes null when the gesture ends and nothing is selected, so there is
        // no layout to update.
        if (viewHolder != null) {
            RelativeLayout action = ((HtmlNoticeAdapter.LinkViewHolder) viewHolder).actionRight;
            getDefaultUIUtil().onSelected(action);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Passes the position at swipe time so the listener can act on the matching list entry.
        listener.onAction(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Accepts any drag without changing any data.
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        RelativeLayout action = ((HtmlNoticeAdapter.LinkViewHolder) viewHolder).actionRight;
        getDefaultUIUtil().clearView(action);
    }

    @Override
    public int convertToAbsoluteDirection(int direction, int current) {
        return super.convertToAbsoluteDirection(direction, current);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        RelativeLayout action = ((HtmlNoticeAdapter.LinkViewHolder) viewHolder).actionRight;
        // The swipe offset dX is applied to actionRight alone, so the card's other views are not
        // moved by this call while it slides.
        getDefaultUIUtil().onDraw(c, recyclerView, action, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        RelativeLayout action = ((HtmlNoticeAdapter.LinkViewHolder) viewHolder).actionRight;
        getDefaultUIUtil().onDrawOver(c, recyclerView, action, dX, dY, actionState, isCurrentlyActive);
    }

}
