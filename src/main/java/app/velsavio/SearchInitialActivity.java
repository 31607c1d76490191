package app.velsavio;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class SearchInitialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_initial);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        AppUtils.setToolbarFont(toolbar);

        final Fragment[] tabs = {new SearchMainFragment(), new TrendingFragment(), new VideosFragment(), new ContestsFragment()};
        final String[] titles = {"Explore", "Quests", "Videos", "Contests"};
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // explore: 0 explore, 1 quests, 2 blog (a web page, as the blog links are everywhere else), 3 contests
        int explore = getIntent().getIntExtra("explore", 0);
        if (explore == 2) {
            startActivity(new Intent(this, WebViewActivity.class).putExtra("url", getString(R.string.velsavio_link) + "blog").putExtra("title", "Blog"));
        } else {
            viewPager.setCurrentItem(explore);
        }
        VelsaVioApplication.analytics.track("ExplorePageOpen", null);
    }

    public void openSearch(View view) {
        startActivity(new Intent(this, SearchActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
