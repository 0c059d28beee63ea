// Stand-in for the result item of an obfuscated search-box library (com.c.a.a, not served by any registry).
package com.c.a.a;

/**
 * One search result row; carries the title shown for it.
 */
public class SearchResult {
    public String title;

    @Override
    public String toString() {
        return title;
    }
}
