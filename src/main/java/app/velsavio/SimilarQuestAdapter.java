/*
 * Shows the quests similar to one quest in a RecyclerView, backed by a SQLite cursor over SIMILAR
 * left-joined to COMMON. loadSimilarQuests first shows the locally cached rows, then asks a
 * PageLoader for the server list. The JSON comes back through onResult, storeQuests writes each
 * quest into both tables, and then posts a re-query through the handler that swaps the cursor and
 * notifies the view. getItemViewType picks a card per row: relation "6" rows get a yay/nay voting
 * card, other rows a plain card with a save button, and a missing or empty cursor yields a single
 * footer row. The cursor, query and questId fields are shared by all of these paths.
 */
package app.velsavio;

import android.app.Activity;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.velsavio.database.DatabaseManager;
import app.velsavio.model.CommonItem;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import errors.reporting.core.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SimilarQuestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PageCallback {

    /**
     * Storing and voting callbacks post their view updates through this handler instead of
     * touching views directly.
     */
    Handler handler;
    /**
     * Used for resources, Picasso tagging and starting activities; SaveClickListener casts it to
     * Activity.
     */
    Context context;
    /**
     * Null until first loaded and again after clear(); every count, type and bind method treats
     * null the same as an empty result.
     */
    Cursor cursor;
    /**
     * Kept so the re-query posted by storeQuests can reuse the same SQL.
     */
    String query;
    /**
     * Bound as the WHICH_QUEST query parameter and stamped on every stored SIMILAR row.
     */
    private String questId;
    /**
     * Opened once through the DatabaseManager singleton in the constructor.
     */
    private final SQLiteDatabase database;

    public SimilarQuestAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        database = DatabaseManager.getInstance().open();

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view;
        // These codes must match the values returned by getItemViewType: 2 footer, 1 plain card, 3
        // yay/nay card.
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_footer, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_quest, parent, false);
            return new SingleQuestViewHolder(view);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_quest_yaynay, parent, false);
            return new YayNayViewHolder(view);
        } else {
            // Any other code is rejected, so a new row type needs both methods changed.
            throw new IllegalArgumentException("Invalid ViewType: " + viewType);
        }
    }

    /**
     * Drops the cursor so getItemCount falls back to the single footer row, and closes the
     * database through the manager.
     */
    public void clear() {
        cursor = null;
        DatabaseManager.getInstance().close();
        notifyDataSetChanged();
    }

    /**
     * Re-runs the same join for the current questId; before loadSimilarQuests sets it,
     * String.valueOf binds the text "null".
     */
    public void refreshCursor() {
        query = "SELECT * FROM SIMILAR q LEFT JOIN COMMON c ON q.QUEST_ID = c.QUEST_ID " +
                "WHERE q.WHICH_QUEST = ?";
        cursor = database.rawQuery(query, new String[]{String.valueOf(this.questId)});
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reports one item for a missing or empty cursor so the footer still shows; for example, 0
        // rows gives 1 item (footer) and 5 rows gives 5 items with no footer.
        if (cursor == null || cursor.getCount() == 0) {
            return 1;
        }
        return cursor.getCount();
    }

    /**
     * Receives the raw response body from the PageLoader started in loadSimilarQuests.
     */
    @Override
    public void onResult(String json) {
        storeQuests(json);
    }

    /**
     * Expects an object whose "result" array holds one quest per element. Each element is split
     * into a SIMILAR row (text, image, relation) and a COMMON row (counters and the user's
     * status), both keyed by the quest's ID.
     */
    private void storeQuests(String jsonServerResponse) {
        JSONArray jsonServerResponseArray;
        try {
            jsonServerResponseArray = new JSONObject(jsonServerResponse).getJSONArray("result");
            for (int i = 0; i < jsonServerResponseArray.length(); i++) {
                final ContentValues similarValues = new ContentValues();
                final ContentValues commonValues = new ContentValues();

                // Ties the stored row to the quest whose similar list is open, which is what the
                // cursor query filters on.
                similarValues.put("WHICH_QUEST", questId);
                similarValues.put("DESCRIPTION", jsonServerResponseArray.getJSONObject(i).getString("DESCRIPTION"));
                similarValues.put("IMAGE", jsonServerResponseArray.getJSONObject(i).getString("IMAGE"));

                // COMMON holds per-quest counters and status shared with other lists through
                // QUEST_ID.
                commonValues.put("NUMBER_OF_FOLLOWERS", jsonServerResponseArray.getJSONObject(i).getString("NUMBER_OF_FOLLOWERS"));
                commonValues.put("NUMBER_OF_VIEWS", jsonServerResponseArray.getJSONObject(i).getString("NUMBER_OF_VIEWS"));

                similarValues.put("QUEST_ID", jsonServerResponseArray.getJSONObject(i).getString("ID"));
                commonValues.put("QUEST_ID", jsonServerResponseArray.getJSONObject(i).getString("ID"));
                similarValues.put("TITLE", jsonServerResponseArray.getJSONObject(i).getString("TITLE"));
                similarValues.put("ITEM_RELATION", jsonServerResponseArray.getJSONObject(i).getString("ITEM_RELATION"));

                // A missing vote status or percentage throws a JSONException that the outer catch
                // takes, so the rest of the array is skipped and no refresh is posted.
                commonValues.put("USER_VOTESTATUS", jsonServerResponseArray.getJSONObject(i).getInt("USER_VOTESTATUS"));

                // Follow status is optional; a missing value is stored as "0", which the save
                // button shows as unsaved.
                try {
                    commonValues.put("USER_FOLLOWSTATUS", jsonServerResponseArray.getJSONObject(i).getString("USER_FOLLOWSTATUS"));
                } catch (JSONException e) {
                    commonValues.put("USER_FOLLOWSTATUS", "0");
                }

                commonValues.put("VOTEPER1", jsonServerResponseArray.getJSONObject(i).getInt("VOTEPER1"));
                commonValues.put("VOTEPER2", jsonServerResponseArray.getJSONObject(i).getInt("VOTEPER2"));

                // Vote counts come nested under VOTECOUNT and are stored in lowercase columns,
                // which the yay/nay binding later sums.
                commonValues.put("type1_count", jsonServerResponseArray.getJSONObject(i).getJSONObject("VOTECOUNT").getString("TYPE1_COUNT"));
                commonValues.put("type2_count", jsonServerResponseArray.getJSONObject(i).getJSONObject("VOTECOUNT").getString("TYPE2_COUNT"));

                similarValues.put("IMAGE_HEIGHT", jsonServerResponseArray.getJSONObject(i).getString("IMAGE_HEIGHT"));
                similarValues.put("IMAGE_WIDTH", jsonServerResponseArray.getJSONObject(i).getString("IMAGE_WIDTH"));

                similarValues.put("IS_QUEST", "Y");

                // Finds count is optional; when it is missing the column is left out of the
                // SIMILAR row rather than aborting the quest.
                try {
                    similarValues.put("NUMBER_OF_FINDS", jsonServerResponseArray.getJSONObject(i).getString("NUMBER_OF_FINDS"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Insert the quest; its shared counters are inserted, or updated when the row already exists
                try {
                    // One transaction per quest, so its SIMILAR insert and COMMON upsert commit or
                    // roll back together.
                    database.beginTransaction();
                    database.insert("SIMILAR", null, similarValues);
                    if (commonValues.size() != 0) {
                        // A return value of -1 means the row was not inserted, for example when
                        // the QUEST_ID row is already there; the existing COMMON row is then
                        // overwritten with these fresh counters.
                        if ((int) database.insertWithOnConflict("COMMON", null, commonValues, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                            database.update("COMMON", commonValues, "QUEST_ID = ?", new String[]{commonValues.getAsString("QUEST_ID")});
                        }
                    }
                    // Without this mark, endTransaction in the finally block rolls both writes
                    // back.
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    // Leaves the whole method: later quests are not stored and no refresh is
                    // posted, though quests committed earlier stay in the database.
                    return;
                } finally {
                    database.endTransaction();
                }

            }
            // The re-query runs on the handler's thread and reads query and questId as they are at
            // that moment.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cursor = database.rawQuery(query, new String[]{String.valueOf(questId)});
                    notifyDataSetChanged();
                }
            });
        } catch (JSONException e) {
            // Malformed JSON is logged; quests committed before the error stay, but the list is
            // not refreshed.
            e.printStackTrace();
            ErrorLogger.log(e);
        }


    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SingleQuestViewHolder) {
            final SingleQuestViewHolder questHolder = (SingleQuestViewHolder) holder;
            // With no rows the holder is left unbound.
            if (cursor == null || cursor.getCount() == 0) return;
            // The item is built from the cursor row at this position, and the click listeners
            // below keep this item.
            final CommonItem item = new CommonItem(cursor, position);
            questHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen for this quest; on a plain card the yayNay extra is
                    // false, because rows with relation "6" get the yay/nay holder instead.
                    context.startActivity(new Intent(context, SingleQuestDetailActivity.class).putExtra("quest_id", item.getQuestId()).putExtra("yayNay", item.getItemRelation().equals("6")));
                }
            });
            // One listener per bind holds this row's item and holder; it is assigned again further
            // down.
            final SaveClickListener saveListener = new SaveClickListener(this, item, questHolder);
            questHolder.descriptionView.setText(item.getDescription());

            questHolder.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
            questHolder.viewsView.setText(item.getNumberOfViews());
            questHolder.saveButton.setOnClickListener(saveListener);

            // A null follow status means the COMMON join found no row; only a log line is written,
            // so the image, save icon and finds text keep whatever this recycled view showed
            // before.
            if (item.getUserFollowStatus() == null) {
                Log.d("heys", item.getDescription());
            } else {
                // "1" means saved: green icon and "saved" tag; any other value gets the plain icon
                // and "unsaved".
                if (item.getUserFollowStatus().equals("1")) {
                    questHolder.saveButton.setImageDrawable(context.getResources().getDrawable(R.drawable.saveicongreen));
                    questHolder.saveButton.setTag("saved");
                } else {
                    questHolder.saveButton.setImageDrawable(context.getResources().getDrawable(R.drawable.save_icon));
                    questHolder.saveButton.setTag("unsaved");
                }
                // Defaults to a square ratio when width or height is missing or not numeric. A
                // height of "0" gives Infinity instead of an exception, which makes newHeight 0
                // and then the 200dp floor.
                float ratio = 1.0f;
                try {
                    ratio = Float.valueOf(item.getImageWidth()) / Float.valueOf(item.getImageHeight());
                } catch (Exception e) {
                    // keep the square ratio when the image size is missing
                }

                float itemWidth = AppUtils.getScreenWidthDp(context);
                // Height follows the image's aspect: for example, a 1080x720 image gives ratio
                // 1.5, so an itemWidth of 360 gives 240, which is then held to at least
                // dpToPx(200).
                float newHeight = itemWidth / ratio;
                if (newHeight < AppUtils.dpToPx(200, context)) newHeight = AppUtils.dpToPx(200, context);

                ViewGroup.LayoutParams lp = questHolder.imageView.getLayoutParams();
                lp.height = (int) newHeight;
                questHolder.imageView.setLayoutParams(lp);

                // Derives a smaller preview URL. Hosts containing "photoquest.example" get "/web"
                // appended; others get "_notif" before the last dot, so ".../pic.jpg" becomes
                // ".../pic_notif.jpg". Those other URLs must contain a dot, otherwise substring is
                // called with -1 and throws.
                final String imageUrl = item.getImage();
                String notifImageUrl;
                if (imageUrl.contains("photoquest.example")) {
                    notifImageUrl = imageUrl + "/web";
                } else {
                    notifImageUrl = imageUrl.substring(0, imageUrl.lastIndexOf('.')) + "_notif" + imageUrl.substring(imageUrl.lastIndexOf('.'));
                }

                // When the app-wide flag is set, the full image loads directly with no preview
                // step.
                if (VelsaVioApplication.useOriginalImages) {
                    RequestCreator rc = Picasso.with(context).load(imageUrl);
                    // Tagging by context lets Picasso pause or cancel all of this screen's
                    // requests together.
                    rc.tag(context);
                    rc.into(questHolder.imageView);
                } else {
                    // Otherwise the preview loads first, transformed by ImageTransform and without
                    // a fade, and the full image follows.
                    RequestCreator rc = Picasso.with(context).load(notifImageUrl);
                    rc.tag(context);

                    rc.noFade();
                    rc.transform(new ImageTransform(context));

                    // Success and failure both continue to the full image, so a broken preview URL
                    // still ends with the original.
                    rc.into(questHolder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            loadOriginal();
                        }

                        @Override
                        public void onError() {
                            loadOriginal();
                        }

                        private void loadOriginal() {
                            RequestCreator rc = Picasso.with(context).load(imageUrl);
                            rc.tag(context);
                            // Uses the preview, or whatever the view currently shows, as the
                            // placeholder so the card stays filled while the full image loads.
                            rc.placeholder(questHolder.imageView.getDrawable());
                            rc.into(questHolder.imageView);
                        }
                    });
                }

                questHolder.saveButton.setOnClickListener(saveListener);
                // Turns the count into a label: "1" gives "1 Answer", "0" gives "Needs help (0
                // Answers)", and "12" gives "12 Answers".
                String findsCount = item.getNumberOfFinds();
                if (findsCount.equals("1")) {
                    findsCount = "1 Answer";
                } else if (findsCount.equals("0")) {
                    findsCount = "Needs help (0 Answers)";
                } else {
                    findsCount = findsCount + " Answers";
                }
                questHolder.findsCount.setText(findsCount);
                questHolder.findsCount.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.hangericon), null, null, null);
            }
        } else if (holder instanceof YayNayViewHolder) {
            final YayNayViewHolder yayNayHolder = (YayNayViewHolder) holder;
            // Yay/nay cards have no save button; apart from that the setup up to the image load
            // matches the plain card.
            if (cursor == null || cursor.getCount() == 0) return;
            final CommonItem item = new CommonItem(cursor, position);
            yayNayHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, SingleQuestDetailActivity.class).putExtra("quest_id", item.getQuestId()).putExtra("yayNay", item.getItemRelation().equals("6")));
                }
            });
            yayNayHolder.descriptionView.setText(item.getDescription());

            yayNayHolder.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
            yayNayHolder.viewsView.setText(item.getNumberOfViews());

            // Same null guard as the plain card: with no COMMON row nothing else is bound.
            if (item.getUserFollowStatus() == null) {
                Log.d("heys", item.getDescription());
            } else {
                float ratio = 1.0f;
                try {
                    ratio = Float.valueOf(item.getImageWidth()) / Float.valueOf(item.getImageHeight());
                } catch (Exception e) {
                    // keep the square ratio when the image size is missing
                }

                float itemWidth = AppUtils.getScreenWidthDp(context);
                float newHeight = itemWidth / ratio;
                if (newHeight < AppUtils.dpToPx(200, context)) newHeight = AppUtils.dpToPx(200, context);

                ViewGroup.LayoutParams lp = yayNayHolder.imageView.getLayoutParams();
                lp.height = (int) newHeight;
                yayNayHolder.imageView.setLayoutParams(lp);

                final String imageUrl = item.getImage();
                String notifImageUrl;
                if (imageUrl.contains("photoquest.example")) {
                    notifImageUrl = imageUrl + "/web";
                } else {
                    notifImageUrl = imageUrl.substring(0, imageUrl.lastIndexOf('.')) + "_notif" + imageUrl.substring(imageUrl.lastIndexOf('.'));
                }

                if (VelsaVioApplication.useOriginalImages) {
                    RequestCreator rc = Picasso.with(context).load(imageUrl);
                    rc.tag(context);
                    rc.into(yayNayHolder.imageView);
                } else {
                    RequestCreator rc = Picasso.with(context).load(notifImageUrl);
                    rc.tag(context);

                    rc.noFade();
                    rc.transform(new ImageTransform(context));

                    rc.into(yayNayHolder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            loadOriginal();
                        }

                        @Override
                        public void onError() {
                            loadOriginal();
                        }

                        private void loadOriginal() {
                            RequestCreator rc = Picasso.with(context).load(imageUrl);
                            rc.tag(context);
                            rc.placeholder(yayNayHolder.imageView.getDrawable());
                            rc.into(yayNayHolder.imageView);
                        }
                    });
                }

                // One listener serves both buttons; v.equals(yesButton) gives true for a yay vote
                // and false for a nay vote. The vote box hides at once, and the callback returns
                // the success flag, both percentages and both raw counts.
                View.OnClickListener yayNayClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yayNayHolder.voteBox.setVisibility(View.INVISIBLE);
                        new AppUtils.VoteTask(context, v.equals(yayNayHolder.yesButton), item.getQuestId(), "trending_page", new AppUtils.VoteTask.VoteCallback() {
                            @Override
                            public void onResult(boolean success, final int yay, final int nay, final int yayCount, final int nayCount) {
                                if (success)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shows the results area where the bars animate.
                                            yayNayHolder.voteLoader.setVisibility(View.VISIBLE);

                                            // Animates from the bar's current measured width to
                                            // the yay percentage. Each frame sets width = value *
                                            // 2.5 and the label to value + "%", so 40 ends at a
                                            // width of 100 and "40%". A 0% result is held at width
                                            // 2 so the bar stays visible.
                                            ValueAnimator yayAnimator = ValueAnimator.ofInt(yayNayHolder.yayProgress.getMeasuredWidth(), yay);
                                            yayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                @Override
                                                public void onAnimationUpdate(ValueAnimator animation) {
                                                    Integer value = (Integer) animation.getAnimatedValue();
                                                    ViewGroup.LayoutParams layoutParams = yayNayHolder.yayProgress.getLayoutParams();
                                                    layoutParams.width = (int) (value * 2.5);
                                                    if (yay == 0) layoutParams.width = 2;
                                                    yayNayHolder.yayProgressText.setText(value + "%");
                                                    yayNayHolder.yayProgress.setLayoutParams(layoutParams);
                                                }
                                            });
                                            // Both bars take one second and start together below.
                                            yayAnimator.setDuration(1000);

                                            ValueAnimator nayAnimator = ValueAnimator.ofInt(yayNayHolder.nayProgress.getMeasuredWidth(), nay);
                                            nayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                @Override
                                                public void onAnimationUpdate(ValueAnimator animation) {
                                                    Integer value = (Integer) animation.getAnimatedValue();
                                                    ViewGroup.LayoutParams layoutParams = yayNayHolder.nayProgress.getLayoutParams();
                                                    layoutParams.width = (int) (value * 2.5);
                                                    if (nay == 0) layoutParams.width = 2;
                                                    yayNayHolder.nayProgressText.setText(value + "%");
                                                    yayNayHolder.nayProgress.setLayoutParams(layoutParams);
                                                }
                                            });
                                            nayAnimator.setDuration(1000);

                                            yayAnimator.start();
                                            nayAnimator.start();
                                            // Shows the total from the counts the vote returned;
                                            // for example, 7 yay plus 3 nay gives "10 Votes".
                                            int totalCount = yayCount + nayCount;
                                            yayNayHolder.findsCount.setText(totalCount + " Votes");
                                        }
                                    });
                                else handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed vote only shows a snackbar; the vote box stays
                                        // hidden until the row is bound again.
                                        AppUtils.showSnackbar(holder.itemView, "Network error", false);
                                    }
                                });
                            }
                        });
                    }
                };

                // Vote status "0" means this user has not voted yet. Every piece of vote UI is
                // reset because a recycled view may still show another row's results or a hidden
                // box.
                if (item.getUserVoteStatus().equals("0")) {
                    yayNayHolder.voteBox.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams layoutParams = yayNayHolder.yayProgress.getLayoutParams();
                    layoutParams.width = 0;
                    yayNayHolder.yayProgress.setLayoutParams(layoutParams);
                    yayNayHolder.yayProgressText.setText("0");

                    layoutParams = yayNayHolder.nayProgress.getLayoutParams();
                    layoutParams.width = 0;
                    yayNayHolder.nayProgress.setLayoutParams(layoutParams);
                    yayNayHolder.nayProgressText.setText("0");

                    yayNayHolder.voteLoader.setVisibility(View.INVISIBLE);
                    yayNayHolder.yesButton.setEnabled(true);
                    yayNayHolder.noButton.setEnabled(true);

                    yayNayHolder.yesButton.setOnClickListener(yayNayClickListener);
                    yayNayHolder.noButton.setOnClickListener(yayNayClickListener);

                    // Restores the button labels, which may have changed while bound to another
                    // row.
                    TextView yayTV = (TextView) yayNayHolder.yesButton.findViewById(R.id.yay);
                    TextView nayTV = (TextView) yayNayHolder.noButton.findViewById(R.id.nay);

                    yayTV.setText("YAY");
                    nayTV.setText("NAY");
                } else {
                    // Already voted: show the stored results in place of the buttons.
                    yayNayHolder.voteLoader.setVisibility(View.VISIBLE);
                    yayNayHolder.voteBox.setVisibility(View.INVISIBLE);

                    ViewGroup.LayoutParams layoutParams = yayNayHolder.yayProgress.getLayoutParams();
                    // Same scale as the animation (percent * 2.5) but with a minimum of 3; for
                    // example, 1% gives 2 and is raised to 3, and 60% gives 150. A percentage that
                    // is not numeric makes parseInt throw.
                    int value = Integer.parseInt(item.getYayPercent());
                    layoutParams.width = (int) (value * 2.5);
                    if (layoutParams.width < 3) layoutParams.width = 3;
                    yayNayHolder.yayProgress.setLayoutParams(layoutParams);
                    yayNayHolder.yayProgressText.setText(item.getYayPercent() + "%");

                    yayNayHolder.nayProgressText.setText(item.getNayPercent() + "%");

                    layoutParams = yayNayHolder.nayProgress.getLayoutParams();
                    value = Integer.parseInt(item.getNayPercent());
                    layoutParams.width = (int) (value * 2.5);
                    if (layoutParams.width < 3) layoutParams.width = 3;
                    yayNayHolder.nayProgress.setLayoutParams(layoutParams);
                }

                // Reads the counts straight from the cursor's current row, so the cursor must
                // still sit on this item's position; a null or non-numeric count makes parseInt
                // throw.
                int totalCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("type1_count"))) +
                        Integer.parseInt(cursor.getString(cursor.getColumnIndex("type2_count")));
                yayNayHolder.findsCount.setText(totalCount + " Votes");
                yayNayHolder.findsCount.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.yaynayhomepageicon), null, null, null);
            }
        } else {
            // The footer spans every column of the staggered grid at a fixed 50dp height.
            final StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(50, context));
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // No data: the single item is the footer.
        if (cursor == null || cursor.getCount() == 0) {
            return 2;
        }
        // A position the cursor cannot move to falls through to a plain card.
        if (cursor.moveToPosition(position)) {
            if (cursor.getString(cursor.getColumnIndex("ITEM_RELATION")).equals("6")) {
                return 3;
            }
        }
        return 1;

    }

    /**
     * Holds the footer layout; it has no fields, and onBindViewHolder only sets its layout params.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Toggles the saved state of one plain card. A saved item ("1") is unsaved through
     * QuestUnsaver, and SaveResultHandler then resets the item and the icon. Otherwise
     * SaveFormActivity opens with the item and page "similar", sliding up; that path needs the
     * adapter's context to be an Activity.
     */
    class SaveClickListener implements View.OnClickListener {
        /**
         * These fields are read by SaveResultHandler after the unsave finishes.
         */
        final SimilarQuestAdapter adapter;
        final CommonItem item;
        final SimilarQuestAdapter.SingleQuestViewHolder holder;

        SaveClickListener(SimilarQuestAdapter adapter, CommonItem item, SimilarQuestAdapter.SingleQuestViewHolder holder) {
            this.adapter = adapter;
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (item.getUserFollowStatus().equals("1")) {
                new AppUtils.QuestUnsaver(item, adapter.context, adapter.handler, new SaveResultHandler(this));

            } else {
                adapter.context.startActivity(new Intent(adapter.context, SaveFormActivity.class).putExtra("page", "similar").putExtra("quest", item));
                ((Activity) adapter.context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        }
    }

    /**
     * Looks up its views once, under card_view, so binding does not repeat findViewById.
     */
    class SingleQuestViewHolder extends RecyclerView.ViewHolder {

        TextView descriptionView;
        ImageView imageView;
        ImageView saveButton;
        TextView viewsView;
        TextView findsCount;
        View cardView;

        SingleQuestViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            descriptionView = (TextView) cardView.findViewById(R.id.descriptionTextView);
            viewsView = (TextView) cardView.findViewById(R.id.viewsTextView);
            imageView = (ImageView) cardView.findViewById(R.id.imageView);
            saveButton = (ImageView) cardView.findViewById(R.id.saveButtonImage);
            findsCount = (TextView) cardView.findViewById(R.id.findsCount);
        }
    }

    /**
     * Adds the voting controls, result bars and labels to the plain card's views; the bars' widths
     * are set directly from percentages during binding.
     */
    private class YayNayViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionView;
        ImageView imageView;
        TextView viewsView;
        TextView findsCount;
        View cardView;
        RelativeLayout yesButton;
        RelativeLayout noButton;
        private final View voteBox;
        private final LinearLayout voteLoader;
        private final View yayProgress;
        private final View nayProgress;
        private final TextView yayProgressText;
        private final TextView nayProgressText;

        public YayNayViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            descriptionView = (TextView) cardView.findViewById(R.id.descriptionTextView);
            viewsView = (TextView) cardView.findViewById(R.id.viewsTextView);
            imageView = (ImageView) cardView.findViewById(R.id.imageView);
            findsCount = (TextView) cardView.findViewById(R.id.findsCount);
            yesButton = (RelativeLayout) cardView.findViewById(R.id.yesButton);
            noButton = (RelativeLayout) cardView.findViewById(R.id.noButton);

            voteBox = cardView.findViewById(R.id.voteBox);
            voteLoader = (LinearLayout) cardView.findViewById(R.id.voteLoader);
            yayProgress = cardView.findViewById(R.id.yayProgress);
            nayProgress = cardView.findViewById(R.id.nayProgress);
            yayProgressText = (TextView) cardView.findViewById(R.id.yayProgressText);
            nayProgressText = (TextView) cardView.findViewById(R.id.nayProgressText);
        }
    }

    /**
     * Starts the similar-quest list for one quest. The cached rows show at once, and
     * PageLoader.reload then fetches fresh data, which comes back through onResult.
     */
    public void loadSimilarQuests(final String questId) {
        query = "SELECT * FROM SIMILAR q LEFT JOIN COMMON c ON q.QUEST_ID = c.QUEST_ID " +
                "WHERE q.WHICH_QUEST = ?";
        cursor = database.rawQuery(query, new String[]{String.valueOf(questId)});
        notifyDataSetChanged();
        // Set before the reload so storeQuests stamps this quest as WHICH_QUEST and its posted
        // re-query filters on it.
        this.questId = questId;
        new PageLoader(this, context, context.getString(R.string.API_ROUTE_GET_SIMILAR_QUESTS), "", "", questId).reload();
    }
}
