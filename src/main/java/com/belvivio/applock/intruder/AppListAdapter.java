/*
 * Shows a mixed list in a RecyclerView and lets the user flip each app's lock and fake flags. App
 * rows load the icon through Glide from an android.resource URI built from the package name and
 * icon value, show the app name, and pick the toggle images from the string flags. A toggle tap
 * reaches its AppInfo through two tag hops, from button to background frame to item. It then
 * updates the flag in memory, writes the same value to tbl_AppInfoBean for that package, rebinds
 * the row and broadcasts db_changed.
 */
package com.belvivio.applock.intruder;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belvivio.applock.R;
import com.belvivio.applock.entity.AppInfo;
import com.belvivio.applock.util.MyApplication;

import java.util.ArrayList;

/**
 * Adapter over a mixed list. AppInfo items get the app row with lock and fake toggles; any other
 * item gets a plain text row.
 */
public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<?> items;

    Activity activity;
    Handler handler;
    Context context;
    Resources resources;
    Object current;

    /**
     * The list reference is stored as given, so changes the caller later makes to it appear after
     * a notify call.
     */
    public AppListAdapter(Activity activity, ArrayList<?> items, Handler handler) {
        this.activity = activity;
        this.handler = handler;

        this.context = activity.getApplicationContext();
        this.resources = activity.getResources();
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // getItemViewType returns 1 for AppInfo. Every other value, including -1, falls to the
        // plain row.
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.inflate_apps, parent, false);
                holder = new AppViewHolder(view);
                break;

            default:
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                holder = new DefaultViewHolder(view);
                break;
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            // Any exception during binding, such as a null flag, is printed and the row stays as
            // it was inflated. Plain rows bind nothing.
            current = items.get(position);

            switch (holder.getItemViewType()) {
                case 1:
                    bindAppViewHolder((AppViewHolder) holder, position);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    void bindAppViewHolder(AppViewHolder holder, int position) {
        AppInfo app = (AppInfo) items.get(position);
        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://"
                + app.packageName + '/' + app.icon);
        // SOURCE caching keeps the loaded source data on disk. dontAnimate stops a fade-in when
        // rows are recycled.
        Glide.with(activity).load(uri).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(holder.icon);

        holder.nameLabel.setText(app.appName);
        // The background frame carries the item itself, and the click listener reads it back from
        // this tag.
        holder.background.setTag(items.get(position));
        holder.background.setOnClickListener(new AppClickListener());

        // Flags are strings compared to "true" ignoring case, so "TRUE" shows locked, while
        // "false", "" or any other text shows unlocked.
        if (app.isLocked.equalsIgnoreCase("true")) {
            holder.lockerButton.setImageResource(R.drawable.lock_blue);
        } else {
            holder.lockerButton.setImageResource(R.drawable.unlock_white);
        }

        if (app.isFaked.equalsIgnoreCase("true")) {
            holder.fakerButton.setImageResource(R.drawable.fake_lock_blue);
        } else {
            holder.fakerButton.setImageResource(R.drawable.fake_lock_white);
        }

        // Each button carries the background frame rather than the item, so the click handler
        // needs a second getTag to reach the AppInfo.
        holder.fakerButton.setTag(holder.background);
        holder.lockerButton.setTag(holder.background);

        holder.fakerButton.setOnClickListener(new AppClickListener());
        holder.lockerButton.setOnClickListener(new AppClickListener());

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not an AppInfo, including null, yields -1 and so gets the plain row.
        int viewType = -1;
        if (items.get(position) instanceof AppInfo) {
            viewType = 1;
        }

        return viewType;
    }

    /**
     * Only the reference is replaced. The caller must notify the adapter for rows to redraw.
     */
    public void setItems(ArrayList<?> items) {
        this.items = items;
    }


    /**
     * Holds the row views looked up once from inflate_apps, so binding does not search the view
     * tree again.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {

        FrameLayout background;
        TextView nameLabel;
        ImageView lockerButton, fakerButton, icon;

        public AppViewHolder(View view) {
            super(view);
            background = (FrameLayout) view.findViewById(R.id.frmBg);
            icon = (ImageView) view.findViewById(R.id.imgAppIcon);
            lockerButton = (ImageView) view.findViewById(R.id.imgLocker);
            fakerButton = (ImageView) view.findViewById(R.id.imgFaker);
            nameLabel = (TextView) view.findViewById(R.id.lblAppName);
        }
    }

    /**
     * Wraps the plain text row. No views are cached.
     */
    public static class DefaultViewHolder extends RecyclerView.ViewHolder {


        public DefaultViewHolder(View view) {
            super(view);
        }
    }


    /**
     * A new instance is created for each listener assignment in every bind, and each instance
     * keeps its own sql text.
     */
    class AppClickListener implements View.OnClickListener {
        String sql = "";

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.frmBg:
                    if (view.getTag() instanceof AppInfo) {
                        AppInfo app = (AppInfo) view.getTag();
                    }
                    break;

                case R.id.imgLocker:
                    // For the toggle buttons the tag is the row's background frame, set in
                    // bindAppViewHolder.
                    FrameLayout background = (FrameLayout) view.getTag();
                    if (background.getTag() instanceof AppInfo) {
                        AppInfo app = (AppInfo) background.getTag();

                        // The toggle writes the opposite of the current flag. "true" in any case
                        // becomes "false" and any other value becomes "true", so the stored column
                        // ends as one of those two literals.
                        if (app.isLocked.equalsIgnoreCase("true")) {
                            app.isLocked = "false";
                            sql = "update tbl_AppInfoBean set isLocked = 'false' where pname = ?";
                        } else {
                            app.isLocked = "true";
                            sql = "update tbl_AppInfoBean set isLocked = 'true' where pname = ?";
                        }

                        // The update runs inside a transaction that is marked successful before it
                        // ends, so the change is committed.
                        MyApplication.getDatabase().getWritableDatabase().beginTransaction();
                        MyApplication.getDatabase().getWritableDatabase().execSQL(sql, new Object[]{app.packageName});
                        MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
                        MyApplication.getDatabase().getWritableDatabase().endTransaction();
                        // indexOf finds the row holding this same AppInfo, so only that row is
                        // rebound with its new image.
                        AppListAdapter.this.notifyItemChanged(items.indexOf(app));

                        // Receivers of db_changed learn that the flags in the table have changed.
                        broadcastDbChanged();
                    }

                    break;

                case R.id.imgFaker:
                    FrameLayout background1 = (FrameLayout) view.getTag();
                    if (background1.getTag() instanceof AppInfo) {
                        AppInfo app = (AppInfo) background1.getTag();

                        if (app.isFaked.equalsIgnoreCase("true")) {
                            app.isFaked = "false";
                            sql = "update tbl_AppInfoBean set isFaked = 'false' where pname = ?";
                        } else {
                            app.isFaked = "true";
                            sql = "update tbl_AppInfoBean set isFaked = 'true' where pname = ?";
                        }

                        // Same steps as the lock toggle, applied to the isFaked column.
                        MyApplication.getDatabase().getWritableDatabase().beginTransaction();
                        MyApplication.getDatabase().getWritableDatabase().execSQL(sql, new Object[]{app.packageName});
                        MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
                        MyApplication.getDatabase().getWritableDatabase().endTransaction();
                        AppListAdapter.this.notifyItemChanged(items.indexOf(app));
                        broadcastDbChanged();
                    }

                    break;
            }
        }
    }

    /**
     * Sends the db_changed action from the application context. The intent names no package or
     * row, so a receiver learns only that something in the table changed.
     */
    public void broadcastDbChanged() {
        Intent dbIntent = new Intent("com.belvivio.applock.services.DbChangeReceiver");
        dbIntent.putExtra("action", "db_changed");
        MyApplication.getAppContext().sendBroadcast(dbIntent);
    }
}
