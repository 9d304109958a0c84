/*
 * Plays 44.1 kHz stereo 16-bit PCM chunks through a streaming AudioTrack on its own thread.
 * Producers call enqueue, which queues chunks and wakes the player once more than seven are
 * waiting. startPlayback starts the track and wakes the thread, and run writes queued chunks only
 * while the track is playing. The pending queue is also the monitor for every wait and wakeup, and
 * stopPlayback ends the thread and releases the track for good.
 */
package com.brivitor.tw.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Media player class for playing back queued PCM audio. This class also buffers
 * incoming audio to avoid audio buffer underflow errors.
 */
public class AudioPlayer implements Runnable {
    private Semaphore startSignal = new Semaphore(1);
    private ConcurrentLinkedQueue<byte[]> pending;
    /**
     * The queue must exceed this count before the player thread is woken, so a small buffer builds
     * up before writing resumes.
     */
    private int highWaterMark = 7;
    private int maxQueueSize = 10;
    /**
     * Once the queue passes maxQueueSize, this many of the oldest chunks are polled off: with 11
     * queued, 5 go and 6 remain.
     */
    public int dropCount = 5;
    private AudioTrack track;
    private Thread playerThread;
    private boolean stopped = false;
    private boolean playing = false;
    private boolean idle = true;

    public AudioPlayer() {
        pending = new ConcurrentLinkedQueue<byte[]>();
        // The buffer is twice the platform minimum; if the format is rejected, no track or thread
        // is created and startPlayback does nothing.
        int minSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minSize != AudioTrack.ERROR_BAD_VALUE) {
            synchronized (this) {
                if (track == null) {
                    track = new AudioTrack(AudioManager.STREAM_MUSIC,
                            44100, AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minSize * 2, AudioTrack.MODE_STREAM);
                }
            }
            try {
                this.startSignal.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (this.playerThread == null) {
                playerThread = new Thread(this);
                playerThread.start();
            }
        }
    }

    public synchronized void enqueue(byte[] input) {
        pending.add(input);
        int pendingSize = pending.size();

        if (pendingSize > highWaterMark) {
            idle = false;
        }

        // Drop frames if things are get too far out of sync
        if (pendingSize > maxQueueSize) {
            for (int i = 0; i < dropCount; i++) {
                pending.poll();
            }
        }

        // idle is set back to true only by run when it finds the queue empty, so after the first
        // fill every enqueue notifies until the queue drains.
        if (!idle) {
            synchronized (pending) {
                pending.notify();
            }
        }
    }

    public void startPlayback() {
        if (track != null && !playing) {
            if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                track.play();
                playing = true;
                synchronized (pending) {
                    pending.notify();
                }
            }
        }
    }

    /** Ends the player thread and releases the track; the player can't be started again. */
    public void stopPlayback() {
        // stopped is set before the interrupt so the woken thread sees it and leaves run.
        stopped = true;
        playing = false;
        if (playerThread != null) {
            playerThread.interrupt();
        }
        if (track != null) {
            synchronized (track) {
                track.release();
            }
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            byte[] chunk = null;

            // The thread sleeps on pending while nothing is queued; an interrupt from stopPlayback
            // ends the wait, and the stopped check below exits.
            if (pending.isEmpty()) {
                idle = true;
                synchronized (pending) {
                    try {
                        pending.wait();
                    } catch (InterruptedException e) { }
                }
            }

            if (stopped) {
                break;
            }

            if (track == null) {
                continue;
            }

            // Holding the track lock keeps stopPlayback's release from running in the middle of a
            // write.
            synchronized (track) {
                if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    chunk = pending.poll();

                    if (chunk != null && chunk.length != 0) {
                        track.write(chunk, 0, chunk.length);
                    }
                } else {
                    if (stopped) {
                        return;
                    }
                    // Not started yet: wait for startPlayback.
                    if (!playing) {
                        synchronized (pending) {
                            try {
                                pending.wait();
                            } catch (InterruptedException e) { }
                        }
                    }
                    continue;
                }
            }
        }
    }
}
