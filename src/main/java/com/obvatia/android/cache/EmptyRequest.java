/*
 * A Volley request of Void with no URL and no error listener; it parses nothing into null and
 * delivers nothing.
 */
package com.obvatia.android.cache;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

class EmptyRequest extends Request<Void> {

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        return null;
    }

    @Override
    protected void deliverResponse(Void response) {
    }

    protected EmptyRequest() {
        super(null, null);
    }
}
