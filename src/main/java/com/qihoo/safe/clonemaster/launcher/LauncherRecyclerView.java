/*
 * RecyclerView container that gives context menus the adapter position, item id and view of the
 * long-pressed child. showContextMenuForChild records an ItemContextInfo before asking the base
 * class to show the menu, and getContextMenuInfo hands that record to whoever builds the menu.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import im.ene.toro.widget.Container;

public class LauncherRecyclerView extends Container {

    public LauncherRecyclerView(Context context) {
        super(context);
    }

    public LauncherRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LauncherRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class ItemContextInfo implements ContextMenu.ContextMenuInfo {
        public ItemContextInfo(long id, int position, View targetView) {
            this.id = id;
            this.position = position;
            this.targetView = targetView;
        }
        public final long id;
        public final int position;
        public final View targetView;
    }

    /**
     * Holds the record for the most recent request, or null when the last child had no valid
     * position.
     */
    private ItemContextInfo contextMenuInfo;

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View view) {
        final int position = getChildAdapterPosition(view);
        final boolean handled;
        // A child with no adapter position (-1) or one past the item count clears the stored info
        // and reports the menu as not shown.
        if (position >= 0 && position < getAdapter().getItemCount()) {
            long id = getAdapter().getItemId(position);
            contextMenuInfo = new ItemContextInfo(id, position, view);
            handled = super.showContextMenuForChild(view);
        } else {
            contextMenuInfo = null;
            handled = false;
        }
        return handled;
    }

}
