/*
 * Contract for turning a RequestParameter and two Volley listeners into a ready Request.
 */
package com.obvatia.android.cache;

import com.android.volley.Request;
import com.android.volley.Response;

public interface RequestFactory {

    <T> Request<T> build(PromiseRequestQueue.RequestParameter parameter, Response.Listener<T> responseListener, Response.ErrorListener errorListener);

}
