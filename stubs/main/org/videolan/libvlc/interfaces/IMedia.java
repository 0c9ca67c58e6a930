/*
 * Stand-in for libVLC's IMedia: the members that the app calls, see MediaPlayer.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    Stats getStats();

    void release();

    class VideoTrack {
        public final int width;
        public final int height;
        public final String codec;

        public VideoTrack(int width, int height, String codec) {
            this.width = width;
            this.height = height;
            this.codec = codec;
        }
    }

    /**
     * Carries only these two counters, while libVLC's Stats holds many more, such as bytes read
     * and lost pictures.
     */
    class Stats {
        public final int displayedPictures;
        public final int decodedAudio;

        public Stats(int displayedPictures, int decodedAudio) {
            this.displayedPictures = displayedPictures;
            this.decodedAudio = decodedAudio;
        }
    }

    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }

        public final int type;
        public final int priority;
        public final String uri;

        public Slave(int type, int priority, String uri) {
            this.type = type;
            this.priority = priority;
            this.uri = uri;
        }
    }
}
