/*
 * Shows the items of one saved collection as swipeable pages, one page per row of the local BOARDS
 * table for the profile and collection ids passed in the launching intent. The activity opens the
 * shared database and stores the ids, the toolbar and the status-bar view in static fields that
 * every page fragment reads, so its onCreate must finish before the pager builds any fragment.
 * Each BoardItemFragment loads its own row with a LIMIT offset query and inflates one of four
 * layouts: an inactive quest, a find, a yay/nay vote quest or a regular quest. Active quests are
 * then refreshed from the server, and regular quests let the user add a find through a browse,
 * parse, confirm and submit chain of dialogs. Network and task callbacks arrive off the main
 * thread and reach the views only through each fragment's main-looper handler.
 */
package app.velsavio;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.libaml.android.view.chip.ChipLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import app.velsavio.database.DatabaseManager;
import app.velsavio.model.CommonItem;
import app.velsavio.model.QuestDetail;
import app.velsavio.model.SubmissionBatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Hosts the pager. The page fragments are static nested classes, so the static fields below are
 * how they reach the activity's ids, database and views.
 */
public class BoardDetailsActivity extends AppCompatActivity {
    private ViewPager viewPager;
    /**
     * Set from the intent extras "profile" and "coll_id" in onCreate. They bind both the per-page
     * row query and the pager's count query, so every page of one activity shows the same
     * collection.
     */
    static String profileId;
    static String collectionId;
    /**
     * Page index from the "position" extra, defaulting to 0; it only picks the page shown first.
     */
    int currentTab;
    /**
     * Process-wide map keyed by quest id. On resume a page shows the count stored under its own
     * QUEST_ID and then removes that entry, so each stored count is applied once.
     */
    public static  ConcurrentHashMap<String,String> commentCounts=new ConcurrentHashMap<>();
    /**
     * Opened once in onCreate through DatabaseManager; the fragments and the pager adapter query
     * it directly without opening it again.
     */
    static SQLiteDatabase database;
    /**
     * Static so fragment click handlers can pass it as the "toolbar" element of a shared-element
     * transition; every handler checks it for null first.
     */
    private static Toolbar toolbar;
    /**
     * Stays null until the delayed lookup in onCreate runs, and on releases before Lollipop it is
     * never set; while it is null, image taps open the full-screen view without a transition.
     */
    private static View statusBarView;

    /**
     * The public void (View) signature suits a layout onClick attribute. The tag on handleTextView
     * holds the user id that bindCursorData or bindQuestJson set; with no tag the click does
     * nothing, otherwise the profile screen opens with the shown handle and that id.
     */
    public void handleClick(View v) {
        View view = v.findViewById(R.id.handleTextView);
        String handleName = (String) view.getTag();
        if (handleName == null) {
            return;
        }
        startActivity(new Intent(this, UserProfilePageActivity.class).putExtra("handle", ((TextView) view).getText().toString()).putExtra("profile_id", (String) view.getTag()));
    }

    /**
     * One page of the pager. The "pos" argument fixes which BOARDS row it shows, and most fields
     * are filled only for the kind of row it turns out to be: find, inactive quest, vote quest or
     * regular quest.
     */
    public static class BoardItemFragment extends Fragment {
        private TextView descriptionText;
        private TextView titleText;
        private TextView addFindText, helpAddFindText;
        private TextView viewQuestText;
        String questId;
        /**
         * Stays empty on quest pages. A find page sets it from the FIND_ID column in onCreateView,
         * before loadFollowStatus sends it as sub_id.
         */
        String findId= "";
        TextView savedByText, followsText,yayText;
        private TextView handleText;
        private ImageView handleImage,fullImage;
        private TextView commentsCountText;
        RecyclerView similarRecycler;
        View voteLoader,yayProgress,nayProgress;
        TextView yayProgressText,nayProgressText;
        LinearLayout voteLayout;
        RelativeLayout yayButton,nayButton;
        String position;
        private SubmissionBatch findsData;
        private LinearLayout findsLayout;
        private LinearLayout tagLayout;
        Context context;
        /**
         * Sits on this page's single row. Click handlers and onResume replace it with a fresh
         * query and read columns from it directly, so a replacement must be moved to its first row
         * before any read.
         */
        private Cursor cursor;
        /**
         * boardQuery and its arguments are built once in onCreate and reused by every re-query.
         * imageUrl is the row's IMAGE column, set in bindCursorData. saqQid comes from the quest
         * response and is null when the response has no SAQ_QID.
         */
        private String boardQuery,imageUrl,saqQid;
        private String[] boardQueryArgs;
        private boolean isFollowing;
        /**
         * Makes onResume skip the re-query on the first resume, which follows directly after
         * onCreateView has bound the row.
         */
        private boolean isFirstLoad = true;
        private QuestDetail questDetails;
        /**
         * isActive and isOwner are only set for quest rows in onCreate, so a find page keeps both
         * false.
         */
        private boolean isActive = false;
        private boolean isOwner = false;
        /**
         * Set by bindQuestJson when the server sends ENABLE_ADD_FIND "0"; nothing in this fragment
         * sets it back to false.
         */
        private boolean addFindDisabled=false;
        private Target target; // held here: the image loader keeps its target only weakly
        Handler handler;
        /**
         * Null until onCreateView reaches a quest layout, then true when ITEM_RELATION is "6".
         * bindQuestJson and onCreateOptionsMenu unbox it, so they depend on onCreateView having
         * run for an active quest.
         */
        Boolean isVoteQuest;
        /**
         * The position travels as a string because onCreate splices it directly into the LIMIT
         * clause of the row query.
         */
        public static Fragment newInstance(String position) {
            Fragment frag = new BoardItemFragment();
            Bundle args = new Bundle();
            args.putString("pos", position);
            frag.setArguments(args);
            return frag;
        }
        @Override
        public void onAttach(Context context) {
            // onAttach runs before onCreate, so context is set by the time onCreate reads
            // preferences and fetchQuestData builds its request.
            super.onAttach(context);
            this.context = context;
        }

        /**
         * Logs a ShareQuest event, then offers a plain-text share whose body is the app link
         * resource followed by quest/show/ and the quest id. Any failure, including a JSON error
         * in the analytics step, is only logged, and then no chooser appears.
         */
        private void shareQuest() {
            try{
                //analytics
                JSONObject params=new JSONObject();
                params.put("quest_id",questId);
                VelsaVioApplication.analytics.track("ShareQuest", params);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "QuestBoard");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey you have to check this out:\n"+getString(R.string.velsavio_link)+"quest/show/"+questId);
                startActivity(Intent.createChooser(sendIntent, "Choose one"));

            }catch (Exception e){
                Log.e("share quest",e.getMessage());
            }
        }

        /**
         * Picks a target in order: the SAQ_QID the server sent, then a quest id stored for this
         * quest in AppUtils.pendingQuests, and otherwise the quest image, which is downloaded and
         * handed to StartQuestActivity. With none of the three set, the menu item does nothing.
         */
        private void openQuestDetail() {
            if(saqQid!=null){
                startActivity(new Intent(context, SingleQuestDetailActivity.class).putExtra("quest_id",saqQid));
            }else if(AppUtils.pendingQuests.containsKey(questId)){
                startActivity(new Intent(context, SingleQuestDetailActivity.class).putExtra("quest_id",AppUtils.pendingQuests.get(questId)));
            }
            else if(imageUrl!=null){
                downloadImage(imageUrl);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Only start, share and deleteQuest are handled here; other ids, home included, fall
            // through to the superclass and so reach the activity's handler.
            switch (item.getItemId()) {
                case R.id.start:
                    openQuestDetail();
                    return true;
                case R.id.share:
                    shareQuest();
                    return true;
                case R.id.deleteQuest: {
                    confirmDeleteQuest();
                    return true;
                }
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * When the server has disabled adding, only an informational dialog appears, and its
         * button just dismisses it. Otherwise the user types text that is turned into a URL and
         * opened in the browsing dialog, which leads on to parsing and submitting.
         */
        private void showAddFindDialog() {
            if(addFindDisabled){
                Dialog dialog=new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.add_find_sponsored_dialog);
                TextView done=(TextView)dialog.findViewById(R.id.submitButton);
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.add_find_dialog);
            TextView submitButton=(TextView)dialog.findViewById(R.id.submitButton);
            final EditText urlEditText=(EditText)dialog.findViewById(R.id.urlEditText);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url=urlEditText.getText().toString();
                    // Only space characters are stripped for the emptiness test; an entry of
                    // spaces alone is ignored and the dialog stays open.
                    if(url.replaceAll(" ","").isEmpty())return;
                    if(!url.contains(".")){
                        url="https://www.google.com/search?q="+url;
                    }
                    else if(!url.contains("http")){
                        url="http://"+url;
                    }
                    // The browsing dialog is opened before this one is dismissed; the typed text
                    // is not kept anywhere else.
                    showWebViewConfirm(url);
                    dialog.dismiss();
                }
            });

            // The FindAddStart event is sent right after the dialog opens, so its url records
            // whatever the field holds at that moment, not what the user later types.
            dialog.show();
            try{
                JSONObject params=new JSONObject();
                params.put("url",urlEditText.getText().toString());
                params.put("page","board_details");
                VelsaVioApplication.analytics.track("FindAddStart",params);
            }catch (JSONException e){
                e.printStackTrace();
                ErrorLogger.log(e);
            }
        }

        /**
         * Lets the user submit the URL without parsed details: Submit calls submitFind with only
         * the url filled and title, price, description, image and tags empty.
         */
        void showSlowUrlDialog(final String url) {
            AlertDialog.Builder alert=new AlertDialog.Builder(context);
            alert.setTitle("It's taking time");
            String msgSlow ="\nURLs can be difficult sometimes!\nYou can anyway go ahead and click submit.";
            alert.setMessage(msgSlow);
            alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    submitFind("","","",url,"","");
                }
            });
            alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }

        /**
         * Shows a spinner dialog that a touch outside cannot dismiss, then posts the URL to the
         * parser route. The dialog, this fragment and the URL are handed to DetailsCallback, which
         * receives the response on OkHttp's worker thread.
         */
        private void fetchParsedUrl(final String url){
            final Dialog pd=new Dialog(getContext());
            pd.setCanceledOnTouchOutside(false);
            pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pd.show();
            pd.setContentView(R.layout.progress_dialog);
            String base_url=context.getString(R.string.API_BASE_URL);
            String route_name=context.getString(R.string.API_ROUTE_URL_PARSER);

            OkHttpClient.Builder clientBuilder=new OkHttpClient.Builder();
            // All three timeouts are set to 30 seconds for this route; the other requests in this
            // fragment use a default OkHttpClient.
            clientBuilder.connectTimeout(30L,TimeUnit.SECONDS);
            clientBuilder.readTimeout(30L,TimeUnit.SECONDS);
            clientBuilder.writeTimeout(30L,TimeUnit.SECONDS);
            OkHttpClient client=clientBuilder.build();
            Random rand = new Random();
            // counter is a random digit from 0 to 9, and auth_key is the MD5 hex of the user id
            // times that digit with AUTH_SALT appended; for id "42" and counter 3 the hashed text
            // is "126" followed by the salt. The same pattern repeats in every request below, and
            // a stored ID that is not an integer makes parseInt throw before any request is built.
            int random=rand.nextInt(10);
            SharedPreferences sharedPreferences =context.getSharedPreferences("default", Context.MODE_PRIVATE);
            String user_id=sharedPreferences.getString("ID", "0");
            String auth_string=(String.valueOf(Integer.parseInt(user_id)*random))+AppUtils.AUTH_SALT;
            MultipartBody.Builder paramsBuilder=new MultipartBody.Builder();
            paramsBuilder.setType(MultipartBody.FORM);
            paramsBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID),user_id);
            paramsBuilder.addFormDataPart("auth_key",AppUtils.md5Hex(auth_string));
            paramsBuilder.addFormDataPart("counter",String.valueOf(random));
            paramsBuilder.addFormDataPart("url",url);
            MultipartBody requestParams=paramsBuilder.build();

            Request.Builder requestBuilder=new Request.Builder();
            requestBuilder.url(base_url+route_name);
            // method() sets an empty POST body, which post() on the next line replaces with the
            // multipart form.
            requestBuilder.method("POST",RequestBody.create(null,new byte[0]));
            requestBuilder.post(requestParams);
            Request request=requestBuilder.build();
            try{
                // enqueue runs the call on OkHttp's worker threads, so this try only catches
                // errors raised while queueing, not network failures.
                client.newCall(request).enqueue(new DetailsCallback(this,pd,url));
            }catch (Exception e){
                Log.e("hey",e.getMessage());
                ErrorLogger.log(e);
            }
        }

        /**
         * Asks for confirmation, then runs AppUtils.QuestDeleter for this quest. Its result is
         * posted to the main handler, because toasts, snackbars, setResult and finish must run on
         * the main thread.
         */
        private void confirmDeleteQuest() {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Delete Quest");
            alert.setMessage("Are you sure you want to delete this quest?");
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new AppUtils.QuestDeleter(context, questId, new AppUtils.QuestDeleter.DeleteCallback() {
                        @Override
                        public void onResult(final boolean success, final String msg) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(success){
                                        Toast.makeText(context,"Quest Deleted",Toast.LENGTH_SHORT).show();
                                        Intent intent=new Intent();
                                        // The screen that started this activity receives RESULT_OK
                                        // with the data "deleted", and the activity closes.
                                        intent.setData(Uri.parse("deleted"));
                                        getActivity().setResult(RESULT_OK,intent);
                                        getActivity().finish();
                                    }else{
                                        // On failure the message from QuestDeleter is shown in a
                                        // snackbar anchored to fullImage and the page stays open.
                                        AppUtils.showSnackbar(fullImage,msg,false);
                                    }
                                }
                            });


                        }
                    });
                }
            });
            alert.setNegativeButton("No", null);
            alert.setCancelable(true);
            alert.show();
        }

        /**
         * Saves the loaded bitmap as abc.jpg in internal storage at JPEG quality 100, replacing
         * any earlier file of that name, then starts StartQuestActivity with the file path and
         * this quest id as src_qid. A failed load, or an error while writing, does nothing
         * visible.
         */
        private void downloadImage(String url) {
            target=new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    try{
                        File f=new File(getContext().getFilesDir(),"abc.jpg");
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        startActivity(new Intent(context, StartQuestActivity.class).putExtra("imagePath",f.getAbsolutePath()).putExtra("src_qid",questId));

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            Picasso.with(context).load(url).into(target);
        }


        /**
         * Lets the user browse to the product page in an embedded WebView before submitting. Done
         * sends the page the view shows at that moment, which may differ from the typed URL after
         * the user navigates.
         */
        private void showWebViewConfirm(String url) {
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.web_view_confirm_dialog);
            TextView doneButton = (TextView) dialog.findViewById(R.id.submitButton);
            TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel_button);
            final WebView wv = (WebView) dialog.findViewById(R.id.webView);

            final ProgressBar progressBar=(ProgressBar)dialog.findViewById(R.id.progressBar);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            wv.setWebViewClient(new WebViewClient());
            // The progress bar appears when a link inside the page starts a navigation and
            // disappears when a page finishes. Returning the superclass result keeps navigation
            // inside this WebView instead of handing it to another app.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try{
                        progressBar.setVisibility(View.GONE);
                    }catch (Exception e){

                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try{
                        progressBar.setVisibility(View.VISIBLE);
                    }catch (Exception e){

                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            WebSettings webSettings = wv.getSettings();
            // Pages that build their content with script or use localStorage only render with
            // these two settings on.
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);

            wv.loadUrl(url);
            // The back key walks back through the WebView's history while there is any; at the
            // first page it returns false, so the dialog handles back and closes.
            wv.setOnKeyListener(new View.OnKeyListener()
            {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack())
                    {
                        wv.goBack();
                        return true;
                    }
                    return false;
                }
            });

            doneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The current page URL is parsed next; this dialog closes while the spinner of
                    // fetchParsedUrl is showing.
                    fetchParsedUrl(wv.getUrl());

                    dialog.dismiss();
                }
            });

            dialog.show();
            // The window's attributes are copied after show() and written back with width and
            // height both set to fill the screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            //This makes the dialog take up the full width
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }

        /**
         * Logs QuestOpened only while the fragment is attached, then posts the quest id and reads
         * the full quest JSON. Both outcomes go to bindQuestJson on the main thread; on failure it
         * gets an empty string, which new JSONObject rejects, so the exception is printed and the
         * page keeps what bindCursorData showed.
         */
        private void fetchQuestData(){
            String base_url=context.getString(R.string.API_BASE_URL);
            String route_name=context.getString(R.string.API_ROUTE_QUEST_DATA);
            if(this.isAdded()){
                //analytics
                try {
                    JSONObject params=new JSONObject();
                    params.put("quest_id", questId);
                    params.put("page","board_details");
                    VelsaVioApplication.analytics.track("QuestOpened",params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            OkHttpClient client=new OkHttpClient();
            SharedPreferences sharedPreferences=context.getSharedPreferences("default", Context.MODE_PRIVATE);
            Random rand = new Random();
            int random=rand.nextInt(10);
            String user_id=sharedPreferences.getString("ID", "0");
            String auth_string=(String.valueOf(Integer.parseInt(user_id)*random))+AppUtils.AUTH_SALT;
            MultipartBody.Builder paramsBuilder=new MultipartBody.Builder();
            paramsBuilder.setType(MultipartBody.FORM);
            paramsBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID),user_id);
            paramsBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(auth_string));
            paramsBuilder.addFormDataPart("counter",String.valueOf(random));
            paramsBuilder.addFormDataPart("quest_id",questId);
            MultipartBody requestParams=paramsBuilder.build();
            Request.Builder requestBuilder=new Request.Builder();
            requestBuilder.url(base_url+route_name);
            requestBuilder.method("POST",RequestBody.create(null,new byte[0]));
            requestBuilder.post(requestParams);
            Request request=requestBuilder.build();
            try{
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    bindQuestJson("");
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // The body is read here on the worker thread, since body().string()
                        // performs I/O and can be consumed only once.
                        final String respString=response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    bindQuestJson(respString);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    ErrorLogger.log(e);
                                }
                            }
                        });

                    }
                });
            }catch (Exception e){
                Log.e("hey",e.getMessage());
                ErrorLogger.log(e);
            }
        }

        /**
         * Applies the server's quest detail to the views created in onCreateView. For regular
         * quests it rebuilds the finds strip, adds tag chips and wires the add-find links; for
         * both quest kinds it sets the comment count, handle and avatar. A response without
         * ENABLE_ADD_FIND leaves adding allowed.
         */
        private void bindQuestJson(String respString) throws JSONException {
            JSONObject resp=new JSONObject(respString);
            // Reset first, so a response without SAQ_QID clears any value from an earlier
            // response.
            saqQid=null;
            if(resp.has("SAQ_QID")){
                saqQid=resp.getString("SAQ_QID");
            }
            // Once the server has answered for this quest its pending mapping is dropped, and
            // openQuestDetail then relies on saqQid or the image.
            if(AppUtils.pendingQuests.containsKey(questId)){
                AppUtils.pendingQuests.remove(questId);
            }
            questDetails=new QuestDetail(respString);
            if(!isVoteQuest){

                findsData=new SubmissionBatch(respString);
                // Cleared so that a repeated response does not add the find rows twice.
                findsLayout.removeAllViewsInLayout();
                if(resp.has("ENABLE_ADD_FIND")){
                    if(resp.getString("ENABLE_ADD_FIND")!=null){
                        if(resp.getString("ENABLE_ADD_FIND").equals("0")){
                            addFindDisabled=true;
                        }
                    }
                }

                // Tag labels and tag names are parallel arrays; count indexes getTagNames so each
                // chip carries the name at the same position as its label.
                String[] tags=questDetails.getTagValues();
                int count=0;
                for (String tag : tags) {
                    TextView textview = new TextView(context);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    // spacing is 2 dp in pixels, so each chip gets a 10 dp end margin, 14, 6, 14
                    // and 4 dp padding and a minimum width of 60 dp.
                    int spacing = (int) AppUtils.dpToPx(2,
                            context);
                    layoutParams.setMarginEnd(spacing * 5);

                    textview.setLayoutParams(layoutParams);
                    textview.setText(tag);
                    textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    textview.setGravity(Gravity.CENTER);
                    textview.setPadding(spacing * 7, spacing * 3, spacing * 7, spacing * 2);
                    textview.setMinimumWidth(spacing * 30);
                    textview.setTag(questDetails.getTagNames()[count]);
                    textview.setBackgroundResource(R.drawable.round_corner_drawable);
                    tagLayout.addView(textview);
                    textview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens search with the chip's label as tag and its stored name, read
                            // from the view tag, as tagID.
                            startActivity(new Intent(context, SearchedActivity.class).putExtra("tag", ((TextView) view).getText().toString()).putExtra("tagID", (String) view.getTag()));
                        }
                    });
                    count++;
                }

                addFindText.setPaintFlags(addFindText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                addFindText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddFindDialog();
                    }
                });

                // Both links open the same dialog, so both follow the disabled state checked
                // inside showAddFindDialog.
                helpAddFindText.setPaintFlags(addFindText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                helpAddFindText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddFindDialog();

                    }
                });

                // Disabled links stay clickable and are only greyed; a tap then shows the
                // informational dialog.
                if(addFindDisabled){
                    addFindText.setTextColor(getResources().getColor(R.color.myGray));
                    helpAddFindText.setTextColor(getResources().getColor(R.color.myGray));
                }

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // spacing here is 5 dp, so each find row gets a 15 dp end margin once it is added.
                int spacing = (int) AppUtils.dpToPx(5, context);
                for (int j = 0; j < findsData.getCount(); j++) {
                    View parentView = inflater.inflate(R.layout.find_item, null);
                    // The row is tagged with the find id so refreshFindsFollowStatus can find it
                    // again with findViewWithTag.
                    parentView.setTag(findsData.getIds()[j]);
                    TextView storeText = (TextView) parentView.findViewById(R.id.storeText);
                    storeText.setText(findsData.getStoreNames()[j]);
                    TextView productText = (TextView) parentView.findViewById(R.id.descriptionTextView);
                    productText.setText(findsData.getTitles()[j]);
                    final FrameLayout imageFrame = (FrameLayout) parentView.findViewById(R.id.imageFrame);
                    ImageView saveButton = (ImageView) parentView.findViewById(R.id.saveButtonImage);
                    TextView buyText = (TextView) parentView.findViewById(R.id.buyText);
                    final ImageView imageView = (ImageView) parentView.findViewById(R.id.imageView);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageView.setTransitionName("full_image");
                    }
                    // A followed find shows the green icon. The "saved" or "unsaved" tag, not the
                    // drawable, is what the save click and the detail screen read.
                    if (findsData.getFollowStatuses()[j]) {
                        saveButton.setImageDrawable(getResources().getDrawable(R.drawable.detailsaveicongreen));
                        saveButton.setTag("saved");
                    } else {
                        saveButton.setTag("unsaved");
                    }
                    TextView promoText = (TextView) parentView.findViewById(R.id.promoText);
                    // The promo line is hidden when the offers array is missing or the entry is
                    // the text "null"; otherwise pipe characters become spaces for display.
                    if (findsData.getOfferQuotes()==null||findsData.getOfferQuotes()[j].equals("null")) {
                        promoText.setVisibility(View.GONE);
                    } else {
                        promoText.setText(findsData.getOfferQuotes()[j].replaceAll("\\|"," "));
                        final int promoIndex=j;
                        promoText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                // The copied code is the text after the first colon, trimmed;
                                // "Code: AB12" copies "AB12". Text without a colon is copied
                                // whole, because indexOf gives -1 and substring then starts at 0.
                                ClipData clip = ClipData.newPlainText("Promo code",findsData.getOfferQuotes()[promoIndex].substring(findsData.getOfferQuotes()[promoIndex].indexOf(":")+1).trim());
                                Toast.makeText(context,"Copied!",Toast.LENGTH_LONG).show();
                                clipboard.setPrimaryClip(clip);
                                try{
                                    JSONObject params=new JSONObject();
                                    params.put("code",findsData.getOfferQuotes()[promoIndex].substring(findsData.getOfferQuotes()[promoIndex].indexOf(":")+1).trim());
                                    params.put("find_id",findsData.getIds()[promoIndex]);
                                    VelsaVioApplication.analytics.track("PromoCodeCopied",params);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });


                    }

                    // Loop index copied into a final variable so each listener keeps its own row.
                    final int i = j;
                    parentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // saved is read from the save button's tag at click time, so it
                            // reflects any refresh made after the row was built.
                            startActivity(new Intent(context, SingleFindDetailActivity.class).putExtra("image", findsData.getImages()[i]).putExtra("store", findsData.getStoreNames()[i])
                                    .putExtra("id", findsData.getIds()[i]).putExtra("url", findsData.getUrls()[i]).
                                            putExtra("saves", findsData.getHearts()[i]).putExtra("description", findsData.getTitles()[i]).putExtra("promo", findsData.getOfferQuotes()[i])
                                            .putExtra("page","board_details").putExtra("saved", "saved".equals(saveButton.getTag()))
                            );
                        }
                    });
                    // Logs BuyClicked and opens the find's URL in WebViewActivity with its title.
                    buyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //analytics
                            try{
                                JSONObject params=new JSONObject();
                                params.put("name",findsData.getTitles()[i]);
                                params.put("url",findsData.getUrls()[i]);
                                params.put("find_id",findId);
                                VelsaVioApplication.analytics.track("BuyClicked",params);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            startActivity(new Intent(context, WebViewActivity.class)
                                    .putExtra("url", findsData.getUrls()[i]).putExtra("title", findsData.getTitles()[i]));
                        }
                    });
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // For a saved find the heart is removed in the background; on the main
                            // thread a failure shows a snackbar, and in both cases every row's
                            // state is reread from the database. An unsaved find opens the save
                            // form with a slide-up animation.
                            if (view.getTag().equals("saved")) {
                                new AppUtils.UnheartFindTask(findsData.getIds()[i], context, new AppUtils.UnheartFindTask.UnheartCallback() {
                                    @Override
                                    public void onResult(final boolean success) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!success)
                                                    AppUtils.showSnackbar(saveButton, "Network error!", false);
                                                refreshFindsFollowStatus();
                                            }});

                                    }
                                });
                            } else {
                                startActivity(new Intent(context, SaveFormActivity.class).putExtra("find_id", findsData.getIds()[i]).putExtra("find_img", findsData.getImages()[i]));
                                ((Activity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                            }
                        }
                    });
                    float imageFrameWidth;
                    // The frame width is the width the image would have at 124 dp tall, capped at
                    // 150 dp. A 400 by 800 image (ratio 2) gives 62 dp; an 800 by 400 image (ratio
                    // 0.5) would give 248 dp and is capped.
                    final float aspectRatio=(Float.valueOf(findsData.getHeights()[j])/Float.valueOf(findsData.getWidths()[j]));
                    imageFrameWidth=AppUtils.dpToPx(124,context)/aspectRatio;
                    if(imageFrameWidth>AppUtils.dpToPx(150,context)){
                        imageFrameWidth=AppUtils.dpToPx(150,context);
                    }
                    ViewGroup.LayoutParams imageFrameParams=imageFrame.getLayoutParams();
                    imageFrameParams.width=(int)imageFrameWidth;
                    imageFrame.setLayoutParams(imageFrameParams);
                    // The image loads into the same imageView that the transition below names
                    // "full_image".
                    Picasso.with(context).load(findsData.getImages()[j]).into((ImageView) parentView.findViewById(R.id.imageView));
                    imageFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The transition pairs the status bar, the static toolbar and the
                            // tapped image; if either static view is still null, the full-screen
                            // view opens without animation. Before Lollipop the status-bar pair
                            // stays null.
                            if (statusBarView != null && toolbar != null && imageView != null) {
                                Pair<View, String> sbPair = null;
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    sbPair = Pair.create(statusBarView, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
                                }
                                Pair<View, String> toolbarPair = Pair.create((View) toolbar, "toolbar");
                                Pair<View, String> imagePair = Pair.create((View) imageView, "full_image");
                                ActivityOptionsCompat options =
                                        ActivityOptionsCompat.makeSceneTransitionAnimation((BoardDetailsActivity) context, sbPair, toolbarPair, imagePair);
                                context.startActivity(new Intent(context, FullScreenImageActivity.class).putExtra("image", findsData.getImages()[i]), options.toBundle());
                            } else {
                                context.startActivity(new Intent(context, FullScreenImageActivity.class).putExtra("image", findsData.getImages()[i]));
                            }
                        }
                    });
                    // The row's LinearLayout params only exist after addView, so the margin is set
                    // afterwards.
                    findsLayout.addView(parentView);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) parentView.getLayoutParams();
                    layoutParams.setMargins(0, 0, spacing * 3, 0);
                    parentView.setLayoutParams(layoutParams);
                }
                // With no latest find images, the strip and the add link are hidden and the help
                // link is shown instead.
                if (questDetails.getLatestFindImages().length == 0) {
                    findsLayout.setVisibility(View.GONE);
                    addFindText.setVisibility(View.GONE);
                    helpAddFindText.setVisibility(View.VISIBLE);
                }
            }

            // The count shown is the number of comment entries in the response; CommentsActivity
            // gets that same array and the quest id.
            commentsCountText.setText(questDetails.getComments().length+"");


            // The handle's tag is replaced with the server's user id, which handleClick passes on
            // as profile_id.
            handleText.setText(questDetails.getHandle());
            handleText.setTag(questDetails.getUserId());
            // A failing avatar load is ignored so the click wiring below still runs.
            try{
                Picasso.with(context)
                        .load(questDetails.getProfilePhotoUrl())
                        .into(handleImage);

            }catch (Exception e){
            }

            commentsCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getContext(),CommentsActivity.class)
                            .putExtra("comments",questDetails.getComments())
                            .putExtra("quest_id",questDetails.getId()));
                }
            });
        }



        /**
         * First applies any comment count another screen left in commentCounts for this quest.
         * From the second resume on it re-queries the row so changes made in screens opened from
         * here show: active quests clear the similar list, rebind and refresh find states; finds
         * only redraw the follow button; inactive quests stay unchanged.
         */
        @Override
        public void onResume() {
            super.onResume();
            // Any exception in this step is swallowed so the refresh below still runs.
            try{
                if (!commentCounts.isEmpty() && commentCounts.containsKey(cursor.getString(cursor.getColumnIndex("QUEST_ID")))) {
                    commentsCountText.setText(commentCounts.get(cursor.getString(cursor.getColumnIndex("QUEST_ID"))));
                    commentCounts.remove(cursor.getString(cursor.getColumnIndex("QUEST_ID")));
                }}catch (Exception e){

            }
            try {
                if (!isFirstLoad && isAdded()) {
                    // A new cursor replaces the old one; every later column read in this fragment
                    // uses the replacement.
                    cursor = database.rawQuery(boardQuery, boardQueryArgs);
                    if(!cursor.moveToFirst())return;
                    if (cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("Y")) {
                        if(cursor.getString(cursor.getColumnIndex("ACTIVE")).equals("Y")){
                            if(similarRecycler!=null&&similarRecycler.getAdapter()!=null)
                                ((SimilarQuestAdapter)similarRecycler.getAdapter()).clear();
                            if (cursor.moveToFirst()) {
                                bindCursorData();
                                refreshFindsFollowStatus();
                            }} }else{
                        if (cursor.moveToFirst()) {
                            updateFollowButton();
                        }
                    }}
            }catch (Exception e){
                ErrorLogger.log("Couldnt refresh board_deatil "+e.getMessage());
            }
            // Also reached on the first resume, where nothing was re-queried, so later resumes do
            // refresh.
            isFirstLoad = false;
        }

        /**
         * Reads NUMBER_OF_FOLLOWERS and USER_FOLLOWSTATUS from the current cursor row. Only "1"
         * counts as followed, and the tag mirrors the icon for the follow listener.
         */
        private void updateFollowButton() {
            followsText.setText(cursor.getString(cursor.getColumnIndex("NUMBER_OF_FOLLOWERS")));
            if (cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS")).equals("1")) {
                followsText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detailsaveicongreen), null, null, null);
                followsText.setTag("saved");
            } else {
                followsText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detailsaveicongrey), null, null, null);
                followsText.setTag("unsaved");
            }
        }

        /**
         * Loads this page's row and, for an active quest, starts fetchQuestData. A query error or
         * an empty result returns early and leaves questId unset.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            position = getArguments().getString("pos");
            // Main-looper handler that every network and task callback in this fragment uses to
            // touch views.
            handler=new Handler(Looper.getMainLooper());
            try {
                // The offset comes from the position: pos "3" gives LIMIT 3, 1, the fourth row of
                // this collection ordered by _id. COMMON is joined on QUEST_ID, or on FIND_ID when
                // the row's QUEST_ID is null, so finds and quests both get their shared columns.
                boardQuery = "SELECT * FROM BOARDS q LEFT JOIN COMMON c ON CASE WHEN q.QUEST_ID IS NULL THEN q.FIND_ID = c.FIND_ID ELSE  q.QUEST_ID = c.QUEST_ID END WHERE COLL_ID = ? AND WHOS_COLL = ? ORDER BY _id LIMIT " + position + ", 1";
                boardQueryArgs = new String[]{String.valueOf(collectionId), String.valueOf(profileId)};
                cursor = BoardDetailsActivity.database.rawQuery(boardQuery, boardQueryArgs);
            }
            catch (Exception e){
                return;
            }
            if(!cursor.moveToFirst())return;

            if (cursor.getCount() == 0) return;
            if(cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("Y")) {
                questId = cursor.getString(cursor.getColumnIndex("QUEST_ID"));
                if (cursor.getString(cursor.getColumnIndex("ACTIVE")).equals("Y")) {
                    isActive = true;
                    fetchQuestData();
                }
                // The user owns the quest when the row's USER_ID equals the stored ID; the
                // fallback "-1" keeps a missing preference from matching.
                isOwner = cursor.getString(cursor.getColumnIndex("USER_ID")).equals(context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "-1"));

                setUserVisibleHint(true);

            }

        }

        /**
         * Chooses the layout from the row: an inactive quest shows only its image, a find shows
         * the find page, and an active quest shows the yay/nay layout when ITEM_RELATION is "6" or
         * the regular layout otherwise. Only the two active quest layouts go through
         * bindCursorData.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if(cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("Y")&&
                    !cursor.getString(cursor.getColumnIndex("ACTIVE")).equals("Y")){
                //if inactive quest
                View parentView=inflater.inflate(R.layout.fragment_pager_list_quest_moderation,container,false);
                fullImage=(ImageView)parentView.findViewById(R.id.imageView);
                Picasso.with(context).load(cursor.getString(cursor.getColumnIndex("IMAGE"))).into(fullImage);
                return parentView;
            }
            if(!cursor.getString(cursor.getColumnIndex("IS_QUEST")).equals("Y")){
                //if find
                View parentView=inflater.inflate(R.layout.fragment_pager_list_find,container,false);
                // USER_FOLLOWSTATUS "1" marks the find as followed, which decides the icon drawn
                // below.
                isFollowing=cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS")).equals("1");
                final String findImage=cursor.getString(cursor.getColumnIndex("IMAGE"));
                findId=cursor.getString(cursor.getColumnIndex("FIND_ID"));
                // Declared final so the click listener can pass it into the transition as
                // "full_image".
                final ImageView imageView=(ImageView)parentView.findViewById(R.id.imageView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imageView.setTransitionName("full_image");
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(statusBarView!=null&&toolbar!=null&&imageView!=null){
                            Pair<View, String> sbPair = null;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                sbPair = Pair.create(statusBarView, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
                            }
                            Pair<View, String> toolbarPair = Pair.create((View)toolbar, "toolbar");
                            Pair<View, String> imagePair = Pair.create((View)imageView, "full_image");
                            ActivityOptionsCompat options =
                                    ActivityOptionsCompat.makeSceneTransitionAnimation((BoardDetailsActivity)context, sbPair,toolbarPair, imagePair);
                            startActivity(new Intent(context,FullScreenImageActivity.class).putExtra("image",findImage),options.toBundle());
                        }else{
                            startActivity(new Intent(context,FullScreenImageActivity.class).putExtra("image",findImage));
                        }
                    }
                });
                Picasso.with(context).load(findImage).into(imageView);
                TextView buyText=(TextView)parentView.findViewById(R.id.buyText);
                TextView storeText=(TextView)parentView.findViewById(R.id.storeText);
                TextView productText=(TextView)parentView.findViewById(R.id.productText);
                TextView promoText=(TextView)parentView.findViewById(R.id.promoText);
                viewQuestText=(TextView)parentView.findViewById(R.id.viewQuest);
                followsText=(TextView)parentView.findViewById(R.id.followsText);
                // Inactive finds hide the follow count. Active ones ask the server for the current
                // state, which also writes it into COMMON, and meanwhile show the cached state.
                if(!cursor.getString(cursor.getColumnIndex("ACTIVE")).equals("Y")){
                    followsText.setVisibility(View.INVISIBLE);
                }else{
                    loadFollowStatus(followsText);
                    if(isFollowing){
                        followsText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detailsaveicongreen),null,null,null);
                        followsText.setTag("saved");
                    }
                }
                storeText.setText(cursor.getString(cursor.getColumnIndex("STORE_NAME")));
                productText.setMaxLines(2);
                productText.setEllipsize(TextUtils.TruncateAt.END);
                productText.setText(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
                final String offerQuote=cursor.getString(cursor.getColumnIndex("OFFER_QUOTE"));
                // Hidden when the offer is the text "null" or blank; otherwise pipes become spaces
                // and each pair of spaces collapses to one.
                if(offerQuote.equals("null")||offerQuote.trim().equals("")){
                    promoText.setVisibility(View.GONE);
                }else{
                    promoText.setVisibility(View.VISIBLE);
                    promoText.setText(offerQuote.replaceAll("\\|"," ").replaceAll("  ", " "));

                    promoText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies the text after the first colon, trimmed, the same way as the
                            // find rows in bindQuestJson.
                            ClipData clip = ClipData.newPlainText("Promo code",offerQuote.substring(offerQuote.indexOf(":")+1).trim());
                            Toast.makeText(context,"Copied!",Toast.LENGTH_LONG).show();
                            clipboard.setPrimaryClip(clip);
                            try{
                                JSONObject params=new JSONObject();
                                params.put("code",offerQuote.substring(offerQuote.indexOf(":")+1).trim());
                                params.put("find_id",findId);
                                params.put("page","board_details");
                                VelsaVioApplication.analytics.track("PromoCodeCopied",params);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
                buyText.setText("Buy");
                // Reads the description and CLICK URL from the cursor at click time, so a re-query
                // made meanwhile supplies the values.
                buyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            JSONObject params=new JSONObject();
                            params.put("name",cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
                            params.put("url",cursor.getString(cursor.getColumnIndex("CLICK")));
                            params.put("find_id",cursor.getString(cursor.getColumnIndex("QUEST_ID")));
                            VelsaVioApplication.analytics.track("BuyClicked",params);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        context.startActivity(new Intent(context, WebViewActivity.class).putExtra("url",
                                cursor.getString(cursor.getColumnIndex("CLICK")))
                                .putExtra("title", cursor.
                                        getString(cursor.getColumnIndex("DESCRIPTION"))));
                    }
                });
                // The follow toggle. For a saved find the heart is removed, then the row is
                // re-queried and the button redrawn from the database whatever the result; for an
                // unsaved find the save form opens with a slide-up animation.
                View.OnClickListener listener=new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag().equals("saved")) {
                            new AppUtils.UnheartFindTask(findId, context, new AppUtils.UnheartFindTask.UnheartCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            cursor = database.rawQuery(boardQuery, boardQueryArgs);
                                            if (cursor.moveToFirst()) {
                                                updateFollowButton();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            startActivity(new Intent(context, SaveFormActivity.class).putExtra("page","board_details").putExtra("find_id", findId).putExtra("find_img", findImage));
                            ((Activity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        }
                    }
                };
                followsText.setOnClickListener(listener);
                viewQuestText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(),SingleQuestDetailActivity.class).putExtra("quest_id",cursor.getString(cursor.getColumnIndex("TITLE"))));
                    }
                });
                return  parentView;
            }

            // From here on the row is an active quest.
            View view;
            isVoteQuest=cursor.getString(cursor.getColumnIndex("ITEM_RELATION")).equals("6");
            if(isVoteQuest){
                view = inflater.inflate(R.layout.fragment_pager_list_yaynay, container, false);
            }else{
                view = inflater.inflate(R.layout.fragment_pager_list, container, false);
            }
            fullImage = (ImageView) view.findViewById(R.id.imageView);
            descriptionText = (TextView) view.findViewById(R.id.descriptionTextView);
            titleText = (TextView) view.findViewById(R.id.titleTextView);
            savedByText = (TextView) view.findViewById(R.id.savedByTextView);
            handleText = (TextView) view.findViewById(R.id.handleTextView);
            handleImage=(ImageView)view.findViewById(R.id.handleImage);
            commentsCountText = (TextView) view.findViewById(R.id.commentsCountTextView);
            similarRecycler = (RecyclerView) view.findViewById(R.id.similarRecycler);

            // Vote quests have no tag, find or add-find views, so those fields stay null for them
            // and bindQuestJson skips that section.
            if(isVoteQuest){
                voteLayout=(LinearLayout)view.findViewById(R.id.voteButtonLayout);
                yayButton=(RelativeLayout)view.findViewById(R.id.yayButton);
                nayButton=(RelativeLayout) view.findViewById(R.id.nayButton);


                voteLoader=view.findViewById(R.id.voteLoader);
                yayProgress=view.findViewById(R.id.yayProgress);
                nayProgress=view.findViewById(R.id.nayProgress);
                yayProgressText=(TextView)view.findViewById(R.id.yayProgressText);
                nayProgressText=(TextView)view.findViewById(R.id.nayProgressText);
            }else{
                tagLayout = (LinearLayout) view.findViewById(R.id.tagLinearLayout);
                findsLayout = (LinearLayout) view.findViewById(R.id.findsLinearLayout);

                addFindText = (TextView) view.findViewById(R.id.addFind);
                helpAddFindText = (TextView) view.findViewById(R.id.helpAddFind);
            }


            if (cursor.getCount() == 0) return view;
            similarRecycler.addItemDecoration(new ItemOffsetDecoration(getContext(), R.dimen.item_offset));
            // Similar quests are laid out in a two-column staggered grid.
            similarRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            bindCursorData();
            return view;
        }

        /**
         * Binds the current cursor row of a quest page. It runs from onCreateView, from onResume
         * after a re-query and after unsaving, so each call rebuilds the listeners and reloads the
         * images.
         */
        void bindCursorData(){
            final VoteClickListener voteClickListener=new VoteClickListener(this);
            savedByText.setClickable(true);
            if(isVoteQuest){
                voteLayout.setVisibility(View.VISIBLE);
                yayText=(TextView)voteLayout.findViewById(R.id.yay);
                TextView nayText=(TextView)voteLayout.findViewById(R.id.nay);
                yayButton.setOnClickListener(voteClickListener);
                nayButton.setOnClickListener(voteClickListener);
                // A USER_VOTESTATUS other than "0" means the user has already voted: the buttons
                // are hidden and the results shown. Each bar is 1.3 dp per percent, so 40 percent
                // gives 52 dp and 100 percent gives 130 dp.
                if(!cursor.getString(cursor.getColumnIndex("USER_VOTESTATUS")).equals("0")){
                    voteLayout.setVisibility(View.INVISIBLE);
                    voteLoader.setVisibility(View.VISIBLE);
                    yayProgressText.setVisibility(View.VISIBLE);
                    nayProgressText.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams yay=yayProgress.getLayoutParams();
                    yay.width=(int) AppUtils.dpToPx((float) (Integer.parseInt(cursor.getString(cursor.getColumnIndex("VOTEPER1")))*1.3),context);
                    yayProgress.setLayoutParams(yay);
                    yayProgressText.setText(Integer.parseInt(cursor.getString(cursor.getColumnIndex("VOTEPER1")))+"%");
                    ViewGroup.LayoutParams nay=nayProgress.getLayoutParams();
                    nay.width=(int) AppUtils.dpToPx((float) (Integer.parseInt(cursor.getString(cursor.getColumnIndex("VOTEPER2")))*1.3),context);
                    nayProgress.setLayoutParams(nay);
                    nayProgressText.setText(Integer.parseInt(cursor.getString(cursor.getColumnIndex("VOTEPER2")))+"%");
                }
            }

            imageUrl=cursor.getString(cursor.getColumnIndex("IMAGE"));
            // load an alternate variant of the image first, then the original over it
            String benchmarkUrl;
            // The preview URL appends "/web" when the URL contains that host string; otherwise
            // "_notif" is inserted before the last extension, so pic.jpg becomes pic_notif.jpg.
            // That branch needs a '.' in the URL, since lastIndexOf returns -1 without one and
            // substring throws.
            if(imageUrl.contains("questboard.example")){
                benchmarkUrl=imageUrl+"/web";
            }else {
                String path = imageUrl.substring(0, imageUrl.lastIndexOf('.'));
                benchmarkUrl=path + "_notif" + imageUrl.substring(imageUrl.lastIndexOf('.'));
            }
            RequestCreator rc=Picasso.with(context).load(benchmarkUrl);
            rc.fit();
            rc.transform(new ImageTransform(context));
            // Success and failure of the preview both start the full-size load, which uses the
            // preview as its placeholder so the view does not go blank meanwhile.
            rc.into(fullImage, new com.squareup.picasso.Callback() {

                private void loadOriginalImage(){
                    RequestCreator rc=Picasso.with(context).load(imageUrl);
                    rc.placeholder(fullImage.getDrawable());
                    rc.into(fullImage);
                }
                @Override
                public void onSuccess() {
                    loadOriginalImage();
                }

                @Override
                public void onError() {
                    loadOriginalImage();
                }
            });
            // The tap uses the same transition as the find images, falling back to a plain start
            // while the static views are null.
            fullImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(statusBarView!=null&&toolbar!=null&&fullImage!=null){
                        Pair<View, String> sbPair = null;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            sbPair = Pair.create(statusBarView, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
                        }
                        Pair<View, String> toolbarPair = Pair.create((View)toolbar, "toolbar");
                        Pair<View, String> imagePair = Pair.create((View)fullImage, "full_image");
                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation((BoardDetailsActivity)context, sbPair, toolbarPair, imagePair);
                        context.startActivity(new Intent(context,FullScreenImageActivity.class).putExtra("image",imageUrl),options.toBundle());
                    }else{
                        context.startActivity(new Intent(context,FullScreenImageActivity.class).putExtra("image",imageUrl));
                    }
                }
            });
            descriptionText.setText(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
            titleText.setText(cursor.getString(cursor.getColumnIndex("TITLE")));


            commentsCountText.setTag(R.id.questID,cursor.getString(cursor.getColumnIndex("QUEST_ID")));


            // Vote quests show the total votes, type1_count plus type2_count, so 12 and 5 show 17.
            // Other quests show the follower count with an icon by follow status, falling back to
            // grey if the column cannot be read.
            if(isVoteQuest){
                savedByText.setText((Integer.parseInt(cursor.getString(cursor.getColumnIndex("type1_count")))+Integer.parseInt(cursor.getString(cursor.getColumnIndex("type2_count"))))+"");
            }else{
                savedByText.setText(""+cursor.getString(cursor.getColumnIndex("NUMBER_OF_FOLLOWERS")));
                try{
                    if(cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS")).equals("1")){
                        savedByText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongreen,0,0,0);
                        savedByText.setTag("saved");
                    }else{
                        savedByText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongrey,0,0,0);
                        savedByText.setTag("unsaved");
                    }
                }catch (Exception e){
                    ErrorLogger.log(e);
                    savedByText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detailsaveicongrey,0,0,0);
                    savedByText.setTag("unsaved");
                }
            }
            // Builds a CommonItem from the row on each click. Saved quests are unsaved through
            // AppUtils.QuestUnsaver and the page rebinds from a fresh query; unsaved ones open the
            // save form with a slide-up animation.
            savedByText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CommonItem questObj = new CommonItem();
                    questObj.setImage(cursor.getString(cursor.getColumnIndex("IMAGE")));
                    questObj.setQuestId(cursor.getString(cursor.getColumnIndex("QUEST_ID")));
                    questObj.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));

                    if(savedByText.getTag().equals("saved")){
                        new AppUtils.QuestUnsaver(questObj, context,handler, new AppUtils.QuestUnsaver.UnsaveCallback() {
                            @Override
                            public void onResult(boolean success) {
                                try {
                                    cursor = database.rawQuery(boardQuery,boardQueryArgs);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorLogger.log(e);
                                }
                                if(!cursor.moveToFirst())return;
                                bindCursorData();
                            }
                        });
                    }else{
                        context.startActivity(new Intent(context, SaveFormActivity.class).putExtra("page","board_details").putExtra("quest", questObj));
                        ((Activity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                }
            });
            // Vote quests get the listener too but are made unclickable, overriding the
            // setClickable(true) at the top.
            if(isVoteQuest){
                savedByText.setClickable(false);
            }
            handleText.setText(cursor.getString(cursor.getColumnIndex("USER_HANDLE")));
            handleText.setTag(cursor.getString(cursor.getColumnIndex("USER_ID")));
            // A fresh adapter per bind loads quests similar to questId; onResume clears the
            // previous adapter before rebinding.
            SimilarQuestAdapter adapter=new SimilarQuestAdapter(context,handler);
            adapter.loadSimilarQuests(questId);
            similarRecycler.setAdapter(adapter);
        }

        /**
         * Reads a parser response and, when status is "1", opens the confirm dialog prefilled with
         * title, price, first image and tags. Each field is read in its own try, so a missing one
         * becomes empty, and a price of the text "null" also becomes empty. Any other status opens
         * nothing.
         */
        void parseSubmission(String respString) throws JSONException {
            JSONObject response=new JSONObject(respString);
            if(response.getString("status").equals("1")){
                String title="";
                try{
                    title=response.getJSONObject("result").getString("title");
                }catch (Exception e){

                }
                String price="";
                try{
                    price=response.getJSONObject("result").getString("price");
                }catch (Exception e){

                }
                if(price.equals("null"))price="";
                String image="";
                try{
                    image=response.getJSONObject("result").getJSONArray("imgs").getString(0);
                }catch (Exception e){

                }
                String url="";
                try{
                    url=response.getJSONObject("result").getString("url");
                }catch (Exception e){

                }

                // Labels are joined with a trailing comma, so "a" and "b" give "a,b,"; split drops
                // the trailing empty piece and the list becomes a and b.
                String tagsListDelimited="";
                try{
                    String tags[]=new String[response.getJSONObject("result").getJSONArray("tags").length()];
                    for(int i=0;i<tags.length;i++){
                        tags[i]=response.getJSONObject("result").getJSONArray("tags").getJSONObject(i).getString("TAG_LABEL");
                        tagsListDelimited+=tags[i]+",";
                    }
                }catch (Exception e){

                }
                final Dialog confirmDialog=new Dialog(getContext());
                confirmDialog.setContentView(R.layout.confirm_find_dialog);
                TextView doneButton=(TextView)confirmDialog.findViewById(R.id.submitButton);
                final EditText titleEditText=(EditText)confirmDialog.findViewById(R.id.titleEditText);
                titleEditText.setText(title);
                final EditText priceEditText=(EditText)confirmDialog.findViewById(R.id.priceEditText);
                priceEditText.setText(price);
                final ImageView imageView=(ImageView)confirmDialog.findViewById(R.id.imageView);
                final ChipLayout tagsPresent=(ChipLayout)confirmDialog.findViewById(R.id.tagsPresent);
                final AutoCompleteTextView tagsEditText=(AutoCompleteTextView)confirmDialog.findViewById(R.id.tagsEditText);
                titleEditText.requestFocus();
                // This list and the chip layout are kept in step: a suggestion is added only if
                // not present yet, and a removed chip is taken out of the list.
                final List<String> tags=new ArrayList<>();
                if(!tagsListDelimited.isEmpty()){
                    Collections.addAll(tags,tagsListDelimited.split(","));
                    tagsPresent.setText(tags);
                }
                // Suggestions come from SearchSuggestAdapter in a single-line dropdown; picking
                // one clears the input.
                final SearchSuggestAdapter tagAdapter=new SearchSuggestAdapter(context,handler,android.R.layout.simple_dropdown_item_1line);
                tagsEditText.setAdapter(tagAdapter);
                final String urlCopy=url;
                AdapterView.OnItemClickListener tagSuggestionClickListener =new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                        if (!tags.contains(tagAdapter.getItem(position))) {
                            tags.add(tagAdapter.getItem(position));
                            tagsPresent.setText(tags);
                        }
                        tagsEditText.setText("");
                    }
                };
                tagsEditText.setOnItemClickListener(tagSuggestionClickListener);
                tagsPresent.setOnChipItemChangeListener(new ChipLayout.ChipItemChangeListener() {
                    @Override
                    public void onChipRemoved(int position, String text) {
                        tags.remove(text);
                    }

                    @Override
                    public void onChipAdded(int position, String text) {
                    }
                });
                // An empty image string leaves the preview unloaded.
                if(!image.equals("")){
                    Picasso.with(context).load(image).into(imageView);
                }
                final String imageCopy=image;
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the edited title and price, an empty description, the parsed URL
                        // and image, and the chip text with square brackets removed as the tags
                        // field.
                        submitFind(titleEditText.getText().toString(),priceEditText.getText().toString(),"",urlCopy,imageCopy,tagsPresent.getText().toString().replace("]","").replace("[",""));
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        }

        /**
         * Logs FindAddFinish and posts the find with this page's quest id to the add-find route. A
         * network failure shows an error toast; a response for which AppUtils.refusal returns a
         * message shows that message; otherwise a styled confirmation toast appears.
         */
        private void submitFind(String title, String price, String description, final String url,String image, String tagsString) {
            try{
                JSONObject params=new JSONObject();
                params.put("url",url);
                VelsaVioApplication.analytics.track("FindAddFinish",params);
            }catch (JSONException e){
                e.printStackTrace();
                ErrorLogger.log(e);
            }
            String base_url=context.getString(R.string.API_BASE_URL);
            String route_name=context.getString(R.string.API_ROUTE_ADD_FIND);

            OkHttpClient client=new OkHttpClient();
            SharedPreferences sharedPreferences=context.getSharedPreferences("default", Context.MODE_PRIVATE);
            Random rand = new Random();
            int random=rand.nextInt(10);
            String user_id=sharedPreferences.getString("ID", "0");
            String auth_string=(String.valueOf(Integer.parseInt(user_id)*random))+AppUtils.AUTH_SALT;
            MultipartBody.Builder paramsBuilder=new MultipartBody.Builder();
            paramsBuilder.setType(MultipartBody.FORM);
            paramsBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID),user_id);
            paramsBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(auth_string));
            paramsBuilder.addFormDataPart("counter",String.valueOf(random));
            paramsBuilder.addFormDataPart("title",title);
            paramsBuilder.addFormDataPart("price",price);
            paramsBuilder.addFormDataPart("description",description);
            paramsBuilder.addFormDataPart("quest_id",questId);
            paramsBuilder.addFormDataPart("url",url);
            paramsBuilder.addFormDataPart("image",image);
            paramsBuilder.addFormDataPart("tags",tagsString);
            MultipartBody requestParams=paramsBuilder.build();

            Request.Builder requestBuilder=new Request.Builder();
            requestBuilder.url(base_url+route_name);
            requestBuilder.method("POST",RequestBody.create(null,new byte[0]));
            requestBuilder.post(requestParams);
            Request request=requestBuilder.build();
            try{
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,"Network error!",Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read on the worker thread; only refusal's result crosses to
                        // the main thread.
                        final String error=AppUtils.refusal(response.body().string());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(error!=null){
                                    Toast.makeText(context,error,Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Toast toast=Toast.makeText(context,"Find submitted. Will be live soon",Toast.LENGTH_LONG);
                                View toastView = toast.getView();
                                if (toastView != null) { // a text toast has no view of its own when the app targets API 30 and later
                                // With spacing at 3 dp, the message gets 12 and 6 dp padding and
                                // 12 sp white text on a pink background.
                                toastView.setBackgroundResource(R.drawable.toast_pink);
                                TextView text = (TextView) toastView.findViewById(android.R.id.message);
                                int spacing=(int)AppUtils.dpToPx(3,context);
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                                text.setPaddingRelative(4 * spacing, 2 * spacing, 4 * spacing, 2 * spacing);
                                text.setTextColor(getResources().getColor(android.R.color.white));
                                }
                                toast.show();
                            }
                        });
                    }
                });
            }catch (Exception e){
                Log.e("hey",e.getMessage());
                ErrorLogger.log(e);
            }
        }

        /**
         * Asks the server whether the user follows this find, stores the answer in COMMON and
         * updates the given view. A status other than "1", a JSON error or a network failure
         * leaves the database and the view unchanged.
         */
        private void loadFollowStatus(final TextView followsText) {
            String base_url = getString(R.string.API_BASE_URL);
            String route_name = getString(R.string.API_ROUTE_IS_SUBMISSION_SAVED);

            OkHttpClient client = new OkHttpClient();
            SharedPreferences sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
            Random rand = new Random();
            int random = rand.nextInt(10);
            String user_id = sharedPreferences.getString("ID", "0");
            String auth_string = (String.valueOf(Integer.parseInt(user_id) * random)) + AppUtils.AUTH_SALT;
            MultipartBody.Builder paramsBuilder = new MultipartBody.Builder();
            paramsBuilder.setType(MultipartBody.FORM);
            paramsBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), user_id);
            paramsBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(auth_string));
            paramsBuilder.addFormDataPart("counter", String.valueOf(random));
            paramsBuilder.addFormDataPart("sub_id", findId);
            MultipartBody requestParams = paramsBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(base_url + route_name);
            requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
            requestBuilder.post(requestParams);
            Request request = requestBuilder.build();
            try {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            JSONObject object = new JSONObject(response.body().string());
                            if (object.getString("status").equals("1")) {
                                final String followerCount = object.getString("total_count");
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("USER_FOLLOWSTATUS", object.getString("res"));
                                contentValues.put("NUMBER_OF_FOLLOWERS", followerCount);
                                contentValues.put("FIND_ID", findId);

                                // Upsert: with CONFLICT_IGNORE, insertWithOnConflict returns -1
                                // when the row already exists, and the same values are then
                                // written by an update keyed on FIND_ID. This runs on OkHttp's
                                // worker thread, before any UI work is posted.
                                int rowId = (int) database.insertWithOnConflict("COMMON", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                                if (rowId == -1) {
                                    database.update("COMMON", contentValues, "FIND_ID = ?", new String[]{contentValues.getAsString("FIND_ID")});
                                }
                                // res 1 turns the icon green; otherwise only the count and tag
                                // change, keeping the icon drawn in onCreateView.
                                if (object.getInt("res") == 1) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                followsText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.detailsaveicongreen), null, null, null);
                                                followsText.setText(followerCount);
                                                followsText.setTag("saved");
                                            }catch (Exception e){

                                            }

                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            followsText.setText(followerCount);
                                            followsText.setTag("unsaved");
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log("getFindSaved: "+e.getMessage());
            }
        }
        /**
         * Rereads each find row's follow state from COMMON and redraws its save button. It returns
         * at once when no finds were loaded; rows without a COMMON entry keep their current state.
         */
        private void refreshFindsFollowStatus() {
            if(findsData==null||findsData.getIds()==null)return;
            for(String id: findsData.getIds()){
                ImageView saveButton=(ImageView)findsLayout.findViewWithTag(id).findViewById(R.id.saveButtonImage);
                // Each lookup opens the database through DatabaseManager, and the close() at the
                // end of the loop body pairs with it.
                Cursor cursor=DatabaseManager.getInstance().open().rawQuery("SELECT * FROM COMMON WHERE FIND_ID = ?",new String[]{id});
                if (cursor.moveToFirst()) {
                    if (cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS")).equals("1")) {
                        saveButton.setImageDrawable(getResources().getDrawable(R.drawable.detailsaveicongreen));
                        saveButton.setTag("saved");
                    } else {
                        saveButton.setImageDrawable(getResources().getDrawable(R.drawable.detailsaveicongrey));
                        saveButton.setTag("unsaved");
                    }
                }
                cursor.close();
                DatabaseManager.getInstance().close();
            }
        }



        /**
         * Shared by the yay and nay buttons; which button was tapped decides the vote.
         */
        class VoteClickListener implements View.OnClickListener {

            final BoardDetailsActivity.BoardItemFragment fragment;

            VoteClickListener(BoardDetailsActivity.BoardItemFragment fragment) {
                this.fragment = fragment;
            }

            @Override
            public void onClick(View v) {
                // Acts only while the yay label reads exactly "YAY"; with any other text the tap
                // does nothing.
                if (!fragment.yayText.getText().toString().equals("YAY")) return;

                fragment.voteLayout.setVisibility(View.INVISIBLE);
                // The buttons are hidden before the task starts, so a second tap cannot reach them
                // while it runs; the vote is yay when the tapped view is yayButton.
                new AppUtils.VoteTask(fragment.context, v.equals(fragment.yayButton), fragment.questId, "BoardDetailsPage", new VoteResultCallback(this));
            }
        }

        /**
         * Posts the outcome to the fragment's main handler: an AnimateBarsRunnable with the target
         * percentages and counts on success, or a NetworkErrorSnackbarRunnable on failure.
         */
        class VoteResultCallback implements AppUtils.VoteTask.VoteCallback {

            final VoteClickListener listener;

            VoteResultCallback(VoteClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onResult(boolean success, int yayTarget, int nayTarget, int yayCount, int nayCount) {
                if (success) listener.fragment.handler.post(new AnimateBarsRunnable(this, yayTarget, nayTarget, yayCount, nayCount));
                else listener.fragment.handler.post(new NetworkErrorSnackbarRunnable(this));
            }
        }

        /**
         * Owners of active quests get the owner menu, in its vote variant for yay/nay quests;
         * owners of inactive quests get only the delete menu; other users get the viewer menu for
         * active quests and none for inactive ones. Finds keep isOwner and isActive false and get
         * no menu.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            if (isOwner) {
                if (isActive) {
                    if (!isVoteQuest) {
                        inflater.inflate(R.menu.menu_board_detail_me, menu);
                    } else {
                        inflater.inflate(R.menu.menu_board_detail_me_vote, menu);
                    }

                } else {
                    inflater.inflate(R.menu.menu_quest_detail_delete, menu);
                }
            } else if (isActive) {
                if (!isVoteQuest) {
                    inflater.inflate(R.menu.menu_board_detail, menu);
                } else {
                    inflater.inflate(R.menu.menu_board_detail_vote, menu);
                }
            }
        }
    }
    /**
     * Builds a fresh fragment for each position from the row offset; FragmentStatePagerAdapter
     * saves and drops pages that leave the window. The page count is cached and recounted only in
     * refreshCount.
     */
    public static class BoardPagerAdapter extends FragmentStatePagerAdapter {
        int cachedCount=-1;
        public BoardPagerAdapter(FragmentManager fm, Context context,int position) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return BoardItemFragment.newInstance(String.valueOf(position));
        }

        @Override
        public int getCount() {
            // -1 means not yet counted. A query error caches 0, so the pager shows no pages and
            // does not retry until refreshCount.
            if(cachedCount==-1){
                Cursor cursor=null;
                try {
                    cursor = database.rawQuery("SELECT COUNT(*) FROM BOARDS WHERE WHOS_COLL = ? AND COLL_ID = ?",
                            new String[]{String.valueOf(profileId), String.valueOf(collectionId)});
                    if (cursor.moveToFirst()) {
                        cachedCount = Integer.parseInt(cursor.getString(0));
                    }
                }catch (Exception e){
                    cachedCount=0;
                }finally {
                    if(cursor!=null)
                        cursor.close();
                }
            }
            return cachedCount;
        }


        /**
         * Recounts the collection's rows and notifies the pager. The activity calls it from
         * onStart, so items added or removed in other screens change the page count; errors leave
         * the old count.
         */
        void refreshCount(){
            try{
                Cursor cursor=database.query("BOARDS",null,"WHOS_COLL=? AND COLL_ID=?",new String[]{profileId,collectionId},null,null,null);
                cachedCount=cursor.getCount();
                notifyDataSetChanged();
            }catch (Exception e){

            }

        }
    }

    /**
     * Sets the static ids and database before the adapter is attached, because the first fragments
     * query with them as soon as the pager creates them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        AppUtils.setToolbarFont(toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Empty title, so the toolbar shows no text beside the up arrow.
        setTitle("");
        AppUtils.setToolbarFont(toolbar);

        profileId = getIntent().getStringExtra("profile");
        collectionId = getIntent().getStringExtra("coll_id");
        currentTab = getIntent().getIntExtra("position", 0);
        viewPager = (ViewPager) findViewById(R.id.container);
        database = DatabaseManager.getInstance().open();
        BoardPagerAdapter pagerAdapter = new BoardPagerAdapter(getSupportFragmentManager(), this,currentTab);
        viewPager.setAdapter(pagerAdapter);
        // Jumps to the tapped item; the pager builds that page and its neighbours from their
        // offsets.
        viewPager.setCurrentItem(currentTab);

        // The status bar background view is looked up after a 1000 ms delay and only on Lollipop
        // and later; image taps before then skip the transition.
        new Handler(Looper.myLooper()).postDelayed(new Runnable(){
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusBarView = BoardDetailsActivity.this.findViewById(android.R.id.statusBarBackground);
                }

            }
        },1000);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up in the toolbar closes the screen. The page's own items (start, share, deleteQuest)
        // are handled in BoardItemFragment.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every return to this screen, so the page count follows changes made elsewhere.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ((BoardPagerAdapter) viewPager.getAdapter()).refreshCount();
    }
}
