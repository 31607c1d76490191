/*
 * Fills a staggered RecyclerView feed from one SQLite query that joins QUESTS with COMMON, and
 * turns each result row into one of five card kinds (quest, yes/no vote, collection or blog shelf,
 * ad, video), followed by one footer position. The adapter keeps a single Cursor that all methods
 * share: getItemViewType moves it to a position to classify the row, onBindViewHolder reads the
 * row's columns, and click handlers move it again to their holder's current position before
 * reading. Images are loaded with Picasso and tagged with the context, and card clicks open
 * detail, web, search or video screens, some after sending an analytics event. Saving goes through
 * SaveClickListener and SaveResultCallback, and voting goes through AppUtils.VoteTask, whose
 * results are posted through the handler. refreshCursor and updateRange re-run the query and tell
 * the RecyclerView what changed.
 */
package app.velsavio;

import android.app.Activity;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.velsavio.database.DatabaseManager;
import app.velsavio.model.CommonItem;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.json.JSONException;
import org.json.JSONObject;
import errors.reporting.core.ErrorLogger;

/**
 * Item positions map one to one onto cursor rows, with one extra position after the last row for
 * the footer.
 */
class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * The one result set that every bind, view-type lookup and click reads; refreshCursor and
     * updateRange replace it with a fresh query result, and its current row moves whenever any of
     * these code paths calls moveToPosition.
     */
    Cursor cursor;
    private final SQLiteDatabase database;
    /**
     * Handler through which vote results are posted before they touch views; it is also passed to
     * AppUtils.QuestUnsaver when a quest is unsaved.
     */
    Handler handler;
    /**
     * With a LEFT JOIN, every QUESTS row appears at least once even when COMMON has no matching
     * QUEST_ID (its COMMON columns are then null), and a quest with several matching COMMON rows
     * appears once per match.
     */
    private String query = "SELECT * FROM QUESTS q LEFT JOIN COMMON c ON q.QUEST_ID = c.QUEST_ID";

    /**
     * Opens the database through the DatabaseManager singleton and runs the query right away, so
     * getItemCount has rows before the first layout pass.
     */
    FeedAdapter(Context context, Handler handler) {
        this.context = context;
        database = DatabaseManager.getInstance().open();
        cursor = database.rawQuery(query, null);
        this.handler = handler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Chooses a layout and holder from the int that getItemViewType returned; each ViewType
        // constant and VIDEO must map to exactly one branch here.
        RecyclerView.ViewHolder viewHolder = null;
        View itemView;
        if (viewType == ViewType.FOOTER) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_footer, viewGroup, false);
            viewHolder = new FooterViewHolder(itemView);
        } else if (viewType == ViewType.QUEST) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_quest, viewGroup, false);
            viewHolder = new QuestViewHolder(itemView);
        } else if (viewType == ViewType.YAYNAY) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_quest_yaynay, viewGroup, false);
            viewHolder = new YayNayViewHolder(itemView);
        } else if (viewType == ViewType.COLLECTION) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_quest_collection, viewGroup, false);
            viewHolder = new CollectionViewHolder(itemView);
        } else if (viewType == ViewType.AD_ITEM) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_quest_ad, viewGroup, false);
            viewHolder = new AdViewHolder(itemView);
        } else if(viewType == VIDEO){
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_quest_video, viewGroup, false);
            viewHolder = new VideoViewHolder(itemView);
        } else {
            // Any view type that getItemViewType cannot produce ends here with an exception
            // instead of a null holder.
            throw new IllegalArgumentException("Invalid ViewType: " + viewType);
        }
        return viewHolder;
    }

    /**
     * Replaces the cursor with a new run of the same query and redraws every position, for when
     * rows may have changed anywhere in the tables.
     */
    public void refreshCursor() {
        cursor = database.rawQuery(query, null);
        notifyDataSetChanged();
    }

    /**
     * Five cursor rows give six positions, 0 to 5, with 5 as the footer; a null or empty cursor
     * gives zero positions, so no footer is shown then.
     */
    @Override
    public int getItemCount() {
        // one extra row for the footer
        return (cursor!= null && cursor.getCount() >= 1) ? cursor.getCount() + 1 : 0;
    }

    /**
     * Holds the views of a video card; the visit text and icon are looked up only as locals and
     * are not kept.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout cardView;
        TextView descriptionText;
        RoundedImageView image;
        FrameLayout imageFrame;

        public VideoViewHolder(View v) {
            super(v);
            imageFrame = (FrameLayout) v.findViewById(R.id.imageFrame);
            cardView = (ConstraintLayout) v.findViewById(R.id.card_view);
            // These children are searched inside card_view, so their ids must sit under that view
            // in the layout or the fields end up null.
            descriptionText = (TextView) cardView.findViewById(R.id.descriptionTextView);
            image = (RoundedImageView) cardView.findViewById(R.id.imageView);
            TextView visitText = (TextView) cardView.findViewById(R.id.visitTextView);
            ImageView icon = (ImageView) cardView.findViewById(R.id.iconImage);
        }
    }

    /**
     * Holds the views of an ad card: a description line taken from USER_HANDLE, a visit label
     * taken from EXTRA, and a sized image frame.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout cardView;
        TextView visitText, descriptionText;
        FrameLayout imageFrame;
        RoundedImageView image;

        public AdViewHolder(View v) {
            super(v);
            cardView = (ConstraintLayout) v.findViewById(R.id.card_view);
            imageFrame = (FrameLayout) v.findViewById(R.id.imageFrame);
            image = (RoundedImageView) cardView.findViewById(R.id.imageView);
            visitText = (TextView) cardView.findViewById(R.id.visitTextView);
            descriptionText = (TextView) cardView.findViewById(R.id.descriptionTextView);
        }
    }

    /**
     * Fills a holder by checking its class, not the view type, so the holder class chosen in
     * onCreateViewHolder decides which branch runs; a holder that matches none of the card classes
     * is the footer.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuestViewHolder) {
            final QuestViewHolder questViewHolder = (QuestViewHolder) holder;

            // Item values for quest cards come from a CommonItem built from the cursor and this
            // position, while later steps read some columns from the cursor directly.
            final CommonItem item = new CommonItem(cursor, position);

            View.OnClickListener saveListener = new SaveClickListener(this, item, questViewHolder);
            questViewHolder.descriptionText.setText(item.getDescription());
            questViewHolder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
            questViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The cursor is shared and other binds may have moved it since this card was
                    // bound, so it is moved to the holder's current adapter position before
                    // QUEST_ID and _id are read.
                    cursor.moveToPosition(holder.getAdapterPosition());
                    context.startActivity(new Intent(context, QuestDetailsActivity.class)
                            .putExtra("table", "QUESTS")
                            .putExtra("tags", "")
                            .putExtra("quest_id", cursor.getString(cursor.getColumnIndex("QUEST_ID")))
                            .putExtra("localId", cursor.getString(cursor.getColumnIndex("_id")))
                            .putExtra("position", holder.getAdapterPosition())
                            .putExtra("page", "home")
                    );
                }
            });
            // View count text comes straight from the item with no formatting.
            questViewHolder.viewsText.setText(item.getNumberOfViews());
            questViewHolder.saveButton.setOnClickListener(saveListener);

            // A null follow status ends the bind here, so the save icon, image, frame height and
            // finds count below are only set for rows that carry a status.
            if(item.getUserFollowStatus() == null) {
                Log.d("heys", item.getDescription());
                return;
            } else
            {
                // Status "1" shows the green saved icon and tags the button "saved"; any other
                // value shows the plain icon and tags it "unsaved".
                if (item.getUserFollowStatus().equals("1")) {
                    questViewHolder.saveButton.setImageDrawable(context.getResources().getDrawable(R.drawable.saveicongreen));
                    questViewHolder.saveButton.setTag("saved");
                } else {
                    questViewHolder.saveButton.setImageDrawable(context.getResources().getDrawable(R.drawable.save_icon));
                    questViewHolder.saveButton.setTag("unsaved");
                }
            }

            // Scales the image height to the screen width while keeping its aspect ratio, with
            // dpToPx(200) as the floor; for example, a width of 360, an image of 720 by 1080 gives
            // 360 / 720 * 1080 = 540, while 1000 by 400 gives 144, which is raised to dpToPx(200).
            // A non-numeric size throws NumberFormatException, and a width of "0" gives Infinity,
            // which the int cast turns into Integer.MAX_VALUE.
            float fheight = AppUtils.getScreenWidthDp(context) / Float.valueOf(item.getImageWidth()) * Float.valueOf(item.getImageHeight());
            if (fheight < AppUtils.dpToPx(200, context)) {
                fheight = AppUtils.dpToPx(200, context);
            }
            ViewGroup.LayoutParams params = questViewHolder.imageFrame.getLayoutParams();
            params.height = (int) fheight;
            questViewHolder.imageFrame.setLayoutParams(params);
            String url = item.getImage();
            // smaller preview variant of the image
            String picVer;
            if (url.contains("media.example")) {
                picVer = url + "/web";
            } else {
                // Puts "_notif" before the last dot, so ".../photo.jpg" becomes
                // ".../photo_notif.jpg"; a URL with no dot at all makes lastIndexOf return -1 and
                // substring throw.
                picVer = url.substring(0, url.lastIndexOf('.')) + "_notif" + url.substring(url.lastIndexOf('.'));
            }

            // When useOriginalImages is set, the full image is loaded directly and the preview
            // step is skipped.
            if (VelsaVioApplication.useOriginalImages) {
                RequestCreator requestCreator = Picasso.with(context).load(url);
                // Tagging requests with the context lets Picasso pause, resume or cancel all of
                // this screen's loads together.
                requestCreator.tag(context);
                requestCreator.into(questViewHolder.image);
            } else {
                // The preview is loaded without fading and passed through ImageTransform before
                // the full image replaces it.
                RequestCreator requestCreator = Picasso.with(context).load(picVer);

                requestCreator.tag(context);
                requestCreator.noFade();
                requestCreator.transform(new ImageTransform(context));
                // after the preview, load the original image over it
                requestCreator.into(questViewHolder.image, new Callback() {
                    @Override
                    public void onSuccess() {
                        RequestCreator requestCreator1 = Picasso.with(context).load(url);
                        requestCreator1.tag(context);
                        // The drawable now in the view, normally the preview just loaded, is used
                        // as the placeholder, so it stays visible until the full image arrives.
                        requestCreator1.placeholder(questViewHolder.image.getDrawable());
                        requestCreator1.into(questViewHolder.image);
                    }

                    @Override
                    public void onError() {
                        RequestCreator requestCreator1 = Picasso.with(context).load(url);
                        requestCreator1.tag(context);
                        requestCreator1.placeholder(questViewHolder.image.getDrawable());
                        requestCreator1.into(questViewHolder.image);
                    }
                });
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };

            // The save button is shown and given the same listener again, which keeps it visible
            // even if a recycled view had it hidden.
            questViewHolder.saveButton.setVisibility(View.VISIBLE);
            questViewHolder.saveButton.setOnClickListener(saveListener);

            // Read from the cursor rather than the item, so this depends on the cursor still being
            // on this row; a null value throws on equals.
            String findCt = cursor.getString(cursor.getColumnIndex("NUMBER_OF_FINDS"));
            // "1" gives "1 Answer", "0" gives "Needs help (0 Answers)", and any other value such
            // as "12" gives "12 Answers".
            questViewHolder.findsCount.setText(findCt.equals("1") ? "1 Answer" :
                            findCt.equals("0") ? "Needs help (0 Answers)" :
                                    findCt + " Answers");
            questViewHolder.findsCount.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.hangericon), null, null, null);
        } else if (holder instanceof YayNayViewHolder){
            // Yes/no cards share the quest layout logic for text, click, height and images, then
            // add a vote box or result bars depending on whether the user has already voted.
            final YayNayViewHolder yayNayViewHolder = (YayNayViewHolder) holder;
            final CommonItem item = new CommonItem(cursor, position);
            yayNayViewHolder.descriptionText.setText(item.getDescription());
            yayNayViewHolder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);


            yayNayViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Moved for the same reason as the quest card: the shared cursor may sit on
                    // another row by click time.
                    cursor.moveToPosition(holder.getAdapterPosition());
                    context.startActivity(new Intent(context, QuestDetailsActivity.class)
                            .putExtra("table", "QUESTS")
                            .putExtra("tags", "")
                            .putExtra("quest_id", cursor.getString(cursor.getColumnIndex("QUEST_ID")))
                            .putExtra("localId", cursor.getString(cursor.getColumnIndex("_id")))
                            .putExtra("position", holder.getAdapterPosition())
                            .putExtra("page", "home")
                    );
                }
            });
            yayNayViewHolder.viewsText.setText(item.getNumberOfViews());


            // Same early exit as quest cards: without a follow status neither the image nor the
            // vote state below is set.
            if(item.getUserFollowStatus() == null) {
                Log.d("heys", item.getDescription());
                return;
            }

            // Same height rule as quest cards: screen width divided by image width, times image
            // height, never below dpToPx(200).
            float fheight = AppUtils.getScreenWidthDp(context) / Float.valueOf(item.getImageWidth()) * Float.valueOf(item.getImageHeight());
            if (fheight < AppUtils.dpToPx(200, context)) {
                fheight = AppUtils.dpToPx(200, context);
            }
            ViewGroup.LayoutParams params = yayNayViewHolder.imageFrame.getLayoutParams();
            params.height = (int) fheight;
            yayNayViewHolder.imageFrame.setLayoutParams(params);
            String url = item.getImage();
            // smaller preview variant of the image
            String picVer;
            // Preview URL follows the same rule as quest cards: "/web" appended for these hosts,
            // otherwise "_notif" before the extension.
            if (url.contains("media.example")) {
                picVer = url + "/web";
            } else {
                picVer = url.substring(0, url.lastIndexOf('.')) + "_notif" + url.substring(url.lastIndexOf('.'));
            }

            if (VelsaVioApplication.useOriginalImages) {
                RequestCreator requestCreator = Picasso.with(context).load(url);
                requestCreator.tag(context);
                requestCreator.into(yayNayViewHolder.image);
            } else {
                RequestCreator requestCreator = Picasso.with(context).load(picVer);

                requestCreator.tag(context);
                requestCreator.noFade();
                requestCreator.transform(new ImageTransform(context));
                // after the preview, load the original image over it
                requestCreator.into(yayNayViewHolder.image, new Callback() {
                    @Override
                    public void onSuccess() {
                        RequestCreator requestCreator1 = Picasso.with(context).load(url);
                        requestCreator1.tag(context);
                        requestCreator1.placeholder(yayNayViewHolder.image.getDrawable());
                        requestCreator1.into(yayNayViewHolder.image);
                    }

                    @Override
                    public void onError() {
                        RequestCreator requestCreator1 = Picasso.with(context).load(url);
                        requestCreator1.tag(context);
                        requestCreator1.placeholder(yayNayViewHolder.image.getDrawable());
                        requestCreator1.into(yayNayViewHolder.image);
                    }
                });
            }

            // One listener serves both buttons; which one was tapped is told apart by comparing
            // the clicked view with yesButton.
            View.OnClickListener voteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The vote box is hidden at once, before the task reports, so the user cannot
                    // vote twice.
                    yayNayViewHolder.voteBox.setVisibility(View.INVISIBLE);
                    // Passes true for a tap on yesButton and false for noButton, along with the
                    // quest id and "home" as the page name.
                    new AppUtils.VoteTask(context, v.equals(yayNayViewHolder.yesButton), item.getQuestId(), "home", new AppUtils.VoteTask.VoteCallback() {
                        @Override
                        public void onResult(boolean status, final int yayper,final int nayper, final int type1Count, final int type2Count) {
                            if (status) {
                                // The view changes are posted to the handler so they run on that
                                // handler's thread rather than wherever the callback is invoked.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        yayNayViewHolder.voteLoader.setVisibility(View.VISIBLE);
                                        // Animates from the bar's current measured width to the
                                        // returned percentage over 1000 ms.
                                        ValueAnimator yayAnimator = ValueAnimator.ofInt(yayNayViewHolder.yayProgress.getMeasuredWidth(), (yayper));
                                        yayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int value = (Integer) valueAnimator.getAnimatedValue();
                                                ViewGroup.LayoutParams layoutParams = yayNayViewHolder.yayProgress.getLayoutParams();
                                                // Each animated value becomes 2.5 px per percent, so
                                                // 40 percent ends at a width of 100 and the label
                                                // shows "40%".
                                                layoutParams.width = (int) (value * 2.5);
                                                // A zero result keeps a 2 px sliver instead of a bar
                                                // scaled from the animated value.
                                                if(yayper == 0) {
                                                    layoutParams.width = 2;
                                                }
                                                yayNayViewHolder.yayProgressText.setText(value + "%");
                                                yayNayViewHolder.yayProgress.setLayoutParams(layoutParams);
                                            }
                                        });
                                        yayAnimator.setDuration(1000);
                                        ValueAnimator nayAnimator = ValueAnimator.ofInt(yayNayViewHolder.nayProgress.getMeasuredWidth(), (nayper));
                                        nayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int value = (Integer) valueAnimator.getAnimatedValue();
                                                ViewGroup.LayoutParams layoutParams = yayNayViewHolder.nayProgress.getLayoutParams();
                                                layoutParams.width = (int) (value * 2.5);
                                                if(nayper == 0) {
                                                    layoutParams.width = 2;
                                                }
                                                yayNayViewHolder.nayProgressText.setText(value + "%");
                                                yayNayViewHolder.nayProgress.setLayoutParams(layoutParams);

                                            }
                                        });
                                        nayAnimator.setDuration(1000);
                                        // Both bars run at the same time, and the total is set at
                                        // once from the two counts returned by the task, for
                                        // example 3 and 4 give "7 Votes".
                                        yayAnimator.start();
                                        nayAnimator.start();
                                        yayNayViewHolder.findsCount.setText((type1Count + type2Count) + " Votes");
                                    }
                                });
                            } else {
                                // A failed vote only shows a snackbar; the vote box stays hidden
                                // after the tap.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showSnackbar(holder.itemView,"Network error",false);
                                    }
                                });
                            }
                        }
                    });
                }
            };
            // Any vote status other than "0" counts as already voted: the loader and result bars
            // are shown and the vote box is hidden.
            if(!item.getUserVoteStatus().equals("0")) {
                yayNayViewHolder.voteLoader.setVisibility(View.VISIBLE);
                yayNayViewHolder.voteBox.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams yayLayoutParams = yayNayViewHolder.yayProgress.getLayoutParams();
                // Width is 2.5 px per percent with a minimum of 3, so 60 percent gives 150 and 1
                // percent gives 2, raised to 3; a non-numeric percent throws
                // NumberFormatException.
                int yaywidth = (int) (Integer.parseInt(item.getYayPercent()) * 2.5);
                yayLayoutParams.width = (yaywidth < 3) ? 3 : yaywidth;
                yayNayViewHolder.yayProgress.setLayoutParams(yayLayoutParams);
                yayNayViewHolder.yayProgressText.setText(item.getYayPercent() + "%");
                yayNayViewHolder.nayProgressText.setText(item.getNayPercent() + "%");
                ViewGroup.LayoutParams nayLayoutParams = yayNayViewHolder.nayProgress.getLayoutParams();
                int naywidth = (int) (Integer.parseInt(item.getNayPercent()) * 2.5);
                nayLayoutParams.width = (naywidth < 3) ? 3 : naywidth;
                yayNayViewHolder.nayProgress.setLayoutParams(nayLayoutParams);

            } else {
                // Not voted yet: bars are reset to zero width and "0" text, since a recycled view
                // may still show another card's results, and both buttons are enabled and wired.
                yayNayViewHolder.voteBox.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams yayLayoutParams = yayNayViewHolder.yayProgress.getLayoutParams();
                yayLayoutParams.width = 0;
                yayNayViewHolder.yayProgress.setLayoutParams(yayLayoutParams);
                yayNayViewHolder.yayProgressText.setText("0");
                ViewGroup.LayoutParams nayLayoutParams = yayNayViewHolder.nayProgress.getLayoutParams();
                nayLayoutParams.width = 0;
                yayNayViewHolder.nayProgress.setLayoutParams(nayLayoutParams);
                yayNayViewHolder.nayProgressText.setText("0");
                yayNayViewHolder.voteLoader.setVisibility(View.INVISIBLE);
                yayNayViewHolder.yesButton.setEnabled(true);
                yayNayViewHolder.noButton.setEnabled(true);
                yayNayViewHolder.yesButton.setOnClickListener(voteListener);
                yayNayViewHolder.noButton.setOnClickListener(voteListener);
                TextView yay_text = (TextView) yayNayViewHolder.yesButton.findViewById(R.id.yay);
                TextView nay_text = (TextView) yayNayViewHolder.noButton.findViewById(R.id.nay);
                yay_text.setText("YAY");
                nay_text.setText("NAY");

            }

            // Sums type1_count and type2_count from the cursor row, so "3" and "4" give "7 Votes";
            // this overwrites the total the vote callback may have set on a recycled view.
            yayNayViewHolder.findsCount.setText(Integer.parseInt(cursor.getString(cursor.getColumnIndex("type1_count"))) + Integer.parseInt(cursor.getString(cursor.getColumnIndex("type2_count")))+ " Votes");
            yayNayViewHolder.findsCount.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.yaynayhomepageicon), null, null, null);
        } else if (holder instanceof CollectionViewHolder) {

            // Collection cards serve two looks, chosen by whether the CLICK value contains "http".
            final CollectionViewHolder collectionViewHolder = (CollectionViewHolder) holder;
            final CommonItem item = new CommonItem(cursor, position);

            // A CLICK value containing "http" marks a blog shelf, which opens a web page; any
            // other value is treated as a search tag.
            boolean isBlogShelf = item.getClick().contains("http");

            // If the size cannot be parsed the height stays 0, and the floor below then applies in
            // full.
            float height = 0;
            try {
                float ratio = AppUtils.getScreenWidthDp(context)
                        / Float.valueOf(item.getImageWidth());
                height = ratio * Float.valueOf(item.getImageHeight());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            if (isBlogShelf) {
                collectionViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.blog_icon_copy));
                collectionViewHolder.descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                collectionViewHolder.descriptionText.setTypeface(Typeface.SANS_SERIF);
                collectionViewHolder.visitText.setText("READ MORE");
                // Blog shelves have a floor of dpToPx(200) and show the title in lower case.
                if (height < AppUtils.dpToPx(200, context)) {
                    height = AppUtils.dpToPx(200, context);
                }
                collectionViewHolder.descriptionText.setText(item.getTitle().toLowerCase());
            } else {
                collectionViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.collectionicon));
                collectionViewHolder.descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                collectionViewHolder.descriptionText.setTypeface(Typeface.MONOSPACE);
                collectionViewHolder.visitText.setText("VISIT COLLECTION");
                // Collections have a lower floor of dpToPx(150) and show the description in lower
                // case.
                if (height < AppUtils.dpToPx(150, context)) {
                    height = AppUtils.dpToPx(150, context);
                }
                collectionViewHolder.descriptionText.setText(item.getDescription().toLowerCase());
            }
            collectionViewHolder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
            Log.d("heys", item.getDescription());
            ViewGroup.LayoutParams layoutParams = collectionViewHolder.imageFrame.getLayoutParams();
            layoutParams.height = (int) height;

            collectionViewHolder.imageFrame.setLayoutParams(layoutParams);

            // The collection image is loaded directly at full size, with no preview step.
            RequestCreator requestCreator = Picasso.with(context)
                    .load(item.getImage());

            requestCreator.tag(context);
            requestCreator.into(collectionViewHolder.image);

            collectionViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blog links send a "BlogOpen" event with title, URL and page before opening
                    // the URL in WebViewActivity; a JSONException only skips the event.
                    if (item.getClick().contains("http")) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", item.getTitle());
                            jsonObject.put("url", item.getClick());
                            jsonObject.put("page", "home");
                            VelsaVioApplication.analytics.track("BlogOpen", jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        context.startActivity(new Intent(context,
                                WebViewActivity.class).putExtra("url",
                                item.getClick()));
                    } else {
                        // Non-link values are passed as the "tag" extra to SearchedActivity.
                        context.startActivity(new Intent(context,
                                SearchedActivity.class).putExtra(
                                "tag", item.getClick()));
                    }
                }
            });


            // preload the other images of the collection
            if(!isBlogShelf) {
                try {
                    // EXTRA holds a comma-separated list of image URLs that are fetched into
                    // Picasso's cache without a target; a null or bad value is printed and ignored
                    // so the bind still finishes.
                    String[] strings = cursor.getString(cursor.getColumnIndex("EXTRA")).split(",");
                    for (String string : strings) {
                        RequestCreator requestCreator1 = Picasso.with(context).load(string);
                        requestCreator1.fetch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (holder instanceof AdViewHolder) {
            // Ad cards read every value straight from the cursor, which this branch does not move,
            // so it relies on the cursor already being on this row.
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            // The click URL is read now and captured, so the later click opens this row's link.
            final String clickUrl = cursor.getString(cursor.getColumnIndex("CLICK"));
            adViewHolder.descriptionText.setText(cursor.getString(cursor.getColumnIndex("USER_HANDLE")));
            adViewHolder.visitText.setText(cursor.getString(cursor.getColumnIndex("EXTRA")));

            // Same aspect-ratio height as quest cards with the dpToPx(200) floor, but built from
            // the IMAGE_WIDTH and IMAGE_HEIGHT columns.
            float fheight = AppUtils.getScreenWidthDp(context) / Float.valueOf(cursor.getString(cursor.getColumnIndex("IMAGE_WIDTH"))) * Float.valueOf(cursor.getString(cursor.getColumnIndex("IMAGE_HEIGHT")));
            if (fheight < AppUtils.dpToPx(200, context)) {
                fheight = AppUtils.dpToPx(200, context);
            }
            ViewGroup.LayoutParams params = adViewHolder.imageFrame.getLayoutParams();
            params.height = (int) fheight;
            adViewHolder.imageFrame.setLayoutParams(params);

            adViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // The handle for the "AdOpen" event is read from the cursor when the click
                        // happens, not captured at bind time like the URL.
                        jsonObject.put("name", cursor.getString(cursor.getColumnIndex("USER_HANDLE")));
                        jsonObject.put("url", clickUrl);
                        jsonObject.put("page", "home");
                        VelsaVioApplication.analytics.track("AdOpen", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.startActivity(new Intent(context,
                            WebViewActivity.class).putExtra("url",
                            clickUrl));
                }
            });
            Picasso
                    .with(context)
                    .load(cursor.getString(cursor.getColumnIndex("IMAGE")))
                    .into(adViewHolder.image);
        } else if(holder instanceof VideoViewHolder) {
            // Video cards also read the cursor without moving it and capture their values as
            // finals for the click handler.
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // EXTRA is sent as "id" and as the event's video_id, while CLICK is passed to
            // VideoDetailActivity under the "video_id" extra.
            final String videoId = cursor.getString(cursor.getColumnIndex("EXTRA"));
            final String videoClick = cursor.getString(cursor.getColumnIndex("CLICK"));
            final String description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
            videoHolder.descriptionText.setText(description);
            videoHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("title", description);
                        jsonObject.put("video_id", videoId);
                        jsonObject.put("page", "home");
                        VelsaVioApplication.analytics.track("VideoOpen", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.startActivity(new Intent(context,
                            VideoDetailActivity.class).putExtra("title",
                            description).putExtra("video_id",
                            videoClick).putExtra("id", videoId));
                }
            });
            // 300 is the fallback when the size cannot be parsed and also the upper limit, in dp
            // before conversion.
            float height = 300;
            try {
                float ratio = AppUtils.getScreenWidthDp(context) / Float.valueOf(cursor.getString(cursor.getColumnIndex("IMAGE_WIDTH")));
                height = ratio * Float.valueOf(cursor.getString(cursor.getColumnIndex("IMAGE_HEIGHT")));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Caps the height, for example a width of 360 with a 640 by 360 image gives 202.5 and
            // is kept, while 360 by 720 gives 720 and is cut to 300.
            if (height > 300) {
                height = 300;
            }
            ViewGroup.LayoutParams layoutParams =  videoHolder.imageFrame.getLayoutParams();
            // Unlike the other cards, the height here is treated as dp and converted to pixels
            // only after the cap.
            layoutParams.height = (int) AppUtils.dpToPx(height, context);
            videoHolder.imageFrame.setLayoutParams(layoutParams);
            Picasso.with(context).load(cursor.getString(cursor.getColumnIndex("IMAGE"))).into(videoHolder.image);

        } else {
            // The footer gets a fixed 50 dp height and spans every column of the staggered grid
            // instead of a single column.
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(50, context));
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The last position is the footer unless it is position 0; for two cursor rows, positions 0
     * and 1 are cards and 2 is the footer. All other positions are classified from the cursor row.
     */
    @Override
    public int getItemViewType(int position) {
        // the last row is the footer
        if (position != 0 && position == getItemCount() - 1) {
            return ViewType.FOOTER;
        }

        // Leaves the shared cursor on this row, which later reads in onBindViewHolder rely on when
        // they do not move it themselves.
        cursor.moveToPosition(position);
        // Quest rows split on ITEM_RELATION: "6" gives a yes/no card and any other value a plain
        // quest card; a null IS_QUEST or ITEM_RELATION here is not caught.
        if (cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("Y")) {

            if(cursor.getString(cursor.getColumnIndex("ITEM_RELATION")).equals("6")) {
                return ViewType.YAYNAY;
            } else
            {
                return ViewType.QUEST;
            }
        } else {
            // For non-quest rows a missing or null ITEM_RELATION is swallowed and classification
            // falls through to the ad check.
            try {
                if(cursor.getString(cursor.getColumnIndex("ITEM_RELATION")).equals("video")){
                    return VIDEO;
                }
            } catch (Exception e){

            }
            // A non-empty USER_HANDLE marks an ad; an empty or null handle, the latter throwing
            // inside the try, leads to the collection type.
            try {
                if (!cursor.getString(cursor.getColumnIndex("USER_HANDLE"))
                        .isEmpty()) {
                    return ViewType.AD_ITEM;
                }
            } catch(Exception e) {

            }
        }
        // Any non-quest row that is neither video nor ad becomes a collection card.
        return ViewType.COLLECTION;
    }

    /**
     * Holds the views of a collection or blog shelf card, including the icon that is switched
     * between the two looks.
     */
    private class CollectionViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout cardView;
        TextView visitText, descriptionText;
        FrameLayout imageFrame;
        RoundedImageView image;
        ImageView icon;

        CollectionViewHolder(View v) {
            super(v);
            imageFrame = (FrameLayout) v.findViewById(R.id.imageFrame);
            cardView = (ConstraintLayout) v.findViewById(R.id.card_view);
            descriptionText = (TextView) cardView.findViewById(R.id.descriptionTextView);
            image = (RoundedImageView) cardView.findViewById(R.id.imageView);
            visitText = (TextView) cardView.findViewById(R.id.visitTextView);
            icon = (ImageView) cardView.findViewById(R.id.iconImage);
        }
    }

    /**
     * The footer needs no views of its own; its size is set in onBindViewHolder.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of a plain quest card; the save button is shared with SaveClickListener and
     * SaveResultCallback, which change its icon.
     */
    class QuestViewHolder extends RecyclerView.ViewHolder {
        FrameLayout imageFrame;
        RelativeLayout cardView;
        TextView descriptionText, viewsText;
        RoundedImageView image;
        ImageView saveButton;
        TextView findsCount;

        QuestViewHolder(View v) {
            super(v);
            imageFrame = (FrameLayout) v.findViewById(R.id.imageFrame);
            cardView = (RelativeLayout) v.findViewById(R.id.card_view);
            descriptionText = (TextView) cardView.findViewById(R.id.descriptionTextView);
            viewsText = (TextView) cardView.findViewById(R.id.viewsTextView);
            image = (RoundedImageView) cardView.findViewById(R.id.imageView);
            saveButton = (ImageView) cardView.findViewById(R.id.saveButtonImage);
            findsCount = (TextView) cardView.findViewById(R.id.findsCount);
        }
    }

    /**
     * Holds the views of a yes/no card: the vote buttons, the vote box that holds them, the loader
     * with the two result bars, and their percentage labels.
     */
    private class YayNayViewHolder extends RecyclerView.ViewHolder {
        FrameLayout imageFrame;
        RelativeLayout cardView, yesButton, noButton;
        TextView descriptionText, viewsText;
        RoundedImageView image;
        TextView findsCount;
        private final View voteBox;
        private final LinearLayout voteLoader;
        private final View yayProgress;
        private final View nayProgress;
        private final TextView yayProgressText;
        private final TextView nayProgressText;


        public YayNayViewHolder(View v) {
            super(v);
            yesButton = (RelativeLayout) v.findViewById(R.id.yesButton);
            noButton = (RelativeLayout) v.findViewById(R.id.noButton);
            imageFrame = (FrameLayout) v.findViewById(R.id.imageFrame);
            cardView = (RelativeLayout) v.findViewById(R.id.card_view);
            descriptionText = (TextView) cardView.findViewById(R.id.descriptionTextView);
            viewsText = (TextView) cardView.findViewById(R.id.viewsTextView);
            image = (RoundedImageView) cardView.findViewById(R.id.imageView);
            findsCount = (TextView) cardView.findViewById(R.id.findsCount);
            voteBox = cardView.findViewById(R.id.voteBox);
            voteLoader = (LinearLayout) cardView.findViewById(R.id.voteLoader);
            yayProgress = cardView.findViewById(R.id.yayProgress);
            nayProgress = cardView.findViewById(R.id.nayProgress);
            yayProgressText = (TextView) cardView.findViewById(R.id.yayProgressText);
            nayProgressText = (TextView) cardView.findViewById(R.id.nayProgressText);
        }
    }

    /**
     * Handles the save button of a quest card, keeping the adapter, item and holder it needs for
     * the unsave result.
     */
    class SaveClickListener implements View.OnClickListener {

        final CommonItem quest;

        final FeedAdapter adapter;

        final FeedAdapter.QuestViewHolder holder;

        SaveClickListener(FeedAdapter adapter, CommonItem quest, FeedAdapter.QuestViewHolder holder){
            this.adapter = adapter;
            this.quest = quest;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // A follow status of "1" means the quest is saved, so a tap unsaves it; any other
            // status opens the save form instead.
            if(quest.getUserFollowStatus().equals("1")) {
                new AppUtils.QuestUnsaver(quest, adapter.context, adapter.handler, new SaveResultCallback(this));
            }
            else {
                // The context is cast to Activity for the slide transition, so this adapter must
                // be built with an Activity context.
                adapter.context.startActivity(new Intent(adapter.context, SaveFormActivity.class).putExtra("page", "home").putExtra("quest", quest));
                ((Activity) adapter.context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        }

    }

    /**
     * Receives the unsave result and resets the card through the holder and item kept by the click
     * listener.
     */
    class SaveResultCallback implements AppUtils.QuestUnsaver.UnsaveCallback{

        final SaveClickListener clickListener;

        SaveResultCallback(SaveClickListener clickListener){
            this.clickListener = clickListener;
        }

        @Override
        public void onResult(boolean response) {
            // Runs the same way whatever the response value: the plain icon is shown and the
            // item's status is set to "0", so the next tap opens the save form.
            clickListener.holder.saveButton.setImageDrawable(clickListener.adapter.context.getResources().getDrawable(R.drawable.save_icon));
            clickListener.quest.setUserFollowStatus("0");
        }

    }

    /**
     * Ids returned by getItemViewType and matched in onCreateViewHolder; they must differ from
     * each other and from VIDEO.
     */
    private class ViewType {

        public static final int FOOTER = 2;
        public static final int QUEST = 1;
        public static final int YAYNAY = 6;
        public static final int COLLECTION = 3;
        public static final int AD_ITEM = 4;
    }

    /**
     * Video's view type id, kept outside ViewType but compared the same way.
     */
    private final int VIDEO = 7;

    /**
     * Re-runs the query and reports itemCount rows inserted starting at dataSetChangedAt; the
     * caller must pass values that match the rows the new cursor added, or RecyclerView's
     * positions drift from the cursor's.
     */
    public void updateRange(int dataSetChangedAt, int itemCount) {
        cursor = database.rawQuery(query, null);
        notifyItemRangeInserted(dataSetChangedAt, itemCount);
    }
}
