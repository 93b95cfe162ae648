/*
 * Declares a single method that takes a typed argument and a string header map and returns an
 * HttpResponse, possibly throwing IOException.
 */
package com.google.android.gms.b;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

public interface uc {

    HttpResponse a(nf<?> request, Map<String, String> headers) throws IOException;

}
