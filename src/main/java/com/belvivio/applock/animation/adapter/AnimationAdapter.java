/*
 * Decorates another RecyclerView adapter. View creation, binding, item count and view types all go
 * to the wrapped adapter, and each bind is followed by a fade of the row's alpha from 0 to 1. The
 * observer registered in the constructor forwards the wrapped adapter's change notifications, so
 * callers can keep notifying the inner adapter after this wrapper is set on the RecyclerView.
 */
package com.belvivio.applock.animation.adapter;

import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Wraps another adapter and fades each row in as it is bound. Changes notified on the wrapped
 * adapter are passed on to this one, so the RecyclerView sees them.
 */
public class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The raw adapter given to the constructor is stored under this generic type by an unchecked
     * assignment, which the constructor's annotation silences.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Fade length in milliseconds. setDuration only affects rows bound afterwards, because each
     * animator reads this value when it is created.
     */
    private int duration = 300;

    @SuppressWarnings("unchecked")
    public AnimationAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
        // This runs on every bind, not only on first display, so rows scrolled back into view or
        // rebound after a change notification fade in again.
        ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemView, "alpha", 0f, 1f);
        animator.setDuration(duration);
        animator.start();
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }
}
