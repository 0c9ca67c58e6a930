/*
 * Filters a web page's permission request: only the protected media resource is granted, and only
 * to https YouTube hosts on the default port or 443.
 */
package com.calmetro.lglike;

import android.net.Uri;
import android.webkit.PermissionRequest;

import java.util.Arrays;

final class TubePermissions {
  private TubePermissions() {}

  static String[] allowed(Uri origin,String[] requested) {
    return origin!=null && requested!=null && "https".equals(origin.getScheme())
            && (origin.getPort()==-1 || origin.getPort()==443)
            && Arrays.asList("www.youtube.com","m.youtube.com","youtube.com")
                .contains(origin.getHost())
            && Arrays.asList(requested).contains(
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        ? new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}
        : new String[0];
  }
}
