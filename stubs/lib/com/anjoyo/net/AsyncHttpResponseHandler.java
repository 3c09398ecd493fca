// Replacement for the app's bundled copy of android-async-http: hands on to android-async-http 1.4.3.
package com.anjoyo.net;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
