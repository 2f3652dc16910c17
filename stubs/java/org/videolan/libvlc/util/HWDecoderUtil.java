// Stand-in for libVLC's HWDecoderUtil: which audio outputs a device supports. The stand-in
// renderer decodes no audio, so no device restricts the choice and every output is offered.
package org.videolan.libvlc.util;

public class HWDecoderUtil {

    public enum AudioOutput {
        OPENSLES, AUDIOTRACK, ALL
    }

    public static AudioOutput getAudioOutputFromDevice() {
        // This is always ALL here, whereas libVLC's answer depends on the device.
        return AudioOutput.ALL;
    }
}
