/*
 * Stand-in for the handset's own sound API, which no package registry serves. It holds only the
 * members the game calls: a clip is made from a resource in the MIDlet's jar, and play and stop
 * make no sound, since the emulator has no player for these clips.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

    /**
     * Throws IOException when the named clip is not in the MIDlet's jar, as the handset does.
     */
    public AudioClip(int type, String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("No clip " + name);
        }
        in.close();
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
