/*
 * Lists recorded intrusions in a RecyclerView. Each row shows a circular photo, the intrusion time
 * parsed from the item key and a label for the content type. Tapping the photo opens it in a
 * full-screen dialog and, when ads are enabled, shows a preloaded interstitial a second later. A
 * long press enters selection mode and flips the item's status between "yes" and "no". In that
 * mode row taps flip status too; otherwise they pass the position to the open callback. Each
 * status change hands the whole list to the save callback, and binding reuses one
 * SpannableStringBuilder for both labels, clearing it around each use.
 */
package com.belvivio.applock.intruder;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.belvivio.applock.R;
import com.belvivio.applock.callbacks.IntruderOpenCallback;
import com.belvivio.applock.callbacks.IntruderSaveCallback;
import com.belvivio.applock.entity.KeyedItem;
import com.belvivio.applock.ui.TouchImageView;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class IntruderAdapter extends RecyclerView.Adapter {
    /**
     * Reloaded through AppUtils.getTypeface on every bind.
     */
    Typeface boldFont, regularFont;
    ArrayList<KeyedItem> intrusions = new ArrayList<>();
    /**
     * selectionMode switches row taps from opening to toggling. selectable gates opening when not
     * selecting.
     */
    boolean selectionMode = false, selectable = true;
    Activity activity;
    Resources resources;
    IntruderSaveCallback saveCallback;
    IntruderOpenCallback openCallback;
    /**
     * Reuse works because setText with BufferType.SPANNABLE copies the text into a new Spannable,
     * so clearing the builder afterwards leaves the label intact.
     */
    SpannableStringBuilder textBuilder;

    /**
     * Created only when shouldShowAds is true at construction; otherwise it stays null.
     */
    private InterstitialAd interstitialAd;

    public IntruderAdapter(Activity activity, ArrayList<KeyedItem> intrusions, IntruderSaveCallback saveCallback, IntruderOpenCallback openCallback) {
        this.activity = activity;
        this.resources = activity.getResources();
        this.intrusions = intrusions;
        this.saveCallback = saveCallback;
        this.openCallback = openCallback;

        textBuilder = new SpannableStringBuilder();

        // Loading starts here so the ad has time to be ready before any photo is tapped. A
        // preference picks the test or live unit id.
        if (AppUtils.shouldShowAds()) {
            interstitialAd = new InterstitialAd(activity);
            if (AppPreferences.isTestAdsOnly(activity)) {
                interstitialAd.setAdUnitId(resources.getString(R.string.interstitial_test_ad_unit));
            } else {
                interstitialAd.setAdUnitId(resources.getString(R.string.interstitial_live_ad_unit));
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    public int getItemCount() {
        return intrusions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        IntruderViewHolder holder;
        holder = createIntruderHolder(parent, viewType);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindIntrusion((IntruderViewHolder) holder, position);
    }

    public void bindIntrusion(final IntruderViewHolder holder, final int position) {
        // Start from an empty builder in case an earlier bind left text or spans in it.
        textBuilder.clear();
        textBuilder.clearSpans();
        KeyedItem intruder = intrusions.get(position);
        // An empty path means no photo. The placeholder is shown and the photo frame's click
        // listener from an earlier bind is cleared.
        if (!intruder.image.equals("")) {
            // The photo is decoded as a bitmap, center-cropped and wrapped in a circular
            // RoundedBitmapDrawable. A file that fails to load shows the not-captured image.
            Glide.with(activity)
                    .load(Uri.fromFile(new File(intruder.image)))
                    .asBitmap()
                    .error(resources.getDrawable(R.drawable.image_not_captured))
                    .centerCrop()
                    .into(new BitmapImageViewTarget(holder.imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                            rounded.setCircular(true);
                            holder.imageView.setImageDrawable(rounded);
                        }
                    });
            // The photo frame carries the item so the click handler can open it full screen.
            holder.intruderButton.setTag(intruder);
            holder.intruderButton.setOnClickListener(new ClickListener());
        } else {
            holder.imageView.setImageDrawable(resources.getDrawable(R.drawable.image_not_captured));
            holder.intruderButton.setOnClickListener(null);
        }

        boldFont = AppUtils.getTypeface(activity, "fonts/roboto_medium.ttf");
        regularFont = AppUtils.getTypeface(activity, "fonts/roboto_regular.ttf");

        int white = resources.getColor(R.color.white);
        int red = resources.getColor(R.color.red);

        // The key is parsed as a long and formatted by AppUtils.formatDate with the pattern
        // dd-MM-yyyy HH:mm:ss. A key that is not a whole number makes parseLong throw, and this
        // bind does not catch it.
        String timeText = "Intrusion time: " + AppUtils.formatDate(Long.parseLong(intruder.key), "dd-MM-yyyy HH:mm:ss");
        SpannableString timeSpannable = new SpannableString(timeText);
        // The prefix "Intrusion time: " is 16 characters long. Characters 0 to 15 get the bold
        // font in red and characters 16 onward get the regular font in white. The family string is
        // empty because FontSpan sets the typeface object directly.
        timeSpannable.setSpan(new FontSpan("", boldFont), 0, "Intrusion time: ".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        timeSpannable.setSpan(new FontSpan("", regularFont), "Intrusion time: ".length(), timeText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        timeSpannable.setSpan(new ForegroundColorSpan(red), 0, "Intrusion time: ".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        timeSpannable.setSpan(new ForegroundColorSpan(white), "Intrusion time: ".length(), timeText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        textBuilder.append(timeSpannable);
        holder.timeLabel.setText(textBuilder, TextView.BufferType.SPANNABLE);

        textBuilder.clear();
        textBuilder.clearSpans();

        // Any content value other than the three known ones leaves the type empty. The label then
        // reads only the bold prefix, and the white span covers the empty range from 16 to 16.
        String event = "";
        if (intruder.content.equals("security_pattern")) {
            event = "Security pattern";
        } else if (intruder.content.equals("security_pin")) {
            event = "Security pin";
        } else if (intruder.content.equals("finger_print")) {
            event = "Finger print";
        }
        String eventText = "Intrusion type: " + event;
        SpannableString eventSpannable = new SpannableString(eventText);
        eventSpannable.setSpan(new FontSpan("", boldFont), 0, "Intrusion type: ".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        eventSpannable.setSpan(new FontSpan("", regularFont), "Intrusion type: ".length(), eventText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        eventSpannable.setSpan(new ForegroundColorSpan(red), 0, "Intrusion type: ".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        eventSpannable.setSpan(new ForegroundColorSpan(white), "Intrusion type: ".length(), eventText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textBuilder.append(eventSpannable);
        holder.typeLabel.setText(textBuilder, TextView.BufferType.SPANNABLE);

        textBuilder.clear();
        textBuilder.clearSpans();

        holder.rootLayout.setOnClickListener(new ClickListener());
        if (!selectionMode) {
            holder.rootLayout.setOnLongClickListener(new RootLongClickListener());
        }
        // The listeners read both tags. The plain tag holds the item, and the tag keyed by
        // R.id.frmIntruderRoot holds the position at bind time, so a list change needs a rebind to
        // keep that position current.
        holder.rootLayout.setTag(intruder);
        holder.rootLayout.setTag(R.id.frmIntruderRoot, position);
    }


    /**
     * Starts selection mode from a long press on a row and marks that row.
     */
    class RootLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.frmIntruderRoot:
                    AppUtils.logError("frmIntruderRoot onLongClick");

                    // pos is the bind-time position stored under the view id, and item is the
                    // tagged KeyedItem.
                    int pos = (Integer) v.getTag(v.getId());
                    KeyedItem item = (KeyedItem) v.getTag();
                    selectionMode = true;
                    // Status "no" becomes "yes" and any other value becomes "no", so a first long
                    // press on an unmarked row selects it. A null status throws.
                    if (item.status.equals("no")) {
                        item.status = "yes";
                    } else {
                        item.status = "no";
                    }
                    intrusions.set(pos, item);
                    saveCallback.onSelectionChanged(intrusions);
                    // The whole list is rebound rather than one row, since selection mode has just
                    // been entered.
                    notifyDataSetChanged();
                    break;

            }
            // Returning true consumes the event, so no click fires on release to undo the mark.
            return true;
        }

    }

    class ClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            int pos;
            KeyedItem item;
            Bundle bundle;
            switch (v.getId()) {
                case R.id.frmIntruder:
                    item = (KeyedItem) v.getTag();
                    showFullscreen(item);
                    if (AppUtils.shouldShowAds()) {
                        // After one second the interstitial is shown if it has finished loading;
                        // otherwise the miss is only logged.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (interstitialAd.isLoaded()) {
                                            interstitialAd.show();
                                        } else {
                                            AppUtils.logError("The interstitial wasn't loaded yet.");
                                        }
                                    }
                                });
                            }
                        }, 1000);
                    }
                    break;
                case R.id.frmIntruderRoot:
                    // In selection mode a tap toggles status like the long press, but rebinds only
                    // the tapped row.
                    if (selectionMode) {
                        pos = (Integer) v.getTag(v.getId());
                        item = (KeyedItem) v.getTag();
                        if (item.status.equals("no")) {
                            item.status = "yes";
                        } else {
                            item.status = "no";
                        }
                        intrusions.set(pos, item);
                        saveCallback.onSelectionChanged(intrusions);
                        notifyItemChanged(pos);
                    } else if (isSelectable()) {
                        bundle = new Bundle();
                        pos = (Integer) v.getTag(v.getId());
                        bundle.putInt("pos", pos);
                        openCallback.onOpen(bundle);
                    } else {
                        // When the adapter is not selectable, a tap opens nothing and only shows a
                        // wait toast.
                        AppUtils.showToast(activity, "Refreshing gallery, please wait");
                    }
                    break;
            }

        }
    }

    /**
     * Shows the intrusion photo fitted to the screen in a translucent, title-less dialog built
     * from the imageview layout with a TouchImageView. The view is white while loading and black
     * on failure, and it stays blank when the path is empty. The delete icon only cancels the
     * dialog.
     */
    void showFullscreen(final KeyedItem intruder) {
        activity.getResources().getDisplayMetrics();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#D9000000")));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.imageview, null);

        final TouchImageView imageView = (TouchImageView) view.findViewById(R.id.ivImageView);
        ImageView ivDelete = (ImageView) view.findViewById(R.id.imgDelete);

        if (!intruder.image.equals("")) {
            Glide.with(activity)
                    .load(Uri.fromFile(new File(intruder.image)))
                    .fitCenter()
                    .placeholder(new ColorDrawable(resources.getColor(R.color.white)))
                    .error(new ColorDrawable(resources.getColor(R.color.black)))
                    .crossFade()
                    .into(imageView);
        }

        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Only the reference is replaced. Callers must notify the adapter so rows rebind.
     */
    public void setIntrusions(ArrayList<KeyedItem> intrusions) {
        this.intrusions = intrusions;
    }

    /**
     * Does not rebind rows. The click listeners read the new value the next time they run.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * The view type is ignored, and every row uses inflate_intrusion.
     */
    public IntruderViewHolder createIntruderHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.inflate_intrusion, parent, false);
        IntruderViewHolder holder = new IntruderViewHolder(view);
        return holder;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean isSelectable() {
        return selectable;
    }


    /**
     * Caches the row views. intruderButton is the photo frame, and rootLayout is the whole row
     * that carries the tags.
     */
    public class IntruderViewHolder extends RecyclerView.ViewHolder {
        public TextView timeLabel, typeLabel;
        public ImageView imageView;
        public FrameLayout intruderButton, rootLayout;

        public IntruderViewHolder(View itemView) {
            super(itemView);
            intruderButton = (FrameLayout) itemView.findViewById(R.id.frmIntruder);
            rootLayout = (FrameLayout) itemView.findViewById(R.id.frmIntruderRoot);
            timeLabel = (TextView) itemView.findViewById(R.id.lblIntrusionTime);
            typeLabel = (TextView) itemView.findViewById(R.id.lblIntrusionType);
            imageView = (ImageView) itemView.findViewById(R.id.imgIntruder);
        }
    }

    /**
     * Applies a given Typeface object to a span, where TypefaceSpan alone only takes a family
     * name. It also fakes any bold or italic that the surrounding text had but the new font lacks.
     */
    public class FontSpan extends TypefaceSpan {
        private final Typeface typeface;

        public FontSpan(String family, Typeface typeface) {
            super(family);
            this.typeface = typeface;
        }

        private void applyTypeface(Paint paint, Typeface tf) {
            int styleToFake = 0;
            Typeface oldStyle = paint.getTypeface();

            int oldStyleValue = (oldStyle == null) ? 0 : oldStyle.getStyle();
            int desiredStyle = tf.getStyle();
            // fakeStyle keeps the style bits the current paint has and the new font does not.
            // Example: a bold-italic paint (3) and a bold font (1) give 3 & ~1 = 2, so only italic
            // is faked with a -0.25 skew. A normal paint (0) gives 0, and nothing is faked.
            int fakeStyle = oldStyleValue & ~desiredStyle;

            if ((fakeStyle & Typeface.BOLD) != 0) {
                styleToFake |= Typeface.BOLD;
            }

            if ((fakeStyle & Typeface.ITALIC) != 0) {
                styleToFake |= Typeface.ITALIC;
            }

            if ((styleToFake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((styleToFake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeface(ds, typeface);
        }

        /**
         * Applying the font for measuring as well as drawing keeps the measured text width equal
         * to the drawn width.
         */
        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, typeface);
        }
    }
}
