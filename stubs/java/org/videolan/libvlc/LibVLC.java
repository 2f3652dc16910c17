// Stand-in for libVLC's LibVLC instance: the stand-in renderer (MediaPlayer) keeps no native
// state, so an instance only marks the settings generation that VLCInstance hands out.
package org.videolan.libvlc;

public class LibVLC {
}
