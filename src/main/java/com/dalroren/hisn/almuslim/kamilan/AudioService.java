package com.dalroren.hisn.almuslim.kamilan;

/**
 * Stand-in for the audio player service, which is not part of this code: only the two callbacks
 * that the playlist manager calls, keeping the playlist they are handed where the player reads it.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
