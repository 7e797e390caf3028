package com.dranelix.LaguThomasAryaOffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: API contract only, to be filled in (issue 5).
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public int retryCount;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public String getPlayAction() { return "com.dranelix.LaguThomasAryaOffline.audio.action.PLAY"; }
    public String getPauseAction() { return ""; }
    public String getStopAction() { return ""; }
    public String getPrevAction() { return ""; }
    public String getNextAction() { return ""; }
    public PlayerState getState() { return PlayerState.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean hasTrack() { return false; }
    public String getTitle() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void seekTo(int millis) { }
    public void setPlayOnLoad(boolean playOnLoad) { }
}
