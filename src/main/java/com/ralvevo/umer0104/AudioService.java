/*
 * Keeps the latest playlist that PlaylistManager hands over in one volatile static field; the last
 * call wins.
 */
package com.ralvevo.umer0104;

/**
 * Keeps the playlist to play, as the playlist manager hands it over. No player is written here.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
