package com.dranelix.LaguThomasAryaOffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file shipped in the app's assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the track types array as "asset", "remote" or "live".
     */
    public enum Type {
        /**
         * writeToParcel stores name() and createFromParcel reads it back with valueOf, so both
         * ends need the same constant names.
         */
        ASSET, REMOTE, LIVE_STREAM;

        /**
         * Checks if this type is a live stream.
         *
         * @return True for a live stream.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared object returned by every empty() call, so its fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem();

    /**
     * The asset file name (relative to the playlist's audio folder when that is set) or the URL.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * An item built without a type counts as an asset.
     */
    public Type type = Type.ASSET;

    /**
     * Gets the one shared empty item.
     *
     * @return The empty item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Checks if two items are equal, allowing either to be null.
     *
     * @param a The first item, or null.
     * @param b The second item, or null.
     * @return True if both are null or both hold the same content.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Goes through equals, so two distinct items with the same fields count as the same.
        return ObjectUtils.equal(a, b);
    }

    /**
     * Normalizes a uri for comparison: surrounding blanks are dropped and percent escapes decoded,
     * so the same address compares equal however it was written.
     *
     * @param uri The uri, or null.
     * @return The normalized uri, or null for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }

        // Blanks are trimmed before decoding, so a decoded %20 at either end stays. Example: "
        // a%20b.mp3 " becomes "a b.mp3". A '+' is left as it is.
        return Uri.decode(uri.trim());
    }

    /**
     * Checks if the item has a web address worth putting into a shared text.
     *
     * @return True for a remote file or live stream with a uri.
     */
    public boolean hasUri() {
        // An asset holds only a file name, so there is no web address to share.
        return (!isAsset()) && (uri != null) && (uri.length() > 0);
    }

    /**
     * Checks if the item is a file shipped in the app's assets.
     *
     * @return True for an asset.
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Checks if the item can be downloaded into the cache: a remote file that is not live.
     *
     * @return True for a remote file.
     */
    public boolean isCacheable() {
        // Only REMOTE items can be cached; ASSET and LIVE_STREAM never are.
        return type == Type.REMOTE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem) o;

        // Compares every field. equals and hashCode must list the same fields, or equal items
        // could hash differently.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && (type == other.type);
    }

    @Override
    public int hashCode() {
        int result = 0;
        Object[] parts = {uri, title, description, artist, album, year, type};

        for (Object part : parts) {
            // A null field counts as 0; each step multiplies by 31, as List.hashCode does.
            result = (31 * result) + ((part != null) ? part.hashCode() : 0);
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel's read order exactly.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // type must not be null, or name() throws.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem();
            item.uri = source.readString();
            item.title = source.readString();
            item.description = source.readString();
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            // valueOf throws for a name that is not in Type.
            item.type = Type.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
