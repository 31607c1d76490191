/*
 * Hosts a three-column staggered grid of images for picking one, and returns the choice to the
 * calling activity. GalleryAdapter reports a pick through the StringCallback onResult, which sets
 * the result and finishes; home cancels. The adapter's cursor is refreshed when the screen comes
 * back after a pause, so changes made meanwhile show up.
 */
package app.velsavio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class GalleryActivity extends AppCompatActivity implements StringCallback {

    private GalleryAdapter galleryAdapter;
    /**
     * Stays false through the first resume, so refreshCursor runs only on resumes that follow a
     * pause.
     */
    private boolean paused = false;

    @Override
    public void onResult(String result) {
        // The "camera" value returns RESULT_OK with no data, so callers tell it apart from a
        // picked image by the missing imagePath extra.
        if (result.equals("camera")) {
            setResult(RESULT_OK, null);
            finish();
            return;
        }
        // Any other value is passed back as the imagePath extra.
        setResult(RESULT_OK, new Intent().putExtra("imagePath", result));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar;
        setContentView(R.layout.activity_gallery);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Choose an image");
        AppUtils.setToolbarFont(toolbar);

        RecyclerView galleryRecyclerView = findViewById(R.id.recyclerView);
        // The adapter gets a handler on this thread's looper and this activity as its callback.
        Handler handler = new Handler(Looper.myLooper());
        galleryAdapter = new GalleryAdapter(this, handler, this);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

        galleryRecyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.gallery_item_offset));
        galleryRecyclerView.setLayoutManager(layoutManager);
        galleryRecyclerView.setAdapter(galleryAdapter);

        galleryRecyclerView.setHasFixedSize(true);
        galleryRecyclerView.setItemViewCacheSize(10);
        galleryRecyclerView.setDrawingCacheEnabled(true);
        galleryRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        VelsaVioApplication.analytics.track("GalleryPageOpen", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Backing out via home reports RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED, null);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            if (galleryAdapter != null) {
                galleryAdapter.refreshCursor();
            }
        }
    }
}
