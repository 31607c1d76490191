// Stand-in for the YouTube Android Player API's YouTubePlayerFragment (the YouTube app's player can't be had
// here): a framework Fragment with an empty view whose player, once a video is loaded, starts playing
// it and reports a playback time that advances with SystemClock.uptimeMillis().
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private static class Player implements YouTubePlayer {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlaybackEventListener listener;
        private long startedAt = -1;

        // playback starts on the main thread, after the caller has set its listeners
        @Override
        public void loadVideo(String videoId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startedAt = SystemClock.uptimeMillis();
                    if (listener != null) {
                        listener.onPlaying();
                    }
                }
            });
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCurrentTimeMillis() {
            return startedAt < 0 ? 0 : (int) (SystemClock.uptimeMillis() - startedAt);
        }
    }
}
