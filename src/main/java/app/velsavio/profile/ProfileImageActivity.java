/*
 * Shows one profile image in a zoomable TouchImageView, which Picasso loads from the
 * "profileImageUrl" intent extra. Tapping the image or its surrounding layout closes the screen
 * with the shared-element return transition.
 */
package app.velsavio.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import app.velsavio.R;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;

public class ProfileImageActivity extends AppCompatActivity {

    private void setupViews() {
        // The layout must supply ivProfileImage as a TouchImageView and rlMainView as a
        // RelativeLayout; otherwise these casts fail, or the listener setup below meets a null
        // view.
        TouchImageView ivProfileImage = (TouchImageView) findViewById(R.id.ivProfileImage);
        RelativeLayout rlMainView = (RelativeLayout) findViewById(R.id.rlMainView);

        if(getIntent()!=null) {
            String profileImageUrl = getIntent().getStringExtra("profileImageUrl");
            Picasso.with(ProfileImageActivity.this)
                    .load(profileImageUrl)
                    .into(ivProfileImage);
        }
        // With listeners on both the image and its container, a tap anywhere on the screen closes
        // it.
        ivProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });
        rlMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view has to be set before setupViews, because the findViewById calls there
        // search this layout.
        setContentView(R.layout.activity_profile_image);
        setupViews();
    }
}
