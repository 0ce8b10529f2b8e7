package com.fentavex.fentavex3;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.script.FentavexUtil;

import com.fentavex.fentavex3free.R;
import com.google.android.material.color.MaterialColors;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Draws swipe-revealed menu buttons beside a row and moves a block of selected rows during a drag.
 * State carries across callbacks: swipeState is the open panel, actionState the state from the
 * last moving frame in onChildDrawOver(), and startPosition with selectedCount describe the drag in progress.
 */
class SwipeMenuCallback extends ItemTouchHelper.Callback {

    /**
     * Held weakly so this callback does not keep the list alive. isItemViewSwipeEnabled() and onMove() dereference it
     * directly, so they rely on the list still being reachable.
     */
    private WeakReference<MyRecyclerView> recyclerViewRef;
    private int menuItemWidth;
    private int menuItemPadding;
    private int cornerRadius;
    private int buttonBackgroundColor;
    private int buttonVerticalInset;
    private int buttonTextColor;
    private int buttonTextSize;
    private float touchDownX;
    private boolean touchReleased = false;
    /**
     * Set in onChildDrawOver() on every frame with action state 1. isInteracting() still counts the 500 ms after
     * it as interacting.
     */
    private Long lastActionTime = 0L;
    private PanelVisibility swipeState = PanelVisibility.GONE;
    private int actionState; /* saved actionState: 0 idle, 1 swipe, 2 drag */
    private RecyclerView.ViewHolder currentViewHolder = null;
    /**
     * -1 means no drag is recorded. The first onMove() of a drag sets it, and the delayed block in clearView()
     * resets it.
     */
    private int startPosition = -1;
    private int selectedCount = 0;

    SwipeMenuCallback(MyRecyclerView recyclerView, int menuItemWidth, int menuItemPadding, int buttonVerticalInset,int cornerRadius,
                      int buttonBackgroundColor, int buttonTextSize, int buttonTextColor)
    {
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        this.menuItemWidth = menuItemWidth;
        this.menuItemPadding = menuItemPadding;
        this.buttonVerticalInset = buttonVerticalInset;
        this.cornerRadius = cornerRadius;
        this.buttonBackgroundColor = buttonBackgroundColor;
        this.buttonTextSize = buttonTextSize;
        this.buttonTextColor = buttonTextColor;
    }

    /**
     * Buttons get their background and label only while interacting. Otherwise the area is filled
     * transparent.
     */
    private void drawButton(String name, Canvas c, RectF button, Paint p){
        if (isInteracting()) {
            // Button background
            p.setColor(buttonBackgroundColor);
            c.drawRoundRect(button, cornerRadius, cornerRadius, p);
            // Button text
            drawButtonLabel(name, c, button, p);
        }
        else{
            p.setColor(Color.TRANSPARENT);
            c.drawRect(button, p);
        }
    }


    /**
     * Right-menu items take slots in reverse, so they read left to right in menu order. With three
     * items, item 0 gets index 2, the slot furthest from the right edge. A null menu counts as
     * zero items.
     */
    private void drawMenus(Canvas c, MenuViewHolder menuViewHolder) {
        // Draw the menu buttons
        View itemView = menuViewHolder.itemView;
        Paint p = new Paint();
        Menu menu = menuViewHolder.rightMenu;
        int rightCount =menu==null? 0 : menuViewHolder.rightMenu.size();
        for(int i=0; i<rightCount;i++)
        {
            MenuItem item = menuViewHolder.rightMenu.getItem(i);
            drawButton(item.getTitle().toString(), c, rightButtonRect(itemView,rightCount-1-i), p);
        }

        menu = menuViewHolder.leftMenu;
        int leftCount = menu == null ? 0 : menuViewHolder.leftMenu.size();
        for(int i=0;i<leftCount;i++)
        {
            MenuItem item = menuViewHolder.leftMenu.getItem(i);
            drawButton(item.getTitle().toString(),c, leftButtonRect(itemView,i), p);
        }
    }

    private void drawButtonLabel(String name, Canvas c, RectF button, Paint p) {
        p.setColor(buttonTextColor);
        p.setAntiAlias(true);
        p.setTextSize(buttonTextSize);
        Rect textBounds = new Rect();
        p.getTextBounds(name, 0, name.length(), textBounds);
        // drawText's y is the baseline. Subtracting the exact center of the text bounds centers
        // the glyphs on the button in both directions.
        c.drawText(name, button.centerX()-textBounds.exactCenterX(), button.centerY()-textBounds.exactCenterY(), p);
    }

    /**
     * Slots count from the row's left edge. Each is menuItemWidth wide, with menuItemPadding left
     * blank on its left. Height is the text size plus buttonVerticalInset on each side, centered
     * on the row. Example: width 100, padding 10, left 0 puts index 1 at x 110 to 200.
     */
    private RectF leftButtonRect(View itemView,int index){
        return new RectF(
                itemView.getLeft() + (menuItemWidth * index) + menuItemPadding,
                (itemView.getTop() + itemView.getBottom()) / 2 - (buttonTextSize / (float) 2) - buttonVerticalInset,
                itemView.getLeft() + (menuItemWidth * index) + menuItemPadding + (menuItemWidth - menuItemPadding),
                (itemView.getTop() + itemView.getBottom()) / 2 + (buttonTextSize / (float) 2) + buttonVerticalInset);
    }

    /**
     * Mirrors leftButtonRect from the right edge, with the padding blank on the slot's right.
     * Example: width 100, padding 10, right 1000 puts index 0 at x 900 to 990.
     */
    private RectF rightButtonRect(View itemView,int index){
        return new RectF(
                itemView.getRight() - menuItemWidth * index - menuItemPadding - (menuItemWidth - menuItemPadding),
                (itemView.getTop() + itemView.getBottom()) / 2 - (buttonTextSize / (float) 2) - buttonVerticalInset,
                itemView.getRight() - menuItemWidth * index - menuItemPadding,
                (itemView.getTop() + itemView.getBottom()) / 2 + (buttonTextSize / (float) 2) + buttonVerticalInset
        );
    }

    /**
     * Only children attached at this moment are affected.
     */
    private void setChildrenClickable(RecyclerView recyclerView, boolean areClickable)
    {
        for(int i=0; i<recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            child.setClickable(areClickable);
        }
    }

    /**
     * Each attach method replaces the list's single touch listener. Together they form a chain:
     * the swipe release listener, then the down listener, then the up listener. Every listener
     * returns false, so the list still handles each event itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void attachDownListener(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive){
            // Capture down events before they lead to click events
            recyclerView.setOnTouchListener((v, event) -> {
                // The down x lets the up handler tell a tap from a slide.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    touchDownX = event.getX();
                    attachClickListener(c,recyclerView,viewHolder,dX,dY,actionState,isCurrentlyActive);
                }
                return false;
            });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachSwipeListener(Canvas c,RecyclerView recyclerView,
                                     RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
        // Runs on every event but acts only on UP or CANCEL.
        recyclerView.setOnTouchListener((v, event) -> {
            touchReleased = event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP;
            if (touchReleased) {
                // A panel opens only past 70% of one button width. With menuItemWidth 100, dX must
                // be below -70 for the right panel or above 70 for the left. Otherwise swipeState
                // keeps its current value.
                if (dX < -menuItemWidth * 0.7)
                    swipeState = PanelVisibility.RIGHT_VISIBLE;
                else if (dX > menuItemWidth * 0.7)
                    swipeState = PanelVisibility.LEFT_VISIBLE;

                if (swipeState != PanelVisibility.GONE) {
                    attachDownListener(c,recyclerView,viewHolder,dX,dY,actionState,isCurrentlyActive);

                    // While the menu is shown, clicks on the children are unwanted
                    setChildrenClickable(recyclerView, false);
                }
            }

            return false;
        });
    }
    @SuppressLint("ClickableViewAccessibility")
    private void attachClickListener(Canvas c,RecyclerView recyclerView,
                                     RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
        recyclerView.setOnTouchListener((v, event) -> {

            // Any UP closes the menu, whether or not a button was hit.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                MyRecyclerView myRecyclerView = (MyRecyclerView) recyclerView;
                // Movement within the system touch slop since the down counts as a tap. A larger
                // move skips the hit tests but still closes the menu.
                float dx = Math.abs((event.getX() - touchDownX));
                final int touchSlop = ViewConfiguration.get(myRecyclerView.getContext()).getScaledTouchSlop();
                if (dx <= touchSlop && viewHolder instanceof MenuViewHolder) {

                    MenuViewHolder menuViewHolder = (MenuViewHolder) viewHolder;
                    AdapterView.AdapterContextMenuInfo menuInfo = myRecyclerView.createContextMenuInfo(menuViewHolder);
                    if (swipeState ==PanelVisibility.RIGHT_VISIBLE
                    & myRecyclerView.interfaceDelegate instanceof MyRecyclerView.ContextMenuCallbacks) {
                        for(int i=0; i<menuViewHolder.rightMenu.size();i++)
                        {
                            // Uses the same reversed index as drawMenus, so hit areas match the
                            // drawn buttons. The menu info reaches the delegate before the
                            // selected item.
                            if (rightButtonRect(menuViewHolder.itemView, menuViewHolder.rightMenu.size()-1-i).contains(event.getX(), event.getY())) {
                                ((MyRecyclerView.ContextMenuCallbacks)myRecyclerView.interfaceDelegate).onContextActionInfo(menuInfo);
                                ((MyRecyclerView.ContextMenuCallbacks) myRecyclerView.interfaceDelegate).onContextActionSelected(menuViewHolder.rightMenu.getItem(i));
                            }
                        }
                    } else if (swipeState ==PanelVisibility.LEFT_VISIBLE
                    && myRecyclerView.interfaceDelegate instanceof MyRecyclerView.ContextMenuActions) {
                        for(int i=0; i<menuViewHolder.leftMenu.size();i++)
                        {
                            if (leftButtonRect(menuViewHolder.itemView,i).contains(event.getX(), event.getY())) {
                                ((MyRecyclerView.ContextMenuActions) myRecyclerView.interfaceDelegate).onMenuInfoReady(menuInfo);
                                ((MyRecyclerView.ContextMenuActions) myRecyclerView.interfaceDelegate).onMenuItemSelected(menuViewHolder.leftMenu.getItem(i));
                            }
                        }
                    }
                }
                // Posted, so it runs after this event has been dispatched. It calls onChildDraw with dX 0,
                // then installs a listener that ignores everything, ending the chain until onChildDraw
                // attaches a new swipe listener.
                recyclerView.post(() -> {
                    // Close the menu after the click is handled
                    super.onChildDraw(c, recyclerView, viewHolder, 0f, dY, actionState, false);
                    // Reset the touch listener
                    recyclerView.setOnTouchListener((v1, event1) -> false);

                    setChildrenClickable(recyclerView, true);

                    touchReleased = false;
                    swipeState =PanelVisibility.GONE;
                    currentViewHolder = null;
                });
            }
            return false;
        });
    }

    boolean isDragging(){
        return actionState == ItemTouchHelper.ACTION_STATE_DRAG;
    }

    /**
     * Also true while a panel is open, and for 500 ms after the last frame with action state 1.
     */
    boolean isInteracting(){
        return actionState == ItemTouchHelper.ACTION_STATE_SWIPE || swipeState !=PanelVisibility.GONE
                || System.currentTimeMillis() < lastActionTime + 500L;
    }

    /**
     * Draws nothing unless the last holder passed to onChildDraw() is a MenuViewHolder. The field is null
     * after a menu closes.
     */
    void drawActiveMenus(Canvas c){
        if (currentViewHolder != null && currentViewHolder instanceof MenuViewHolder)
            drawMenus(c,(MenuViewHolder)currentViewHolder);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        int savedActionState = this.actionState;
        // Saved states 0 and 1 only reset actionState. Any other value must be 2, which is checked
        // through require.
        if (savedActionState != ItemTouchHelper.ACTION_STATE_SWIPE && savedActionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            FentavexUtil.instance.require(savedActionState == ItemTouchHelper.ACTION_STATE_DRAG,
                    "clearView entered with unexpected actionStateSaved:" + this.actionState);
            // Starting at the adapter position of the released holder, the next selectedCount positions are made
            // visible and get setIsRecyclable(true), undoing what onChildDrawOver() did during the drag. A position with no
            // holder is traced and skipped.
            int firstPosition = viewHolder.getAdapterPosition();
            // Restore the items hidden while dragging
            for (int position = firstPosition; position < selectedCount + firstPosition; position++) {
                RecyclerView.ViewHolder childViewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if (childViewHolder != null) {
                    childViewHolder.itemView.setVisibility(View.VISIBLE);
                    childViewHolder.setIsRecyclable(true);
                } else {
                    FentavexUtil.instance.writeTrace("Holder not found for position:" + position);
                }
            }
            // Runs after 100 ms. The move is reported only if a drag was recorded, the position is not -1,
            // and the end differs from startPosition. startPosition is reset either way before the
            // adapter's notifyDataSetChanged() is called.
            recyclerView.postDelayed(() -> {
                this.actionState = ItemTouchHelper.ACTION_STATE_IDLE;
                MyRecyclerView myRecyclerView = (MyRecyclerView) recyclerView;
                if (myRecyclerView.interfaceDelegate instanceof MyRecyclerView.ItemMoveListener && viewHolder.getAdapterPosition() != -1) {
                    if (startPosition != -1 && startPosition != viewHolder.getAdapterPosition()) {
                        ((MyRecyclerView.ItemMoveListener) myRecyclerView.interfaceDelegate)
                                .onItemMoved(startPosition, viewHolder.getAdapterPosition(), selectedCount);
                    }
                }
                startPosition = -1;
                recyclerView.getAdapter().notifyDataSetChanged();
            }, 100L);
            return;
        }
        this.actionState = ItemTouchHelper.ACTION_STATE_IDLE;
    }

    @Override
    public boolean isLongPressDragEnabled(){
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled(){
        return recyclerViewRef.get().itemSwipeEnabled
                && !recyclerViewRef.get().selectionTracker.hasSelection();
    }

    @Override
    public int convertToAbsoluteDirection(int dragFlags, int swipeFlags) {

        // After a release while still interacting, this returns 0 instead of super's value.
        // touchReleased stays true only while a panel is open, so with no panel this happens once
        // per release.
        if (isInteracting() && touchReleased){
            touchReleased = swipeState != PanelVisibility.GONE;
            return 0;
        }else{
            return super.convertToAbsoluteDirection(dragFlags, swipeFlags);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every holder reaching here must be a MenuViewHolder, or the cast throws.
        return ((MenuViewHolder)viewHolder).getSwipeMovementFlags(recyclerView);
    }

    // This override is used to add the menu buttons to the side of the row under
    // a swipe and prevent the row from completely moving off screen
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                     float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // With a panel open, the offset is pinned to that side's full button width: 2 left items
        // at width 100 give dX 200, and 3 right items give -300. The open side's menu must be
        // non-null. With no panel, a swipe listener is attached again on each frame.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
            if (swipeState != PanelVisibility.GONE) {
                // The ViewHolder is drawn with the menu buttons on the sides of the row
                MenuViewHolder menuViewHolder = (MenuViewHolder) viewHolder;
                if (swipeState ==PanelVisibility.LEFT_VISIBLE) dX = menuViewHolder.leftMenu.size() * menuItemWidth;
                else if (swipeState ==PanelVisibility.RIGHT_VISIBLE) dX = -menuViewHolder.rightMenu.size() * menuItemWidth;
            } else {
                // Detect the release of the touch to decide whether a menu is shown
                attachSwipeListener(c,recyclerView,viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        // Draw the ViewHolder using the default dX and dY when not touched or showing
        // menu buttons
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Set the currently active ViewHolder
        currentViewHolder = viewHolder;

    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // lastActionTime updates even for frames with zero offset.
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            lastActionTime = System.currentTimeMillis();
        }

        // A zero-offset frame leaves actionState unchanged, so clearView() sees the state of the last
        // moving frame.
        if (dX == 0f && dY == 0f) {
            return;
        }

        this.actionState = actionState;

        if (actionState != ItemTouchHelper.ACTION_STATE_DRAG) {
            return;
        }

        Paint bgPaint = new Paint();
        // 127 of 255.
        bgPaint.setAlpha(127);  // 50% transparent

        // Draw every selected item moving along with the dragged one
        int count = ((MyRecyclerView) recyclerView).selectionTracker.getSelection().size();
        // Each of the count positions starting at the dragged holder's position is hidden, then redrawn
        // at the drag offset as a half-transparent snapshot over the selected-item color. The loop
        // stops at the first position with no holder.
        for(int i=0;i<count;i++){
            c.save();
            RecyclerView.ViewHolder childViewHolder = recyclerView.findViewHolderForAdapterPosition(viewHolder.getAdapterPosition()+i);
            if(childViewHolder != null){
                View child = childViewHolder.itemView;
                if(childViewHolder.isRecyclable()){
                    childViewHolder.setIsRecyclable(false);
                }
                child.setVisibility(View.INVISIBLE);

                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                // restore() undoes the clip and translate, so each row's drawing stays inside its
                // moved bounds.
                c.clipRect(left + dX, top + dY, right + dX, bottom + dY);
                c.translate(left + dX, top + dY);
                Bitmap bitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
                // The snapshot works although the child is INVISIBLE, because View.draw does not
                // check the view's own visibility.
                child.draw(new Canvas(bitmap));
                int rgbMask = MaterialColors.getColor(MyApp.instance.getApplicationContext(),R.attr.list_item_bg_selected_color,Color.BLUE);
                c.drawColor(rgbMask);
                c.drawBitmap(bitmap, 0, 0, bgPaint);
                c.restore();
            }else{
                break;
            }
        }
    }

    /**
     * Rows that can show swipe menus. A null menu draws as empty, but the click and offset paths
     * call size() on the open side's menu.
     */
    abstract static class MenuViewHolder extends RecyclerView.ViewHolder {
        public Menu rightMenu;
        public Menu leftMenu;

        MenuViewHolder(View view) {
            super(view);
        }

        /**
         * Subclasses override this. getMovementFlags() returns whatever it gives.
         */
        int getSwipeMovementFlags(RecyclerView recyclerView) {
            return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The start position and selection size are captured once per drag, on the first onMove(), and
        // kept until the delayed reset in clearView().
        if (startPosition == -1) {
            // record start position
            startPosition = viewHolder.getAdapterPosition();
            selectedCount = recyclerViewRef.get().selectionTracker.getSelection().size();
        }
        MyRecyclerView myRecyclerView = (MyRecyclerView)recyclerView;
        if((myRecyclerView.interfaceDelegate!=null)
                && (myRecyclerView.interfaceDelegate instanceof MyRecyclerView.ItemMoveListener)) {
            MyRecyclerView.ItemMoveListener itemMoveListener = (MyRecyclerView.ItemMoveListener) (myRecyclerView.interfaceDelegate);
            int sel = myRecyclerView.selectionTracker.getSelection().size();

            // moving down
            if (viewHolder.getAdapterPosition() < target.getAdapterPosition()) {
                // Moving down, the whole block of sel items must fit. With 10 items, target 8 and
                // sel 3, 8 + 3 > 10 rejects the move. The delegate then checks the block's last
                // landing position against the source.
                if ((target.getAdapterPosition() + sel) > Objects.requireNonNull(recyclerView.getAdapter()).getItemCount()) {
                    return false;
                }
                return itemMoveListener.onItemMove(target.getAdapterPosition()+sel-1, viewHolder.getAdapterPosition());
            }

            // moving up
            return itemMoveListener.onItemMove(target.getAdapterPosition(),viewHolder.getAdapterPosition()+sel-1);
        }
        // Without an ItemMoveListener delegate, no move is allowed.
        return false;
    }

}
