/*
 * Shows the recorded break-in attempts from tbl_intruders as a list with the newest first, and
 * lets the user select entries and delete them from both the database and the disk. onCreateView
 * binds the views with ButterKnife and calls setupViews, which wires the listeners and calls
 * setupList to load rows into intruders and give them to IntruderAdapter. The adapter reports
 * selection changes through SelectionHandler, which rebuilds selectedIntruders from each item's
 * status string, where "yes" means selected. The select-all menu and the delete button then work
 * from that shared list. The back key leaves selection mode when it is on and otherwise hands back
 * navigation to the activity.
 */
package com.belvivio.applock.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvivio.applock.R;
import com.belvivio.applock.animation.adapter.AnimationAdapter;
import com.belvivio.applock.callbacks.IntruderOpenCallback;
import com.belvivio.applock.callbacks.IntruderSaveCallback;
import com.belvivio.applock.entity.KeyedItem;
import com.belvivio.applock.intruder.IntruderAdapter;
import com.belvivio.applock.util.AppUtils;
import com.belvivio.applock.util.MyApplication;
import com.belvivio.applock.util.database.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class IntruderListFragment extends BaseFragment {
    DatabaseHelper database;
    IntruderAdapter adapter;
    PositionRestorer positionRestorer;
    @BindView(R.id.frmBack)
    FrameLayout frmBack;
    @BindView(R.id.imgDelete)
    ImageView imgDelete;
    @BindView(R.id.lblAlbumSelectedCount)
    TextView lblAlbumSelectedCount;
    @BindView(R.id.lblToolTitle)
    TextView lblToolTitle;
    @BindView(R.id.rytSelectionBar)
    RelativeLayout rytSelectionBar;
    @BindView(R.id.rvIntruders)
    RecyclerView rvIntruders;
    @BindView(R.id.lblIntrusion)
    TextView lblIntrusion;
    @BindView(R.id.rytAd)
    RelativeLayout rytAd;
    /**
     * Kept across calls to onCreateView, which inflates only while this is null, so a later call
     * reuses the same view tree and rebinds ButterKnife to it.
     */
    private View rootView;
    private Activity activity;
    private Fragment fragment;
    private FirebaseAnalytics firebaseAnalytics;
    private Resources resources;
    /**
     * The list setupList gets from loadIntruders; the select-all, deselect-all and delete paths
     * change it in place and then pass it back through setIntrusions.
     */
    ArrayList<KeyedItem> intruders = new ArrayList<>();
    /**
     * Holds the items whose status is "yes": SelectionHandler rebuilds it, select all copies
     * intruders into it, deselect all clears it, and the delete button iterates it.
     */
    ArrayList<KeyedItem> selectedIntruders = new ArrayList<>();
    /**
     * Set from the "pos" entry of the bundle that the adapter passes to PositionRestorer.
     */
    int selectedPosition = 0;
    /**
     * Decides which of select_all and deselect_all showSelectMenu shows; only those two menu items
     * change it.
     */
    boolean allSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity, fragment and resources are cached before anything else, because setupViews,
        // the menu and the listeners read them.
        activity = getActivity();
        fragment = this;
        resources = activity.getResources();
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_intruder_list, container, false);
        // Logs an Answers custom event on every view creation, with the fragment's class name as
        // the "Fragment" attribute.
        Answers.getInstance().logCustom(new CustomEvent("Intruder list viewed")
                .putCustomAttribute("Fragment", fragment.getClass().getName()));
        database = MyApplication.getDatabase();
        // Binding has to come before setupViews, which dereferences the @BindView fields.
        ButterKnife.bind(this, rootView);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a SELECT_CONTENT analytics event on every resume, with this class name as
        // "content".
        Bundle bundle = new Bundle();
        bundle.putString("content", IntruderListFragment.class.getName());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void setupViews(View rootView) {
        // A single listener class serves all three views and dispatches on the view id.
        frmBack.setOnClickListener(new ButtonClickListener());
        imgDelete.setOnClickListener(new ButtonClickListener());
        lblAlbumSelectedCount.setOnClickListener(new ButtonClickListener());
        lblToolTitle.setText("Break-In attempts");

        setupList();

        // Making the root focusable and giving it focus lets it receive key events, so
        // BackKeyListener gets the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new BackKeyListener());
    }

    private void setupList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        rvIntruders.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        rvIntruders.setItemAnimator(itemAnimator);

        // Rows come back newest first; an empty result hides the RecyclerView and shows the
        // lblIntrusion placeholder instead.
        intruders = loadIntruders();

        if (intruders.size() > 0) {
            rvIntruders.setVisibility(View.VISIBLE);
            lblIntrusion.setVisibility(View.GONE);
        } else {
            rvIntruders.setVisibility(View.GONE);
            lblIntrusion.setVisibility(View.VISIBLE);
        }

        SelectionHandler selectionHandler = new SelectionHandler();
        positionRestorer = new PositionRestorer();
        // The adapter calls back into this fragment through selectionHandler and positionRestorer.
        adapter = new IntruderAdapter(activity, intruders, selectionHandler, positionRestorer);
        AnimationAdapter rvAdapter = new AnimationAdapter(adapter);
        // The RecyclerView holds this 500 ms animation wrapper, while the rest of this class calls
        // IntruderAdapter directly.
        rvAdapter.setDuration(500);
        rvIntruders.setAdapter(rvAdapter);
    }

    /**
     * Maps each row onto a KeyedItem: title is the PHOTO path, key is INTRUSION_TIME, content is
     * INTRUSION_TYPE, link is PATTERN and image is the PHOTO path as well. No rows gives an empty list,
     * which setupList shows as the lblIntrusion placeholder.
     */
    ArrayList<KeyedItem> loadIntruders() {
        ArrayList<KeyedItem> items = new ArrayList<>();

        // The query runs between beginTransaction and endTransaction on the writable database, and
        // the cursor is read after the transaction has ended.
        database.getWritableDatabase().beginTransaction();
        Cursor cursor = database.getWritableDatabase().rawQuery("select * from tbl_intruders order by INTRUSION_TIME DESC", null);

        database.getWritableDatabase().setTransactionSuccessful();
        database.getWritableDatabase().endTransaction();

        if (cursor.getCount() > 0) {
            // The cursor starts before the first row, so each moveToNext advances one row, and
            // iteration i reads the (i+1)th newest intrusion; reading stops after getCount rows.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToNext();
                KeyedItem item = new KeyedItem();

                item.title = cursor.getString(cursor.getColumnIndex("PHOTO"));
                item.key = cursor.getString(cursor.getColumnIndex("INTRUSION_TIME"));
                item.content = cursor.getString(cursor.getColumnIndex("INTRUSION_TYPE"));
                item.link = cursor.getString(cursor.getColumnIndex("PATTERN"));
                item.image = cursor.getString(cursor.getColumnIndex("PHOTO"));

                items.add(item);
            }
        }
        cursor.close();

        return items;
    }

    /**
     * Pops up the selection menu anchored on v, which is the selected-count label, and shows only
     * the option that flips allSelected.
     */
    void showSelectMenu(View v) {
        final PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.getMenuInflater().inflate(R.menu.selectall_menu, popupMenu.getMenu());

        if (allSelected) {
            popupMenu.getMenu().findItem(R.id.select_all).setVisible(false);
            popupMenu.getMenu().findItem(R.id.deselect_all).setVisible(true);
        } else {
            popupMenu.getMenu().findItem(R.id.select_all).setVisible(true);
            popupMenu.getMenu().findItem(R.id.deselect_all).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Select all marks every item "yes" and copies the list into selectedIntruders, so
                // with 3 intruders the bar reads "3 Selected".
                if (item.getItemId() == R.id.select_all) {
                    AppUtils.logDebug(item + " clicked");
                    allSelected = true;
                    popupMenu.getMenu().findItem(R.id.select_all).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.deselect_all).setVisible(true);
                    AppUtils.logDebug("AlbumBean.size(): " + intruders.size());
                    for (KeyedItem intruder : intruders) {
                        intruder.status = "yes";
                    }
                    adapter.setIntrusions(intruders);
                    adapter.notifyDataSetChanged();
                    // ArrayList.clone is shallow: both lists hold the same KeyedItem objects, so a
                    // status change on an item shows in both lists, but removing an item from one
                    // list does not remove it from the other.
                    selectedIntruders = (ArrayList<KeyedItem>) intruders.clone();
                    updateSelectionBar(intruders);
                } else if (item.getItemId() == R.id.deselect_all) {
                    AppUtils.logDebug(item + " clicked");
                    allSelected = false;
                    popupMenu.getMenu().findItem(R.id.select_all).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.deselect_all).setVisible(false);
                    AppUtils.logDebug("lstAlbumMediaBeen.size(): " + intruders.size());
                    for (KeyedItem intruder : intruders) {
                        intruder.status = "no";
                    }
                    adapter.setIntrusions(intruders);
                    adapter.notifyDataSetChanged();
                    // Emptying the list makes updateSelectionBar hide the bar and switch the
                    // adapter's selection mode off.
                    selectedIntruders.clear();
                    updateSelectionBar(intruders);
                } else {
                    AppUtils.logDebug(item + " clicked");
                }
                // Returns true for every item id, including ids it does not recognise, so each
                // click is consumed.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Builds the bar from selectedIntruders alone: a non-empty list shows the black bar with "N
     * Selected", and an empty one hides it and turns selection mode off without a notify call.
     */
    void updateSelectionBar(ArrayList<KeyedItem> datedIntruders) {
        if (selectedIntruders.size() > 0) {
            rytSelectionBar.setVisibility(View.VISIBLE);
            rytSelectionBar.setBackgroundColor(resources.getColor(R.color.black));
            lblAlbumSelectedCount.setText(selectedIntruders.size() + " Selected");
        } else {
            rytSelectionBar.setVisibility(View.GONE);
            lblAlbumSelectedCount.setText("");
            adapter.setSelectionMode(false);
        }
    }

    /**
     * The adapter calls this with the full item list, and selectedIntruders is rebuilt from
     * scratch each time; for example, statuses [yes, no, yes] give "2 Selected".
     */
    class SelectionHandler implements IntruderSaveCallback {
        @Override
        public void onSelectionChanged(ArrayList<KeyedItem> intruders) {
            Iterator<KeyedItem> iterator = intruders.iterator();
            selectedIntruders.clear();
            while (iterator.hasNext()) {
                KeyedItem intruder = iterator.next();
                // status must be non-null here because equals is called on it; any value other
                // than "yes" counts as unselected.
                if (intruder.status.equals("yes")) {
                    selectedIntruders.add(intruder);
                }
            }

            if (selectedIntruders.size() > 0) {
                rytSelectionBar.setVisibility(View.VISIBLE);
                rytSelectionBar.setBackgroundColor(resources.getColor(R.color.black));
                lblAlbumSelectedCount.setText(selectedIntruders.size() + " Selected");
            } else {
                rytSelectionBar.setVisibility(View.GONE);
                lblAlbumSelectedCount.setText("");
                adapter.setSelectionMode(false);
                // Unlike updateSelectionBar, this branch also calls notifyDataSetChanged, so the
                // rows redraw without selection mode.
                adapter.notifyDataSetChanged();
            }
        }
    }

    class PositionRestorer implements IntruderOpenCallback {
        @Override
        public void onOpen(Bundle bundle) {
            // A bundle without a "pos" key leaves selectedPosition unchanged.
            if (bundle.containsKey("pos"))
                selectedPosition = bundle.getInt("pos");
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.frmBack:
                    // The back button pops the activity's fragment back stack.
                    activity.getFragmentManager().popBackStack();
                    break;
                case R.id.imgDelete:
                    // Deletes the selected items one at a time: first the database row matched by
                    // INTRUSION_TIME, then the entry in intruders, then the photo file at
                    // item.title.
                    for (Iterator<KeyedItem> itr = selectedIntruders.iterator(); itr.hasNext(); ) {
                        final KeyedItem item = itr.next();
                        // This string is only logged; the delete below binds item.key as a
                        // parameter instead.
                        String query = "delete from tbl_intruders where INTRUSION_TIME = '" + item.key + "'";
                        AppUtils.logDebug("delete_query: " + query);
                        // Each row is deleted in its own transaction.
                        database.getWritableDatabase().beginTransaction();
                        database.getWritableDatabase().delete("tbl_intruders", "INTRUSION_TIME=?", new String[]{item.key});
                        database.getWritableDatabase().setTransactionSuccessful();
                        database.getWritableDatabase().endTransaction();

                        // The item must still be in intruders; indexOf returning -1 would make
                        // remove throw. Its position is taken once, before the removal, for both.
                        int position = intruders.indexOf(item);
                        intruders.remove(position);
                        adapter.setIntrusions(intruders);
                        adapter.setSelectionMode(false);
                        adapter.notifyItemRemoved(position);

                        // The bar is hidden after every deletion, and the list or the placeholder
                        // is shown again based on the remaining count; deleting the only item, for
                        // example, shows lblIntrusion.
                        rytSelectionBar.setVisibility(View.GONE);
                        lblAlbumSelectedCount.setText("");

                        if (intruders.size() > 0) {
                            rvIntruders.setVisibility(View.VISIBLE);
                            lblIntrusion.setVisibility(View.GONE);
                        } else {
                            rvIntruders.setVisibility(View.GONE);
                            lblIntrusion.setVisibility(View.VISIBLE);
                        }

                        // The photo is removed after its row, and a path that does not exist is
                        // skipped.
                        File file = new File(item.title);
                        if (file.exists())
                            file.delete();
                    }
                    break;
                case R.id.lblAlbumSelectedCount:
                    showSelectMenu(view);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Consumes back-key ACTION_UP events and every event that is not ACTION_UP; only an ACTION_UP
     * from another key returns false.
     */
    class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(final View view, int keyCode, KeyEvent keyEvent) {
            boolean handled = true;
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (adapter != null && adapter.isSelectionMode()) {
                        // Leave selection mode instead of navigating back
                        rytSelectionBar.setVisibility(View.GONE);
                        // Gives the adapter newly loaded items in place of the in-memory list,
                        // while the intruders field itself keeps its old contents.
                        adapter.setIntrusions(loadIntruders());
                        adapter.setSelectionMode(false);
                        adapter.notifyDataSetChanged();
                        // The listener is removed and put back after 1000 ms, so another back
                        // press within that second is not handled by this listener.
                        view.setOnKeyListener(null);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setOnKeyListener(new BackKeyListener());
                            }
                        }, 1000);
                        AppUtils.logDebug("Alert album if");
                    } else {
                        AppUtils.logDebug("Alert album else");
                        // When not in selection mode, back navigation goes to the activity's
                        // onBackPressed.
                        activity.onBackPressed();
                    }
                } else {
                    handled = false;
                }
            }
            return handled;
        }
    }
}
