/*
 * Declares a single load operation taking a Request, which has no fields.
 */
package com.lorbevel.ads;

public interface Loader2 {

    class Request {

    }

    void load(Request request);
}
