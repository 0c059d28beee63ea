// Stand-in for the search box of an obfuscated search-box library (com.c.a.a, not served by any registry).
package com.c.a.a;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parallelspace.doubleaccount.clonemasterpro.R;

/**
 * A search bar: a close button and the EditText {@code @id/search}. Revealing it opens the
 * keyboard; typing reports each term to the listener, the search key reports the final term, and
 * the close button reports that the user wants the box closed.
 */
public class SearchBox extends LinearLayout {

    /** Search events. */
    public interface SearchListener {
        /** The box was opened. */
        void onSearchOpened();

        /** The user asked to close the box. */
        void onSearchClosed();

        /** The search term changed. */
        void onSearchTermChanged(String term);

        /** The user submitted the term. */
        void onSearch(String term);

        /** A result row was clicked. */
        void onResultClick(SearchResult item);
    }

    private final EditText search;
    private SearchListener listener;
    private boolean searchOpen;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        TextView close = new TextView(context);
        close.setText("\u2190");
        close.setTextSize(22);
        close.setPadding(24, 0, 24, 0);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchClosed();
                }
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        search = new EditText(context);
        search.setId(R.id.search);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchOpen && listener != null) {
                    listener.onSearchTermChanged(s.toString());
                }
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) {
                    listener.onSearch(v.getText().toString());
                }
                return true;
            }
        });
        addView(search, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setLogoText(String text) {
        search.setHint(text);
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public boolean getSearchOpen() {
        return searchOpen;
    }

    /** Clears the term without reporting it. */
    public void clearSearch() {
        boolean open = searchOpen;
        searchOpen = false;
        search.setText("");
        searchOpen = open;
    }

    /** Reveals the box in place of the menu item {@code menuItemId} and opens the keyboard. */
    public void revealFromMenuItem(int menuItemId, Activity activity) {
        setVisibility(VISIBLE);
        searchOpen = true;
        search.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        }
        if (listener != null) {
            listener.onSearchOpened();
        }
    }

    /** Hides the box and the keyboard; the term is reset to show every result again. */
    public void closeSearch(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
        if (search.length() > 0) {
            search.setText("");
        }
        searchOpen = false;
        setVisibility(GONE);
    }
}
