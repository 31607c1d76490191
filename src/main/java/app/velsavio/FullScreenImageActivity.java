/*
 * Shows one image full screen in a zoomable TouchImageView, loaded with Picasso from the path
 * passed as the "image" extra, with an empty toolbar title.
 */
package app.velsavio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;

public class FullScreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String imagePath = getIntent().getStringExtra("image");
        setTitle("");
        AppUtils.setToolbarFont(toolbar);
        TouchImageView fullImageView = findViewById(R.id.fullImage);
        Picasso.with(this).load(imagePath).into(fullImageView);
        VelsaVioApplication.analytics.track("FullScreenImagePageOpen", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing after the transition lets any shared-element return animation play, and
            // returning true marks the home press as handled.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
