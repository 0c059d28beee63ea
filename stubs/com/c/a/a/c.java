// Stand-in for com.c.a.a.c, the result item of an obfuscated search-box library (not served by any registry).
package com.c.a.a;

/**
 * One search result row; carries the title shown for it.
 */
public class c {
    public String a;

    @Override
    public String toString() {
        return a;
    }
}
