package com.dranelix.LaguThomasAryaOffline;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: API contract only, to be filled in (issue 3).
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String playlistId;
    public String title;
    public String ownerName;
    public PlaylistSource playlistSource;
    public String audioFolder;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceReason lastAdvanceReason;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public int currentIndex = -1;
    public int position;
    public int options;
    public int mode;
    public Bundle extras;

    Playlist() {
    }

    public Playlist(PlaylistFile file, Context context, byte flags) {
    }

    public static void checkState() {
    }

    public static boolean hasSavedPlaylist(Context context) {
        return false;
    }

    public int size() {
        return 0;
    }

    public boolean matches(Playlist other) {
        return false;
    }

    public void shuffle() {
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
    }

    public boolean isValidIndex(int index) {
        return false;
    }

    public boolean isCurrent(int index) {
        return false;
    }

    public AudioItem getItem(int index) {
        return null;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public String getUri(int index) {
        return null;
    }

    public boolean advance(AdvanceReason reason) {
        return false;
    }

    public boolean previous() {
        return false;
    }

    public static class PlaylistBuilder {

        public enum BuilderSource { RESOURCES, PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public BuilderSource source;
        public PlaylistSource playlistSource;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerName;
        public int position;
        public int options;
        public int mode;
        public Bundle extras;
        public volatile BuilderSource state = BuilderSource.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this;
        }

        public Playlist build() {
            return new Playlist();
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            return false;
        }
    }

    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        public long timestamp;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
        }

        public void save(Context context, String filename) throws IOException {
        }

        public boolean isCancelled() {
            return false;
        }
    }
}
