// Stand-in for libVLC's Media: only its event type, which PlaybackService.Callback carries.
package org.videolan.libvlc;

public class Media {

    public static class Event {
        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }
}
