/*
 * Wraps the adapter given to setAdapter in the inner ExpandableAdapter, which forwards every call
 * to it and, in getView, passes each returned row to wireRow with its position. wireRow sets the
 * row's expandable area from openPositions, so a reused row shows the open or closed state of its
 * new position. The action listener is read at click time, but the button ids are read only when a
 * row is wired, so ids set later reach only rows wired after that. setAdapter clears
 * openPositions, and so does the observer each wrapper registers on its inner adapter.
 */
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garsarel.Hibot_Canvas.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for SlideExpandableListView's ActionSlideExpandableListView, which no registry serves
 * (callers: HistoryActivity, ModelListAdapter). A ListView whose adapter is wrapped so that in
 * every row the view R.id.expandable_toggle_button shows and hides the row's R.id.expandable
 * area, and each button id given to setItemActionListener calls the listener with the row's
 * position. Open rows are remembered by position and forgotten when the data changes.
 */
public class ActionSlideExpandableListView extends ListView {

    public interface OnActionClickListener {
        void onClick(View listView, View buttonView, int position);
    }

    private OnActionClickListener actionListener;
    private int[] actionButtonIds = new int[0];
    private final Set<Integer> openPositions = new HashSet<Integer>();

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
        this.actionListener = listener;
        this.actionButtonIds = buttonIds != null ? buttonIds.clone() : new int[0];
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPositions.clear();
        super.setAdapter(adapter == null ? null : new ExpandableAdapter(adapter));
    }

    /** Wires the toggle and the action buttons of a row made or reused for position. */
    private void wireRow(final View row, final int position) {
        final View toggle = row.findViewById(R.id.expandable_toggle_button);
        final View expandable = row.findViewById(R.id.expandable);
        if (expandable != null) {
            expandable.setVisibility(openPositions.contains(position) ? View.VISIBLE : View.GONE);
        }
        if (toggle != null) {
            toggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandable == null) {
                        return;
                    }
                    if (expandable.getVisibility() == View.VISIBLE) {
                        expandable.setVisibility(View.GONE);
                        openPositions.remove(position);
                    } else {
                        expandable.setVisibility(View.VISIBLE);
                        openPositions.add(position);
                    }
                }
            });
        }
        for (int id : actionButtonIds) {
            View button = row.findViewById(id);
            if (button == null) {
                continue;
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onClick(ActionSlideExpandableListView.this, v, position);
                    }
                }
            });
        }
    }

    /** Hands everything to the app's adapter; only getView adds the wiring. */
    private class ExpandableAdapter implements ListAdapter {
        private final ListAdapter inner;

        ExpandableAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    openPositions.clear();
                }

                @Override
                public void onInvalidated() {
                    openPositions.clear();
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = inner.getView(position, convertView, parent);
            if (row != null) {
                wireRow(row, position);
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }
    }
}
