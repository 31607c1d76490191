/*
 * Lets the user pick or capture an image, crop it, and hand the cropped result to the quest
 * creation pages. onCreate reads an incoming image path or a shared image and builds a pager with
 * a search page, plus a style poll page when no source quest id is given. It then either crops the
 * known image or opens GalleryActivity. From there onActivityResult routes by request code: the
 * gallery result (9191) leads to the camera (9230) or the cropper, a picked image may first wait
 * for a storage permission, and the crop result goes to both fragments. photoUri and imagePath
 * carry the image between these callbacks.
 */
package app.velsavio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartQuestActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Path of the image given at start, from the intent extra or a shared image. Null means the
	 * gallery flow is used, and that decides what a cancelled crop does.
	 */
	private String
			imagePath;
	/**
	 * Image waiting to be cropped: either the camera output file, or a picked image held until the
	 * storage permission is granted.
	 */
	private Uri
			photoUri;
	/**
	 * The two pager pages; both receive every crop result, even when only the search page is
	 * shown.
	 */
	private StartQuestFragment
			searchFragment,
			styleFragment;
	/**
	 * Id from the src_qid extra. When set, only the search page is shown and the tab bar is
	 * hidden, and it is passed on with each crop result.
	 */
	String
			sourceQuestId;

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column. Any failure, such
	 * as a null or empty cursor or a missing column, is caught and returns null, and the cursor is
	 * closed in every case.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		catch (Exception e) {
			return null;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Starts the cropper library's chooser; its result comes back under
	 * PICK_IMAGE_CHOOSER_REQUEST_CODE.
	 */
	public void imageClick(View view) {
		//Opening the image picker
		CropImage.startPickImageActivity(this);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {

		// 9230 is the camera capture started below. The photo was written to photoUri, so the
		// result intent is not read.
		if (requestCode == 9230) {
			//if the result comes from photo click
			if(resultCode == RESULT_OK) {

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
					//createing instance of crop
					CropImage.ActivityBuilder cropBuilder = CropImage.activity(photoUri);
					// Requires the crop to be at least 236 wide and 300 high; the same settings
					// are used at every crop start in this class.
					cropBuilder.setMinCropResultSize(236,300);
					cropBuilder.setGuidelines(CropImageView.Guidelines.OFF);
					cropBuilder.setActivityMenuIconColor(Color.BLACK);
					cropBuilder.setActivityTitle("Crop Image");
					cropBuilder.start(StartQuestActivity.this);
				}
				else {
					//create instane of crop
					CropImage.ActivityBuilder cropBuilder = CropImage.activity(photoUri);
					cropBuilder.setMinCropResultSize(236,300);
					cropBuilder.setGuidelines(CropImageView.Guidelines.OFF);
					cropBuilder.setActivityMenuIconColor(Color.BLACK);
					cropBuilder.setActivityTitle("Crop Image");
					cropBuilder.start(StartQuestActivity.this);
				}
			}
		}
		//photo
		if (9191 == requestCode) {
			if (resultCode == RESULT_OK) {
				if (data == null) {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (cameraIntent.resolveActivity(getPackageManager()) != null){
						// The camera writes to a single cached.jpeg in the external cache, so each
						// capture replaces the last. Above Lollipop the file is exposed through
						// the FileProvider with authority package name plus .provider instead of
						// as a file URI.
						photoUri = Uri.fromFile(new File(getExternalCacheDir().getPath(), "cached.jpeg"));
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
							photoUri = FileProvider.getUriForFile(this, getApplicationContext()
									.getPackageName() + ".provider",
									new File(getExternalCacheDir().getPath(), "cached.jpeg"));
						}
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						startActivityForResult(cameraIntent, 9230);
					}
				}
				else {
					//Creating instance of crop
					CropImage.ActivityBuilder cropBuilder = CropImage.activity(Uri.parse("file://" + data.getStringExtra("imagePath")));
					cropBuilder.setMinCropResultSize(236,300);
					cropBuilder.setGuidelines(CropImageView.Guidelines.OFF);
					cropBuilder.setActivityMenuIconColor(Color.BLACK);
					cropBuilder.setActivityTitle("Crop Image");
					cropBuilder.start(StartQuestActivity.this);
				}
			}
			else {
				finish();
			}
		}

		// Result of the chooser opened by imageClick; a cancelled pick is ignored here.
		if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Uri imageUri = CropImage.getPickImageResultUri(this, data);
			if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
				//Request permission

				photoUri = imageUri; // cropped once the permission is granted
				StartQuestActivity.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
			} else {
				//no permissions required then just process the image

				CropImage.ActivityBuilder cropBuilder = CropImage.activity(imageUri);
				cropBuilder.setMinCropResultSize(236,300);
				cropBuilder.setGuidelines(CropImageView.Guidelines.OFF);
				cropBuilder.setActivityMenuIconColor(Color.BLACK);
				cropBuilder.setActivityTitle("Crop Image");
				cropBuilder.start(StartQuestActivity.this);
			}
		}
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImageView.CropResult result = CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK) {
				Uri resultUri = result.getUri();
				// Crop size in pixels comes from the crop rectangle. For example, a 236 by 300
				// selection gives width 236 and height 300, passed width first.
				int height = result.getCropRect().height(),
					width = result.getCropRect().width();
				searchFragment.setQuestImage(resultUri,width,height,sourceQuestId);
				styleFragment.setQuestImage(resultUri,width,height,sourceQuestId);
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				result.getError();
			}
			else {
				// Crop cancelled. With no starting path the user came from the gallery, so the
				// gallery opens again; with a starting path there is nothing to go back to, so the
				// activity closes.
				if (imagePath == null) {
					startActivityForResult(new Intent(this, GalleryActivity.class), 9191);
				}
				else {
					finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to discard this quest?");
		builder.setTitle("Discard quest?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				di.dismiss();
			}
		});
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_quest);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		new Handler(Looper.getMainLooper());

		this.setTitle("Create a post");
		AppUtils.setToolbarFont(myToolbar);

		imagePath = getIntent().getStringExtra("imagePath");
		sourceQuestId = getIntent().getStringExtra("src_qid");

		// A shared image (ACTION_SEND with an image MIME type) replaces any imagePath extra. File
		// URIs give their encoded path directly; other URIs are resolved through MediaStore and
		// may give null, which leads to the gallery flow.
		if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getType() != null && getIntent().getType().startsWith("image/")) {
			Uri imageUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			if (imageUri.toString().contains("file://")) {
				imagePath = imageUri.getEncodedPath();
			}
			else {
				imagePath = getRealPathFromUri(this,imageUri);
			}
			SharedPreferences userPrefs = getSharedPreferences("default",MODE_PRIVATE);
			// Without a stored ID the user is sent to onboarding with the path and page 2, and
			// this activity stops before the pager is built.
			if (!userPrefs.contains("ID")) {
				startActivity(new Intent(this, OnboardingActivity.class).putExtra("imagePath", imagePath).putExtra("page",2));
				finish();
				return;
			}
		}

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		// The pager and both fragments are set up before any crop or gallery activity starts, so
		// the fragments exist when a crop result arrives.
		setupViewPager(viewPager);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

		//No tabs when a source quest id is given
		if (sourceQuestId == null) {
			tabLayout.setupWithViewPager(viewPager);
		}
		else {
			tabLayout.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams params = tabLayout.getLayoutParams();
			// INVISIBLE still takes layout space, so the height is also set to zero.
			params.height = 0;
			tabLayout.setLayoutParams(params);
		}
		if (imagePath != null) {
			// Without read access the crop waits for onRequestPermissionsResult under code 8070.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				android.support.v4.app.ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},8070);
				return;
			}
			//Creating instance of crop
			CropImage.ActivityBuilder cropBuilder = CropImage.activity(Uri.parse("file://" + imagePath));
			cropBuilder.setMinCropResultSize(236,300);
			cropBuilder.setGuidelines(CropImageView.Guidelines.OFF);
			cropBuilder.setActivityMenuIconColor(Color.BLACK);
			cropBuilder.setActivityTitle("Crop Image");
			cropBuilder.start(StartQuestActivity.this);
		}
		else {
			// No starting image, so the gallery opens and its result comes back under 9191.
			startActivityForResult(new Intent(this, GalleryActivity.class), 9191);
			VelsaVioApplication.analytics.track("StartQuestPageOpen",null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// The toolbar up arrow shows the same discard dialog as back; returning true
				// consumes the event.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure you want to discard this quest?");
				builder.setTitle("Discard quest?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						finish();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						di.dismiss();
					}
				});
				builder.show();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Grant for a picked image; photoUri was set when the permission was requested. A
			// denial leaves the activity open with nothing cropped.
			case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CropImage.ActivityBuilder cropBuilder = CropImage.activity(photoUri);
					cropBuilder.setMinCropResultSize(236,300);
					cropBuilder.setGuidelines(CropImageView.Guidelines.OFF);
					cropBuilder.setActivityMenuIconColor(Color.BLACK);
					cropBuilder.setActivityTitle("Crop Image");
					cropBuilder.start(StartQuestActivity.this);
				}
				break;
			}
			// Grant for the starting path requested in onCreate; a denial shows a message and
			// closes the activity.
			case 8070: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//createing instance of crop
					CropImage.ActivityBuilder cropBuilder = CropImage.activity(Uri.parse("file://" + imagePath));
					cropBuilder.setMinCropResultSize(236,300);
					cropBuilder.setGuidelines(CropImageView.Guidelines.OFF);
					cropBuilder.setActivityMenuIconColor(Color.BLACK);
					cropBuilder.setActivityTitle("Crop Image");
					cropBuilder.start(StartQuestActivity.this);
				}
				else {
					Toast.makeText(this, "Can't start quest without permission!", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	}

	private void setupViewPager(ViewPager viewPager) {
		QuestPagerAdapter adapter = new QuestPagerAdapter(getSupportFragmentManager());
		// Each fragment gets its own Bundle, so the what argument tells the two apart.
		Bundle args = new Bundle();
		args.putString("what", "search");
		searchFragment = new StartQuestFragment();
		searchFragment.setArguments(args);
		args = new Bundle();
		args.putString("what", "style");
		styleFragment = new StartQuestFragment();
		styleFragment.setArguments(args);
		adapter.addFragment(searchFragment, "Start a search");
		// The style page is added only without a source quest id, so the pager holds one or two
		// pages.
		if (sourceQuestId == null) {
			adapter.addFragment(styleFragment,"Create a style poll");
		}
		viewPager.setAdapter(adapter);
	}

	/**
	 * Keeps fragments and titles in two parallel lists, so index i of each belongs to the same
	 * page. All pages are added before the adapter is set on the pager, since getCount reads the
	 * list size.
	 */
	class QuestPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		private final List<Fragment>
				fragments = new ArrayList<>();
		private final List<String>
				titles = new ArrayList<>();

		public QuestPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}
}
