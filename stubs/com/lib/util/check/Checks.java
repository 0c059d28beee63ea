// Stand-in for the precondition helper com.lib.util.check.Checks, not served by any registry.
package com.lib.util.check;

public class Checks {
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
