/*
 * Stand-in for the AAC/MP3 streaming decoder library (com.spoledge.aacdecoder), which no registry
 * here serves. It plays no sound: playAsync opens the URL and reads the stream on a thread of its
 * own until stop() or the stream's end.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MultiPlayer {
    private Thread reader;          // the thread that reads the current stream, or null
    private InputStream stream;     // the stream it reads, once open

    public synchronized void playAsync(final String url) {
        reader = new Thread("MultiPlayer " + url) {
            @Override
            public void run() {
                read(this, url);
            }
        };
        reader.start();
    }

    public synchronized void stop() {
        reader = null;
        closeStream();
    }

    private synchronized boolean opened(Thread thread, InputStream in) {
        if (reader != thread) {
            return false;
        }
        stream = in;
        return true;
    }

    private synchronized void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }

    private void read(Thread thread, String url) {
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[4096];
            if (opened(thread, in)) {
                while (in.read(buffer) != -1) {
                    // decoding and playing stand here in the real library
                }
            }
        } catch (IOException e) {
            // stopped, or the stream broke off
        }
    }
}
