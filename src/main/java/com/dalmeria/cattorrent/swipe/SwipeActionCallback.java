package com.dalmeria.cattorrent.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalmeria.cattorrent.adapter.ItemHelper;
import com.dalmeria.cattorrent.items.ListItem;

/**
 * Simple {@link ItemTouchHelper.SimpleCallback} for swipe actions
 */
public class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {
    /**
     * Receives only positions still bound to an adapter slot; swipes on a holder with
     * RecyclerView.NO_POSITION are dropped.
     */
    private final OnSwipeListener listener;

    /**
     * The size of icon margin in pixels
     */
    private int iconMargin = Integer.MAX_VALUE;

    /**
     * The icon for a drawable marker on left swipe
     */
    private Drawable swipeLeftIcon;

    /**
     * The icon for a drawable marker on right swipe
     */
    private Drawable swipeRightIcon;

    /**
     * The background color for left and right swipe
     */
    private int swipeLeftColor;
    /**
     * Left at 0 unless set, which equals Color.TRANSPARENT, so no background is drawn on right
     * swipes by default.
     */
    private int swipeRightColor;

    /**
     * Paint object used to draw the swipe background
     */
    private Paint paint;

    /**
     * The item never moves by drag because the drag flags passed to the superclass are 0.
     */
    public SwipeActionCallback(OnSwipeListener listener, Drawable swipeLeftIcon, int swipeDirs, int swipeLeftColor) {
        super(0, swipeDirs);

        this.listener = listener;
        this.swipeLeftIcon = swipeLeftIcon;
        this.swipeLeftColor = swipeLeftColor;
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 16dp at density 2.0 gives a 32px margin.
     */
    public SwipeActionCallback setIconMarginDp(Context ctx, int pixels) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return setIconMargin((int) (pixels * dm.density));
    }

    /**
     * Set this before the first draw, otherwise a value of Integer.MAX_VALUE gets swapped for the
     * 16dp default.
     */
    public SwipeActionCallback setIconMargin(int margin) {
        iconMargin = margin;
        return this;
    }

    /**
     * Setting a right icon also turns on swiping to the right, added to the existing default
     * swipe directions.
     */
    public SwipeActionCallback setSwipeRightIcon(Drawable icon) {
        swipeRightIcon = icon;

        // add right to swipe direction
        setDefaultSwipeDirs(super.getSwipeDirs(null, null) | ItemTouchHelper.RIGHT);

        return this;
    }

    public SwipeActionCallback setSwipeRightColor(int color) {
        swipeRightColor = color;
        return this;
    }

    /**
     * Drag to reorder is not handled, so no move is ever accepted.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Items that are not SwipeableItem keep the default flags; a SwipeableItem that reports false
     * gets 0, so neither drag nor swipe can start.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        ListItem item = ItemHelper.getHolderItem(viewHolder);
        if (item instanceof SwipeableItem) {
            SwipeableItem swipeableItem = (SwipeableItem) item;

            if (swipeableItem.isSwipeable()) {
                return super.getMovementFlags(recyclerView, viewHolder);
            } else {
                return 0;
            }
        }

        return super.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // NO_POSITION means the holder no longer has an adapter position, so nothing custom is
        // drawn for it.
        int pos = viewHolder.getAdapterPosition();

        if (pos == RecyclerView.NO_POSITION) {
            return;
        }

        // dX > dY -> horizontal swipe
        if (Math.abs(dX) > Math.abs(dY)) {
            // A negative dX means the item is moving left, so the left color and icon apply.
            boolean isSwipeLeft = dX < 0;

            // lazy load
            if (paint == null) {
                paint = new Paint();

                // check if margin is default
                if (iconMargin == Integer.MAX_VALUE) {
                    // The default margin is resolved here because a Context only becomes available
                    // when drawing.
                    setIconMarginDp(recyclerView.getContext(), 16);
                }
            }

            // choose corresponding color
            paint.setColor(isSwipeLeft ? swipeLeftColor : swipeRightColor);

            // draw background (if color provided)
            if (paint.getColor() != Color.TRANSPARENT) {
                // The rectangle covers only the area the item has uncovered, e.g. right=1080 and
                // dX=-200 gives x from 880 to 1080.
                int leftStart = isSwipeLeft ? itemView.getRight() + (int) dX : itemView.getLeft();
                int rightStart = isSwipeLeft ? itemView.getRight() : itemView.getLeft() + (int) dX;

                c.drawRect(leftStart, itemView.getTop(), rightStart, itemView.getBottom(), paint);
            }

            // swipe icon
            Drawable icon = isSwipeLeft ? swipeLeftIcon : swipeRightIcon;

            // draw icon (if provided)
            if (icon != null) {
                // item height
                int itemHeight = itemView.getBottom() - itemView.getTop();

                // icon width and height
                int intrinsicWidth = icon.getIntrinsicWidth();
                int intrinsicHeight = icon.getIntrinsicHeight();

                // The icon sits iconMargin away from the edge it is revealed at, and is centred
                // vertically.
                int left;
                int right;

                // calculate left and right coordinates
                if (isSwipeLeft) {
                    left = itemView.getRight() - iconMargin - intrinsicWidth;
                    right = itemView.getRight() - iconMargin;
                } else {
                    left = itemView.getLeft() + iconMargin;
                    right = itemView.getLeft() + iconMargin + intrinsicWidth;
                }

                // calculate top and bottom coordinates
                int iconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int iconBottom = iconTop + intrinsicHeight;

                // draw icon on canvas
                icon.setBounds(left, iconTop, right, iconBottom);
                icon.draw(c);
            }
        }

        // Runs after the background and icon are drawn, so the translated item is painted above
        // them.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Translation is reset before the listener runs, so a holder that gets reused does not stay
     * shifted off screen.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // reset the item translation
        viewHolder.itemView.setTranslationX(0);
        viewHolder.itemView.setTranslationY(0);

        int pos = viewHolder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            listener.onSwiped(pos, direction);
        }
    }

    /**
     * Interface for {@link SwipeActionCallback}.
     */
    public interface OnSwipeListener {
        /**
         * Called when an item has been dismissed by a swipe.
         *
         * @param position position of the item
         * @param direction direction in which swipe was made
         */
        void onSwiped(int position, int direction);
    }
}
