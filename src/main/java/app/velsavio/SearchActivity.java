package app.velsavio;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {

    private SearchTextListener searchTextListener;

    public void setSearchTextListener(SearchTextListener listener) {
        searchTextListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        showFragment(new RecentSearchFragment());

        EditText searchField = (EditText) findViewById(R.id.searchEditText);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (text.isEmpty()) {
                    if (searchTextListener != null) {
                        searchTextListener = null;
                        showFragment(new RecentSearchFragment());
                    }
                } else if (searchTextListener != null) {
                    searchTextListener.onSearchTextChanged(text);
                } else {
                    // the suggestions fragment registers itself through setSearchTextListener when attached
                    Fragment suggestions = new SearchSuggestionsFragment();
                    Bundle args = new Bundle();
                    args.putString("txt", text);
                    suggestions.setArguments(args);
                    showFragment(suggestions);
                }
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !v.getText().toString().trim().isEmpty()) {
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        getFragmentManager().executePendingTransactions();
    }

    private void search(String term) {
        // recent searches, most recent first, without repeats, at most 5 (read by RecentSearchFragment)
        SharedPreferences recents = getSharedPreferences("recents", MODE_PRIVATE);
        List<String> terms = new ArrayList<>();
        terms.add(term);
        for (int i = 0; i < 5; i++) {
            String old = recents.getString("" + i, null);
            if (old != null && !old.equalsIgnoreCase(term) && terms.size() < 5) {
                terms.add(old);
            }
        }
        SharedPreferences.Editor editor = recents.edit();
        for (int i = 0; i < terms.size(); i++) {
            editor.putString("" + i, terms.get(i));
        }
        editor.apply();
        startActivity(new Intent(this, SearchedActivity.class).putExtra("tag", term));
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
