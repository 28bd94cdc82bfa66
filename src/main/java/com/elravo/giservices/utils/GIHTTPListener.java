/*
 * Result of one HTTP request: the response body, or an error message.
 */
package com.elravo.giservices.utils;

public interface GIHTTPListener {
    public void OnSuccess(String data);
    public void OnError(String error);
}
