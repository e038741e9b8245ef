/*
 * Runs once as a Thread. It checks the file, builds an AudioItemLoader whose prepare blocks, and
 * posts exactly one callback through a Handler on the main looper. Listener methods therefore
 * always run on the main thread, never on this one.
 */
package com.dormevel.com;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

/**
 * Loads an audio item on its own thread and reports to the listener on the main thread: the
 * loaded item, or with the file's name status -1 when the file is not there and -3 when it cannot
 * be played.
 */
final class AudioItemRequest extends Thread
{
    interface Listener
    {
        void onLoaded(AudioItemLoader audioItemLoader);

        void onStatus(String fileName, int code);
    }

    final Handler handler;
    final AudioItem audioItem;
    final Listener listener;

    AudioItemRequest(Context context, AudioItem audioItem, Listener listener) {
        // getMainLooper ties the handler to the main thread, whatever thread constructs the
        // request.
        this.handler = new Handler(context.getMainLooper());
        this.audioItem = audioItem;
        this.listener = listener;
    }

    @Override public void run() {
        final File file = new File(audioItem.location);
        final int code;

        if (!file.exists())
        {
            code = -1;
        }
        else
        {
            try
            {
                // Preparing happens here on this thread, so a slow file does not stall the UI.
                final AudioItemLoader loader = new AudioItemLoader(audioItem);
                handler.post(new Runnable() {
                    public void run() {
                        listener.onLoaded(loader);
                    }
                });
                // Returns so that the success path posts only onLoaded, never a status as well.
                return;
            }
            catch (IOException e)
            {
                // Covers setDataSource or prepare throwing IOException.
                code = -3;
            }
        }

        handler.post(new Runnable() {
            public void run() {
                listener.onStatus(file.getName(), code);
            }
        });
    }
}
