/*
 * Stand-in for youtubedl-android, see YoutubeDL.
 */
package com.yausername.youtubedl_android;

public class YoutubeDLException extends Exception {
    public YoutubeDLException(String message) { super(message); }
}
