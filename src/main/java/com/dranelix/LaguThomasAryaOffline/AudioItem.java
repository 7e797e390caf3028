package com.dranelix.LaguThomasAryaOffline;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: API contract only, to be filled in (issue 3).
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.ASSET;

    public static AudioItem empty() {
        return null;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return false;
    }

    public static String normalizeUri(String uri) {
        return uri;
    }

    public boolean hasUri() {
        return false;
    }

    public boolean isAsset() {
        return false;
    }

    public boolean isCacheable() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
