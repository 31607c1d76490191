/*
 * Hosts a web page in a WebView and hands selected links containing the site domain to native
 * screens. onCreate sets two site cookies, normalizes the start URL and loads it. The client's
 * shouldOverrideUrlLoading checks each navigation: for quest, image-quest, explore and some blog
 * and contest links it starts the matching activity and cancels the load. currentUrl tracks the
 * last finished page for the open-in-browser action. Back steps through WebView history first, and
 * leaving from a task-root instance starts MainActivity.
 */
package app.velsavio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends android.support.v7.app.AppCompatActivity {

    private WebView webView;
    private String currentUrl = null;
    private com.squareup.picasso.Target target; // held here: the image loader keeps its target only weakly

    private void openSuperCollection(String superCollectionSlug) {
        startActivity(new Intent(WebViewActivity.this, SuperCollectionActivity.class)
                .putExtra("super_col", superCollectionSlug));
    }

    /**
     * Downloads the image, writes it as a quality-100 JPEG to a fixed file in the app's files
     * directory (overwriting any earlier one), and passes that path to StartQuestActivity; if the
     * load or the write fails, nothing is started.
     */
    private void startQuestFromImage(String imageUrl) {
        target = new com.squareup.picasso.Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    File file = new File(getFilesDir(), "abc.jpg");
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                    startActivity(new Intent(WebViewActivity.this, StartQuestActivity.class)
                            .putExtra("imagePath", file.getAbsolutePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBitmapFailed(Drawable placeHolderDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable errorDrawable) {
            }
        };
        Picasso.with(this).load(imageUrl).into(target);
    }

    private void openSearchBySlug(String slug) {
        startActivity(new Intent(WebViewActivity.this, SearchedActivity.class)
                .putExtra("slug", slug));
    }

    /**
     * Hyphens become commas, so a tag "red-shoes" is sent as "red,shoes".
     */
    private void openSearchByTag(String tag) {
        startActivity(new Intent(WebViewActivity.this, SearchedActivity.class)
                .putExtra("tag", tag.replaceAll("-", ",")));
    }

    private void openQuestDetail(String id) {
        startActivity(new Intent(WebViewActivity.this, SingleQuestDetailActivity.class)
                .putExtra("quest_id", id));
    }

    private void openExplore(int tabIndex) {
        startActivity(new Intent(WebViewActivity.this, SearchInitialActivity.class)
                .putExtra("explore", tabIndex));
    }

    private void exitToMain() {
        // When this activity is the root of its task, MainActivity is started first so that
        // finishing does not leave the task empty.
        if (isTaskRoot()) {
            startActivity(new Intent(WebViewActivity.this, MainActivity.class));
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Both cookies are set on the URL from the velsavio_link resource; the user id falls back
        // to "0" when none is saved.
        CookieManager.getInstance().setCookie(getString(R.string.velsavio_link), "sb-installed=true;");
        String uid = getSharedPreferences("default", Context.MODE_PRIVATE).getString("ID", "0");
        String cookieId = "app_user_id=" + uid + ";";
        CookieManager.getInstance().setCookie(getString(R.string.velsavio_link), cookieId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("title"));
        AppUtils.setToolbarFont(toolbar);
        getIntent().getBooleanExtra("pushNotif", false);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.activity_web_view);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                // Recorded only when a page finishes, so the browser action opens the page
                // actually shown rather than one still loading.
                currentUrl = url;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("url", url);
                    VelsaVioApplication.analytics.track("BrowserChangePage", properties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only URLs containing the site domain are routed, and among them the first
                // matching rule wins, in this order: quest, image quest, explore, blog, contests.
                if (url.contains("velsavio.in")) {
                    if (url.contains("quest/show/")) {
                        // "quest/show/" is 11 characters long; the id runs from there to the next
                        // "?" or to the end. Example: ".../quest/show/123?ref=a" opens quest
                        // "123".
                        if (url.indexOf("?", url.indexOf("quest/show/") + 11) != -1) {
                            openQuestDetail(url.substring(url.indexOf("quest/show/") + 11, url.indexOf("?", url.indexOf("quest/show/") + 11)));
                        } else {
                            openQuestDetail(url.substring(url.indexOf("quest/show/") + 11));
                        }
                        return true;
                    }
                    if (url.contains("start_quest=true") && url.contains("image_url=")) {
                        String imageUrl;
                        // "image_url=" is 10 characters long; the value runs to the next "&" or to
                        // the end and is passed on unchanged.
                        if (url.indexOf("&", url.indexOf("image_url=") + 10) != -1) {
                            imageUrl = url.substring(url.indexOf("image_url=") + 10, url.indexOf("&", url.indexOf("image_url=") + 10));
                        } else {
                            imageUrl = url.substring(url.indexOf("image_url=") + 10);
                        }
                        startQuestFromImage(imageUrl);
                        return true;
                    }
                    if (url.contains("explore")) {
                        // A bare explore link opens the explore screen on tab 0.
                        if (!url.contains("explore/")) {
                            openExplore(0);
                            return true;
                        }
                        if (url.contains("explore/quests/")) {
                            if (url.contains("?")) {
                                // "explore/quests/" is 15 characters long, and the tag is cut at a
                                // "?" found after it. Example: ".../explore/quests/red-shoes?x=1"
                                // gives "red-shoes".
                                openSearchByTag(url.substring(url.indexOf("explore/quests/") + 15, url.indexOf("?", url.indexOf("explore/quests/") + 15)));
                            } else {
                                openSearchByTag(url.substring(url.indexOf("explore/quests/") + 15));
                            }
                            return true;
                        }
                        // Compares the second slash of the path after ".in" with the last slash;
                        // they match when the path has exactly two slashes. Example:
                        // "/explore/summer" has both at index 8, so "summer" opens a super
                        // collection, while "/explore/a/b" does not match and searches by slug
                        // "b".
                        if (url.substring(url.indexOf(".in") + 3).indexOf("/", 1) == url.substring(url.indexOf(".in") + 3).lastIndexOf("/")) {
                            openSuperCollection(url.substring(url.lastIndexOf("/") + 1));
                            return true;
                        }
                        openSearchBySlug(url.substring(url.lastIndexOf("/") + 1));
                        return true;
                    } else if (url.contains("blog")) {
                        // Only the blog index, whose last segment is exactly "blog", opens tab 2;
                        // individual posts load in the WebView.
                        if (url.substring(url.lastIndexOf("/") + 1).equals("blog")) {
                            openExplore(2);
                            return true;
                        } else {
                            return false;
                        }
                    } else if (url.contains("contests")) {
                        // Contest URLs containing "all" open tab 3, and all other contest URLs
                        // load here.
                        if (url.contains("all")) {
                            openExplore(3);
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                // Every other navigation shows the progress bar, which onPageFinished hides.
                progressBar.setVisibility(View.VISIBLE);
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);
        currentUrl = getIntent().getStringExtra("url");
        if (!currentUrl.contains("http")) {
            currentUrl = "http://" + currentUrl;
        }
        if (currentUrl.contains("velsavio.in")) {
            if (currentUrl.contains("http://")) {
                currentUrl = currentUrl.replace("http://", "https://");
            }
            if (!currentUrl.contains("?")) {
                currentUrl += "?source=mobile";
            } else if (!currentUrl.contains("source=mobile")) {
                currentUrl += "&source=mobile";
            }
        }
        webView.loadUrl(currentUrl);
        try {
            JSONObject properties = new JSONObject();
            properties.put("url", currentUrl);
            VelsaVioApplication.analytics.track("WebView", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in this order: stop loading, turn off JavaScript, blank the page, then
        // release and destroy; any exception is swallowed so that super.onDestroy still runs.
        try {
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.loadData("", "text/html", null);
            webView.freeMemory();
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // Back walks the WebView history first, and from the first page it leaves through
            // exitToMain; either way the key is consumed.
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                if ((webView.canGoBack())) {
                    webView.goBack();
                } else {
                    exitToMain();
                }
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.openBrowser:
                // Nothing happens until a URL is known.
                if (currentUrl == null) {
                    return true;
                }
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("url", currentUrl);
                    VelsaVioApplication.analytics.track("OpenInBrowser", properties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)));
                return true;
            case android.R.id.home:
                // Up acts like back from the first page: it leaves through exitToMain without
                // walking the history.
                exitToMain();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
