/*
 * Feeds a RecyclerView from a SQLite cursor over TRENDING (or SEARCHED) rows left-joined with
 * COMMON, turning each row into one of four card kinds plus a trailing footer. getItemViewType
 * moves the shared cursor to a row and picks the card from its IS_QUEST, USER_HANDLE and
 * ITEM_RELATION columns; onCreateViewHolder inflates the matching layout and onBindViewHolder
 * fills it from that row. Quest cards open QuestDetailsActivity and save or unsave through
 * SaveClickListener and SaveResultListener, while yay/nay cards send votes and animate the result
 * bars on the handler's thread. Collection and ad cards open a web page or a search. reload and
 * loadMore replace the cursor with a fresh query and notify the view.
 */
package app.velsavio;

import android.app.Activity;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import app.velsavio.database.DatabaseManager;
import app.velsavio.model.CommonItem;

/**
 * One adapter instance owns one cursor at a time and every bind and click reads from it, so code
 * that moves the cursor must move it back to the row it needs before reading columns.
 */
class TrendingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for inflating, resources, Picasso and starting activities; SaveClickListener casts it
     * to Activity, so it has to be one.
     */
    Context context;
    /**
     * The database comes from the shared DatabaseManager and stays open for the adapter's life;
     * the cursor is replaced by reload and loadMore, and getItemCount treats a null or empty
     * cursor as no items at all.
     */
    SQLiteDatabase database;
    Cursor cursor;

    /**
     * Vote results are posted through this handler before they touch any view.
     */
    Handler handler;

    /**
     * A left join keeps every list row even without a COMMON match, in which case the COMMON
     * columns come back null. table and tags go unchanged into every QuestDetailsActivity intent;
     * for the trending list tags stays empty.
     */
    private String query = "SELECT * FROM TRENDING q LEFT JOIN COMMON c ON q.QUEST_ID = c.QUEST_ID";
    private String table = "TRENDING";
    private String tags = "";
    TrendingFragment pages; // on the Explore tab: the Quests tab whose PageLoader stores TRENDING's pages

    /**
     * Opens the shared database and runs the TRENDING query at once, so the list has rows before
     * its first layout.
     */
    TrendingAdapter(Context context, Handler handler) {
        this.context = context;
        database = DatabaseManager.getInstance().open();
        cursor = database.rawQuery(query, null);
        this.handler = handler;
    }

    // the quests SearchedActivity stored in the SEARCHED table under this search
    TrendingAdapter(Context context, Handler handler, String searched) {
        // Delegating sets up the database and handler but also runs the TRENDING query; the query
        // is then swapped and reload replaces that cursor with the SEARCHED rows.
        this(context, handler);
        table = "SEARCHED";
        tags = searched;
        // sqlEscapeString wraps the tag in single quotes and doubles any quote inside it, so a
        // search for it's becomes 'it''s' in the SQL; ORDER BY q.ID returns rows in ascending ID
        // order.
        query = "SELECT * FROM SEARCHED q LEFT JOIN COMMON c ON q.QUEST_ID = c.QUEST_ID WHERE q.SEARCHED = " + DatabaseUtils.sqlEscapeString(searched) + " ORDER BY q.ID";
        reload();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These numbers match getItemViewType: 1 quest, 2 footer, 3 collection, 4 ad and
        // yayNayViewType (5) yay/nay; any other value throws.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_footer, parent, false);
            return new FooterHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_quest, parent, false);
            Log.d("hey", "create view holder");
            return new QuestHolder(view);
        } else if (viewType == yayNayViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_quest_yaynay, parent, false);
            return new YayNayHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_quest_collection, parent, false);
            return new CollectionHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_quest_ad, parent, false);
            return new AdHolder(view);
        } else
            throw new IllegalArgumentException("Invalid ViewType: " + viewType);
    }

    public void reload() {
        // Re-runs whichever query is current and redraws every item, whether or not the rows
        // changed.
        cursor = database.rawQuery(query, null);
        notifyDataSetChanged();
    }

    // shows the rows stored in TRENDING since the cursor was taken, or has the Quests tab fetch the next page
    public void loadMore() {
        Cursor latest = database.rawQuery(query, null);
        // Only a strictly larger row count counts as new data: 20 rows before and 30 now swaps in
        // the new cursor, while 20 and 20 (or fewer) closes the fresh cursor and asks pages for
        // the next page.
        if (cursor == null || latest.getCount() > cursor.getCount()) {
            cursor = latest;
            notifyDataSetChanged();
        } else {
            latest.close();
            // With pages unset nothing further happens and the list stays as it is.
            if (pages != null) pages.loadMore();
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer
        return cursor == null || cursor.getCount() < 1 ? 0 : cursor.getCount() + 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        // Dispatches on the holder's class rather than on the view type number; the final else
        // branch handles the footer.
        if (viewHolder instanceof QuestHolder) {
            final QuestHolder holder = (QuestHolder) viewHolder;
            // Later direct cursor reads in this branch, such as NUMBER_OF_FINDS, take whatever row
            // the cursor is on by then.
            final CommonItem item = new CommonItem(cursor, i);
            // The position sits in a one-element array the click listener captures; since other
            // binds move the shared cursor, the click moves it back to this position before
            // reading QUEST_ID and _id.
            final int[] currentPosition = new int[]{i};
            // A new listener per bind, tied to this item and holder, so a recycled holder's button
            // acts on the item it now shows.
            SaveClickListener saveListener = new SaveClickListener(this, item, holder);
            holder.descriptionText.setText(item.getDescription());
            holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cursor.moveToPosition(currentPosition[0]);
                    context.startActivity(new Intent(context, QuestDetailsActivity.class).putExtra("table", table).putExtra("tags", tags).putExtra("quest_id", cursor.getString(cursor.getColumnIndex("QUEST_ID"))).putExtra("localId", cursor.getString(cursor.getColumnIndex("_id"))).putExtra("position", currentPosition[0]));
                }
            });
            holder.viewsText.setText(item.getNumberOfViews());
            holder.saveButton.setOnClickListener(saveListener);
            // With no follow status the bind stops here, so the save icon, image height, image and
            // answer count keep what the recycled holder last showed.
            if (item.getUserFollowStatus() == null) {
                Log.d("heys", item.getDescription());
                return;
            }
            // The tag mirrors the icon: "1" is saved with the green icon, any other value unsaved.
            if (item.getUserFollowStatus().equals("1")) {
                holder.saveButton.setImageDrawable(context.getResources().getDrawable(R.drawable.saveicongreen));
                holder.saveButton.setTag("saved");
            } else {
                holder.saveButton.setImageDrawable(context.getResources().getDrawable(R.drawable.save_icon));
                holder.saveButton.setTag("unsaved");
            }

            // Scales the image height to the screen width, e.g. width 360 with a 720 by 1080 image
            // gives 360 / 720 * 1080 = 540, then raises it to 200 dp in pixels if smaller. Sizes
            // that don't parse as numbers throw NumberFormatException here, unlike the collection
            // branch, which catches it.
            float frameHeight = (AppUtils.getScreenWidthDp(context) / Float.valueOf(item.getImageWidth())) * Float.valueOf(item.getImageHeight());
            if (frameHeight < AppUtils.dpToPx(200f, context)) frameHeight = AppUtils.dpToPx(200f, context);
            ViewGroup.LayoutParams lp = holder.imageFrame.getLayoutParams();
            lp.height = (int) frameHeight;
            holder.imageFrame.setLayoutParams(lp);

            final String imageUrl = item.getImage();
            String notifUrl;
            // Builds a smaller variant: URLs containing the checked host get "/web" appended,
            // others get "_notif" before the last dot, so .../a/photo.jpg becomes
            // .../a/photo_notif.jpg. A URL with no dot at all makes substring throw.
            if (imageUrl.contains("velsavio.in")) notifUrl = imageUrl + "/web";
            else {
                int lastIndex = imageUrl.lastIndexOf('.');
                notifUrl = imageUrl.substring(0, lastIndex) + "_notif" + imageUrl.substring(lastIndex);
            }
            // With the original-images flag set only the full image loads; tagging requests with
            // the context lets Picasso pause or cancel them by that context.
            if (VelsaVioApplication.useOriginalImages) {
                Picasso.with(context).load(imageUrl).tag(context).into(holder.image);
            } else {
                // Otherwise the variant loads first and, whether it succeeds or fails, the full
                // image loads next with the current drawable as placeholder, so the variant stays
                // on screen until the full image arrives.
                Picasso.with(context).load(notifUrl).tag(context).noFade().transform(new ImageTransform(context)).into(holder.image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        reloadImage();
                    }

                    @Override
                    public void onError() {
                        reloadImage();
                    }

                    private void reloadImage() {
                        Picasso.with(context).load(imageUrl).tag(context).placeholder(holder.image.getDrawable()).into(holder.image);
                    }
                });
            }
            holder.saveButton.setOnClickListener(saveListener);
            String findsCount = cursor.getString(cursor.getColumnIndex("NUMBER_OF_FINDS"));
            // "1" shows "1 Answer", "0" shows "Needs help (0 Answers)" and, say, "7" shows "7
            // Answers".
            holder.findsText.setText(findsCount.equals("1") ? "1 Answer" : findsCount.equals("0") ? "Needs help (0 Answers)" : findsCount + " Answers");
            holder.findsText.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.hangericon), null, null, null);
        } else if (viewHolder instanceof YayNayHolder) {
            final YayNayHolder holder = (YayNayHolder) viewHolder;
            final CommonItem item = new CommonItem(cursor, i);
            // Same capture-and-reposition scheme as the quest card.
            final int[] currentPosition = new int[]{i};
            holder.descriptionText.setText(item.getDescription());
            holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cursor.moveToPosition(currentPosition[0]);
                    context.startActivity(new Intent(context, QuestDetailsActivity.class).putExtra("table", table).putExtra("tags", tags).putExtra("quest_id", cursor.getString(cursor.getColumnIndex("QUEST_ID"))).putExtra("localId", cursor.getString(cursor.getColumnIndex("_id"))).putExtra("position", currentPosition[0]));
                }
            });
            holder.viewsText.setText(item.getNumberOfViews());
            // Without a follow status the bind ends before the image, vote state and vote total
            // are set.
            if (item.getUserFollowStatus() == null) {
                Log.d("heys", item.getDescription());
                return;
            }

            // Same height rule and image loading as the quest card.
            float frameHeight = (AppUtils.getScreenWidthDp(context) / Float.valueOf(item.getImageWidth())) * Float.valueOf(item.getImageHeight());
            if (frameHeight < AppUtils.dpToPx(200f, context)) frameHeight = AppUtils.dpToPx(200f, context);
            ViewGroup.LayoutParams lp = holder.imageFrame.getLayoutParams();
            lp.height = (int) frameHeight;
            holder.imageFrame.setLayoutParams(lp);

            final String imageUrl = item.getImage();
            String notifUrl;
            if (imageUrl.contains("velsavio.in")) notifUrl = imageUrl + "/web";
            else {
                int lastIndex = imageUrl.lastIndexOf('.');
                notifUrl = imageUrl.substring(0, lastIndex) + "_notif" + imageUrl.substring(lastIndex);
            }
            if (VelsaVioApplication.useOriginalImages) {
                Picasso.with(context).load(imageUrl).tag(context).into(holder.image);
            } else {
                Picasso.with(context).load(notifUrl).tag(context).noFade().transform(new ImageTransform(context)).into(holder.image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        reloadImage();
                    }

                    @Override
                    public void onError() {
                        reloadImage();
                    }

                    private void reloadImage() {
                        Picasso.with(context).load(imageUrl).tag(context).placeholder(holder.image.getDrawable()).into(holder.image);
                    }
                });
            }

            // One listener serves both buttons; comparing the tapped view with yesButton decides
            // whether the vote is yay or nay. Hiding the vote box first keeps it from taking
            // further taps while the request runs.
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.voteBox.setVisibility(View.INVISIBLE);
                    new AppUtils.VoteTask(context, view.equals(holder.yesButton), item.getQuestId(), "trending_page", new AppUtils.VoteTask.VoteCallback() {
                        @Override
                        public void onResult(boolean success, final int yesPer, final int noPer, final int type1Count, final int type2Count) {
                            // On failure only a snackbar appears and the vote box stays hidden.
                            if (success) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.voteLoader.setVisibility(View.VISIBLE);
                                        // Animates from the bar's current measured width to the
                                        // returned percentage over 1000 ms; each frame sets the
                                        // width to 2.5 px per percent, so 60 ends at 150 px, and a
                                        // 0% result holds the width at 2 px on every frame.
                                        ValueAnimator yesAnimator = ValueAnimator.ofInt(holder.yayProgress.getMeasuredWidth(), yesPer);
                                        yesAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                Integer value = (Integer) animation.getAnimatedValue();
                                                ViewGroup.LayoutParams params = holder.yayProgress.getLayoutParams();
                                                params.width = (int) (2.5 * value);
                                                if (yesPer == 0) params.width = 2;
                                                holder.yayProgressText.setText(value + "%");
                                                holder.yayProgress.setLayoutParams(params);
                                            }
                                        });
                                        yesAnimator.setDuration(1000);
                                        // The nay bar follows the same rule with noPer, and both
                                        // animations start together.
                                        ValueAnimator noAnimator = ValueAnimator.ofInt(holder.nayProgress.getMeasuredWidth(), noPer);
                                        noAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                Integer value = (Integer) animation.getAnimatedValue();
                                                ViewGroup.LayoutParams params = holder.nayProgress.getLayoutParams();
                                                params.width = (int) (2.5 * value);
                                                if (noPer == 0) params.width = 2;
                                                holder.nayProgressText.setText(value + "%");
                                                holder.nayProgress.setLayoutParams(params);
                                            }
                                        });
                                        noAnimator.setDuration(1000);
                                        yesAnimator.start();
                                        noAnimator.start();
                                        // The total is the sum of the two counts the vote
                                        // returned, e.g. 12 and 8 show "20 Votes".
                                        holder.findsText.setText((type1Count + type2Count) + " Votes");
                                    }
                                });
                            } else
                              handler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      AppUtils.showSnackbar(viewHolder.itemView, "Network error", false);
                                  }
                              });
                        }
                    });
                }
            };

            // With vote status "0" the voting controls are shown and every part is reset, because
            // a recycled holder may still show another card's bars, labels or listeners.
            if (item.getUserVoteStatus().equals("0")) {
                holder.voteBox.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = holder.yayProgress.getLayoutParams();
                params.width = 0;
                holder.yayProgress.setLayoutParams(params);
                holder.yayProgressText.setText("0");
                params = holder.nayProgress.getLayoutParams();
                params.width = 0;
                holder.nayProgress.setLayoutParams(params);
                holder.nayProgressText.setText("0");
                holder.voteLoader.setVisibility(View.INVISIBLE);
                holder.yesButton.setEnabled(true);
                holder.noButton.setEnabled(true);
                holder.yesButton.setOnClickListener(clickListener);
                holder.noButton.setOnClickListener(clickListener);
                TextView yesText = holder.yesButton.findViewById(R.id.yay);
                TextView noText = holder.noButton.findViewById(R.id.nay);
                yesText.setText("YAY");
                noText.setText("NAY");
            } else {
                // Any other status shows stored results at 2.5 px per percent with a 3 px floor:
                // 40 gives 100 px, while 1 gives 2 (2.5 truncated) and is raised to 3. The percent
                // strings must parse as integers or parseInt throws.
                holder.voteLoader.setVisibility(View.VISIBLE);
                holder.voteBox.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams params = holder.yayProgress.getLayoutParams();
                int yesWidth = (int) (2.5 * Integer.parseInt(item.getYayPercent()));
                params.width = yesWidth < 3 ? 3 : yesWidth;
                holder.yayProgress.setLayoutParams(params);
                holder.yayProgressText.setText(item.getYayPercent() + "%");
                holder.nayProgressText.setText(item.getNayPercent() + "%");
                params = holder.nayProgress.getLayoutParams();
                int noWidth = (int) (2.5 * Integer.parseInt(item.getNayPercent()));
                params.width = noWidth < 3 ? 3 : noWidth;
                holder.nayProgress.setLayoutParams(params);
            }
            // Read from the cursor's current row; both counts must be integer strings.
            holder.findsText.setText((Integer.parseInt(cursor.getString(cursor.getColumnIndex("type1_count"))) + Integer.parseInt(cursor.getString(cursor.getColumnIndex("type2_count")))) + " Votes");
            holder.findsText.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.yaynayhomepageicon), null, null, null);
        } else if (viewHolder instanceof CollectionHolder) {
            CollectionHolder holder = (CollectionHolder) viewHolder;
            final CommonItem item = new CommonItem(cursor, i);
            // A click value containing "http" makes this a blog card; otherwise the value serves
            // as a search tag when tapped.
            boolean isBlog = item.getClick().contains("http");
            float frameHeight = 150f;
            // A missing or non-numeric size is swallowed and 150 stays, still subject to the
            // minimum chosen below.
            try {
                frameHeight = (AppUtils.getScreenWidthDp(context) / Float.valueOf(item.getImageWidth())) * Float.valueOf(item.getImageHeight());
            } catch (Exception e) {
            }
            // Both branches set icon, text size, typeface and label, since a recycled holder may
            // have shown the other kind.
            if (isBlog) {
                holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.blog_icon_copy));
                holder.descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                holder.descriptionText.setTypeface(Typeface.SANS_SERIF);
                holder.visitText.setText("READ MORE");
                if (frameHeight < AppUtils.dpToPx(200f, context))
                    frameHeight = AppUtils.dpToPx(200f, context);
                holder.descriptionText.setText(item.getTitle().toLowerCase());
            } else {
                holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.collectionicon));
                holder.descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                holder.descriptionText.setTypeface(Typeface.MONOSPACE);
                holder.visitText.setText("VISIT COLLECTION");
                if (frameHeight < AppUtils.dpToPx(150f, context))
                    frameHeight = AppUtils.dpToPx(150f, context);
                holder.descriptionText.setText(item.getDescription().toLowerCase());
            }
            holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
            Log.d("heys", item.getDescription());
            ViewGroup.LayoutParams params = holder.imageFrame.getLayoutParams();
            params.height = (int) frameHeight;
            holder.imageFrame.setLayoutParams(params);

            Picasso.with(context).load(item.getImage()).tag(context).into(holder.image);
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blog taps log a BlogOpen event with title, URL and page, then open the URL
                    // in WebViewActivity; a JSON error only drops the event. Other taps open
                    // SearchedActivity with the click value as its tag.
                    if (item.getClick().contains("http")) {
                        try {
                            JSONObject eventObject = new JSONObject();
                            eventObject.put("name", item.getTitle());
                            eventObject.put("url", item.getClick());
                            eventObject.put("page", "trending_page");
                            VelsaVioApplication.analytics.track("BlogOpen", eventObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        context.startActivity(new Intent(context, WebViewActivity.class).putExtra("url", item.getClick()));
                    } else
                        context.startActivity(new Intent(context, SearchedActivity.class).putExtra("tag", item.getClick()));
                }
            });
        } else if (viewHolder instanceof AdHolder) {
            AdHolder holder = (AdHolder) viewHolder;
            // Ad cards read columns from wherever the cursor currently sits, without moving it to
            // position i first.
            final String click = cursor.getString(cursor.getColumnIndex("CLICK"));
            final String handle = cursor.getString(cursor.getColumnIndex("USER_HANDLE"));
            holder.descriptionText.setText(handle);
            holder.visitText.setText(cursor.getString(cursor.getColumnIndex("EXTRA")));
            // Scales to the screen width with no minimum and no fallback, so a missing size (null)
            // or a non-numeric one throws.
            float frameHeight = (AppUtils.getScreenWidthDp(context) / Float.valueOf(cursor.getString(cursor.getColumnIndex("IMAGE_WIDTH"))))
                    * Float.valueOf(cursor.getString(cursor.getColumnIndex("IMAGE_HEIGHT")));
            ViewGroup.LayoutParams params = holder.imageFrame.getLayoutParams();
            params.height = (int) frameHeight;
            holder.imageFrame.setLayoutParams(params);
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps log an AdOpen event with the handle and link, then open the link in
                    // WebViewActivity.
                    try {
                        JSONObject eventObject = new JSONObject();
                        eventObject.put("name", handle);
                        eventObject.put("url", click);
                        eventObject.put("page", "trending_page");
                        VelsaVioApplication.analytics.track("AdOpen", eventObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.startActivity(new Intent(context, WebViewActivity.class).putExtra("url", click));
                }
            });
            Picasso.with(context).load(cursor.getString(cursor.getColumnIndex("IMAGE"))).into(holder.image);
        } else {
            // The footer gets fresh full-span params 50 dp tall, so it stretches across every
            // column of a staggered grid instead of taking one.
            StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(50, context));
            params.setFullSpan(true);
            viewHolder.itemView.setLayoutParams(params);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 skips the footer check and falls through to the cursor lookup; a non-empty
        // cursor gives at least two items, so the footer is never position 0.
        if (position == 0) {
        } else if (position == getItemCount() - 1) {
            return 2;
        }
        // Moves the shared cursor, so anything reading it afterwards must reposition first.
        cursor.moveToPosition(position);
        // Non-quest rows: a non-empty USER_HANDLE makes an ad (4), while an empty one, or any
        // exception such as a null handle, falls back to a collection card (3). Quest rows with
        // ITEM_RELATION "6" become yay/nay cards, all others plain quest cards.
        if (!cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("Y")) {
            try {
                if (!cursor.getString(cursor.getColumnIndex("USER_HANDLE")).isEmpty())
                {
                    return 4;
                }
            } catch (Exception ignored){
            }
            return 3;
        } else return cursor.getString(cursor.getColumnIndex("ITEM_RELATION")).equals("6") ? yayNayViewType : 1;
    }

    /**
     * A field initializer, so it already holds 5 when the constructors and the first
     * getItemViewType run, even though it is declared last.
     */
    private int yayNayViewType = 5;

    /**
     * Per-card save button handler; it keeps the adapter, item and holder so SaveResultListener
     * can reach the button, resources and item after an unsave.
     */
    class SaveClickListener implements View.OnClickListener {
        final TrendingAdapter adapter;
        final CommonItem item;
        final TrendingAdapter.QuestHolder holder;
        SaveClickListener(TrendingAdapter adapter, CommonItem item, TrendingAdapter.QuestHolder holder) {
            this.adapter = adapter;
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Status "1" unsaves in place, and SaveResultListener then switches the icon and sets
            // the status to "0" so the next tap opens the form. Any other status opens
            // SaveFormActivity with the quest, sliding up; the cast needs the adapter's context to
            // be an Activity.
            if (item.getUserFollowStatus().equals("1")) {
                new AppUtils.QuestUnsaver(item, adapter.context, adapter.handler,
                        new SaveResultListener(this));
            } else {
                adapter.context.startActivity(new Intent(adapter.context, SaveFormActivity.class)
                        .putExtra("page", "trending_page")
                        .putExtra("quest", item));
                ((Activity) adapter.context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        }
    }

    /**
     * Looks up the quest card's views once; all but imageFrame are searched inside card_view, so
     * the layout must nest them there.
     */
    class QuestHolder extends RecyclerView.ViewHolder {
        FrameLayout imageFrame;
        RelativeLayout cardView;
        TextView descriptionText;
        TextView viewsText;
        ImageView image, saveButton;
        TextView findsText;

        QuestHolder(View itemView) {
            super(itemView);
            imageFrame = itemView.findViewById(R.id.imageFrame);
            cardView = itemView.findViewById(R.id.card_view);
            descriptionText = cardView.findViewById(R.id.descriptionTextView);
            viewsText = cardView.findViewById(R.id.viewsTextView);
            image = cardView.findViewById(R.id.imageView);
            saveButton = cardView.findViewById(R.id.saveButtonImage);
            findsText = cardView.findViewById(R.id.findsCount);
        }
    }

    /**
     * Holds the footer row; its size and span are set in onBindViewHolder.
     */
    private class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Quest card views plus the vote box, the two vote buttons, the results container and the two
     * bars with their percentage labels.
     */
    private class YayNayHolder extends RecyclerView.ViewHolder {
        FrameLayout imageFrame;
        RelativeLayout cardView;
        TextView descriptionText;
        TextView viewsText;
        ImageView image;
        TextView findsText;
        View voteBox;
        RelativeLayout yesButton, noButton;
        LinearLayout voteLoader;
        View yayProgress, nayProgress;
        TextView yayProgressText, nayProgressText;

        public YayNayHolder(View itemView) {
            super(itemView);
            imageFrame = itemView.findViewById(R.id.imageFrame);
            cardView = itemView.findViewById(R.id.card_view);
            descriptionText = cardView.findViewById(R.id.descriptionTextView);
            viewsText = cardView.findViewById(R.id.viewsTextView);
            image = cardView.findViewById(R.id.imageView);
            findsText = cardView.findViewById(R.id.findsCount);
            voteBox = cardView.findViewById(R.id.voteBox);
            yesButton = cardView.findViewById(R.id.yesButton);
            noButton = cardView.findViewById(R.id.noButton);
            voteLoader = cardView.findViewById(R.id.voteLoader);
            yayProgress = cardView.findViewById(R.id.yayProgress);
            nayProgress = cardView.findViewById(R.id.nayProgress);
            yayProgressText = cardView.findViewById(R.id.yayProgressText);
            nayProgressText = cardView.findViewById(R.id.nayProgressText);
        }
    }

    /**
     * Shared by collection and blog cards; iconImage shows which of the two a card is.
     */
    private class CollectionHolder extends RecyclerView.ViewHolder {
        FrameLayout imageFrame;
        ConstraintLayout cardView;
        TextView descriptionText;
        ImageView image, iconImage;
        TextView visitText;

        CollectionHolder(View itemView) {
            super(itemView);
            imageFrame = itemView.findViewById(R.id.imageFrame);
            cardView = itemView.findViewById(R.id.card_view);
            descriptionText = cardView.findViewById(R.id.descriptionTextView);
            image = cardView.findViewById(R.id.imageView);
            visitText = cardView.findViewById(R.id.visitTextView);
            iconImage = cardView.findViewById(R.id.iconImage);
        }
    }

    /**
     * Same lookups as CollectionHolder except iconImage.
     */
    private class AdHolder extends RecyclerView.ViewHolder {
        FrameLayout imageFrame;
        ConstraintLayout cardView;
        TextView descriptionText;
        ImageView image;
        TextView visitText;

        public AdHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            imageFrame = itemView.findViewById(R.id.imageFrame);
            image = cardView.findViewById(R.id.imageView);
            visitText = cardView.findViewById(R.id.visitTextView);
            descriptionText = cardView.findViewById(R.id.descriptionTextView);
        }
    }
}
