/*
 * Holds a playlist whose tracks cannot change after construction, along with two workers that
 * produce one. PlaylistFile writes and reads a private binary file. The file holds a timestamp,
 * six header strings, a track count, and then four strings per track, each string behind a boolean
 * that marks null. Expander zips parallel string arrays into tracks. Each worker keeps a volatile
 * state that another thread may set to CANCELLED; it checks that state before starting and once
 * per track, and returns without a playlist when it sees it.
 */
package com.dalroren.hisn.almuslim.kamilan;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, source, title, description, image, author and tracks. It is built from a
 * saved file (PlaylistFile) or from string-array resources (Expander).
 */
final class Playlist {

    /** A track: a file or URI with its title, description and track type. */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String id;
    final String source;
    final String title;
    final String description;
    final String image;
    final String author;
    final List<Track> tracks;

    Playlist(String id, String source, String title, String description, String image, String author, List<Track> tracks) {
        this.id = id;
        this.source = source;
        this.title = title;
        this.description = description;
        this.image = image;
        this.author = author;
        // Copies the caller's list before wrapping it, so later changes to that list do not reach
        // the playlist, and callers cannot change the tracks through it.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** The playlist that the file loaded. */
    Playlist(PlaylistFile file, Context context) {
        // Needs a file whose load reached DONE or that was built from a playlist; otherwise
        // file.playlist is null and this dereference throws.
        this(file.playlist.id, file.playlist.source, file.playlist.title, file.playlist.description,
                file.playlist.image, file.playlist.author, file.playlist.tracks);
    }

    /**
     * A playlist saved in an app's private file, with the time it was saved. A load stops when
     * state is set to CANCELLED, from any thread.
     */
    static final class PlaylistFile {
        enum State { READY, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the loop in load.
         */
        volatile State state = State.READY;
        /**
         * Milliseconds from System.currentTimeMillis at save, or as read back by load; zero until
         * either runs.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when the app has no file of that name. */
        void load(Context context, String fileName) throws IOException {
            // A file cancelled before loading is never opened, and its state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                // Reads in exactly the order save writes, so any change must touch both.
                timestamp = in.readLong();
                String id = readString(in);
                String source = readString(in);
                String title = readString(in);
                String description = readString(in);
                String image = readString(in);
                String author = readString(in);
                List<Track> tracks = new ArrayList<>();
                for (int count = in.readInt(); count > 0; count--) {
                    // Returns with playlist unset and state left CANCELLED; the finally block
                    // still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    // Java evaluates arguments left to right, so the four reads fill file, title,
                    // description and track type in the order save wrote them.
                    tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = new Playlist(id, source, title, description, image, author, tracks);
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /** Writes the playlist and the time of saving. */
        void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // Taken before writing, so the in-memory timestamp changes even when the write then
            // fails.
            timestamp = System.currentTimeMillis();
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                out.writeLong(timestamp);
                for (String value : new String[] {playlist.id, playlist.source, playlist.title, playlist.description, playlist.image, playlist.author}) {
                    writeString(out, value);
                }
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    for (String value : new String[] {track.file, track.title, track.description, track.trackType}) {
                        writeString(out, value);
                    }
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // The flag lets null survive the round trip, since writeUTF rejects null; writeUTF
            // also throws for a value whose encoding passes 65535 bytes.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // A false flag gives null with nothing more read, matching writeString.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist of one track per entry of the files array, with the title, description and
     * track type at the same index. cancel() stops a running expand.
     */
    static final class Expander {
        enum State { READY, RUNNING, DONE, CANCELLED, FAILED }

        volatile State state = State.READY;
        String title;
        String description;
        String image;
        String author;
        private final String id;
        private final String source;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        Expander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * Keeps the arrays themselves, not copies, and returns this so calls can chain.
         */
        Expander setResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The new playlist, or null when the arrays are missing or too short, or when cancelled. */
        Playlist expand() {
            // Builds nothing and leaves state CANCELLED when cancelled before starting.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            // The files array sets the track count, and each other array needs at least as many
            // entries: with three files, four titles gives three tracks, while two titles gives
            // null.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length < files.length || descriptions.length < files.length || trackTypes.length < files.length) {
                state = State.FAILED;
                return null;
            }
            List<Track> tracks = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = State.DONE;
            return new Playlist(id, source, title, description, image, author, tracks);
        }

        void cancel() {
            // Only sets the flag; a running expand sees it at its next per-track check and returns
            // null.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
