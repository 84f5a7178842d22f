/*
 * Parcelable playlist entry. Identity is the pair of uri and type, not the title, so two items
 * with the same uri and type count as the same track. The constructor leaves artist, album and
 * year unset; the parcel writes and reads them with the other fields.
 */
package com.garlevel.alossi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder, or an
 * http(s) address. The type comes from the screen's track-types array: "audio" (a file),
 * "stream" (a live stream) or "playlist" (a remote playlist that the manager expands).
 */
public class AudioItem implements Parcelable {
	public enum Type {
		AUDIO, STREAM, PLAYLIST;

		public boolean isLiveStream() { return this == STREAM; }

		/**
		 * Matches names case-insensitively, so "Stream" and "stream" both give STREAM; an unknown
		 * name, or null, falls back to AUDIO.
		 */
		static Type of(String name) {
			for (Type type : values())
				if (type.name().equalsIgnoreCase(name))
					return type;
			return AUDIO;
		}
	}

	/**
	 * Its null uri means no other item isSameAs it, and it is neither remote nor an asset.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	// The "no current item" sentinel.
	public static AudioItem empty() { return EMPTY; }

	public static boolean areSame(AudioItem first, AudioItem second) {
		// A null first argument gives false, even when both arguments are null.
		return first != null && first.isSameAs(second);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && (other == this || (uri != null && uri.equals(other.uri) && type == other.type));
	}

	public boolean isRemote() {
		return uri != null && uri.contains("://");
	}

	public boolean isAsset() {
		return uri != null && !isRemote();
	}

	// A remote file can be downloaded to the cache; a live stream has no end to download.
	public boolean isCacheable() {
		return isRemote() && !type.isLiveStream();
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type is written by name; createFromParcel reads the fields back in this same order
		// and turns the name back with valueOf.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
