/*
 * Decides which addresses count as YouTube pages and turns free text or short links into watch or
 * search URLs. It also extracts the eleven-character video id from several URL shapes and
 * recognises ad-serving hosts. Both search and videoId go through allowed first.
 */
package com.calmetro.lglike;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;

final class TubeUrls {
  static boolean allowed(String value) {
    try {
      URI uri=new URI(value);
      // Hosts must match exactly, so subdomains other than those listed are refused; input that
      // fails to parse gives false.
      return "https".equals(uri.getScheme())
              && uri.getRawUserInfo() == null
              && (uri.getPort()==-1 || uri.getPort()==443)
              && Arrays.asList("www.youtube.com","youtube.com","m.youtube.com","music.youtube.com","consent.youtube.com","consent.google.com").contains(uri.getHost());
    } catch (Exception ignored) { return false; }
  }

  static String search(String query) {
    String value=query.trim();
    if (allowed(value)) return value;
    try {
      URI shortUri=new URI(value);
      if ("https".equals(shortUri.getScheme())
              && "youtu.be".equals(shortUri.getHost())
              && shortUri.getRawUserInfo()==null
              && (shortUri.getPort()==-1 || shortUri.getPort()==443)
              && shortUri.getPath().matches("/[a-zA-Z0-9_-]{11}")) {
        return "https://www.youtube.com/watch?v=" + shortUri.getPath().substring(1);
      }
    } catch (Exception ignored) {}
    try {
      // Anything else is searched as text, and an empty query is replaced by a default phrase.
      return "https://www.youtube.com/results?search_query="
              + URLEncoder.encode(value.isEmpty()?"vidéos populaires":value,"UTF-8")
              + "&sp=EgIQAQ%3D%3D";
    } catch (Exception error) { throw new IllegalArgumentException(error); }
  }

  static String videoId(String value) {
    if (!allowed(value)) return null;
    try {
      URI uri=new URI(value);
      String id=null;
      if ("/tv".equals(uri.getPath()) && uri.getRawFragment() != null
              && uri.getRawFragment().startsWith("/watch?")) {
        // Skips the seven characters of /watch? and scans the rest of the fragment like a query
        // string.
        for (String part : uri.getRawFragment().substring(7).split("&")) {
          if (part.startsWith("v=")) id=part.substring(2);
        }
      }
      if ("/watch".equals(uri.getPath()) && uri.getRawQuery() != null) {
        for (String part : uri.getRawQuery().split("&")) {
          // If v appears more than once the last one wins; the raw value must still pass the final
          // pattern check.
          if (part.startsWith("v=")) id=part.substring(2);
        }
      }
      // Checked last, so a shorts or live path overrides any id found earlier.
      if (uri.getPath().matches("/(shorts|live)/[a-zA-Z0-9_-]{11}")) {
        id=uri.getPath().substring(uri.getPath().lastIndexOf('/')+1);
      }
      return id != null && id.matches("[a-zA-Z0-9_-]{11}") ? id : null;
    } catch (Exception ignored) { return null; }
  }

  static boolean adHost(String host) {
    // Matches the three domains and any of their subdomains.
    return host != null && (
      host.equals("doubleclick.net") || host.endsWith(".doubleclick.net")
      || host.equals("googleadservices.com") || host.endsWith(".googleadservices.com")
      || host.equals("googlesyndication.com") || host.endsWith(".googlesyndication.com")
    );
  }
}
