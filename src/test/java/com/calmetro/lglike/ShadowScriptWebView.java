/*
 * Test host helper: Robolectric's WebView keeps only the last script; this one keeps every script
 * that the app hands to the page, in order. Registered in robolectric.properties.
 */
package com.calmetro.lglike;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
  final List<String> scripts=new ArrayList<>();

  @Implementation @Override protected void evaluateJavascript(String script,ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script,callback);
  }

  static List<String> scripts(WebView web) { return ((ShadowScriptWebView)Shadow.extract(web)).scripts; }
}
