/*
 * Holds a playlist's fields and items. They are filled either from parallel song arrays or from a
 * binary app file, and written back in the same field order that load reads. A filler is a
 * subclass instance whose state moves from PENDING to RUNNING and ends DONE, FAILED or CANCELLED.
 * build or the copying constructors then move its fields into a plain Playlist. Cancellation is
 * checked between items, so a cancelled run keeps the items read so far.
 */
package com.music.MohammedIrfanSongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of songs with its play state. The Expander builds one from the song arrays; the
 * Serializer writes one to an app file and loads it back. Both work on a playlist of their own and
 * keep their progress in state.
 */
class Playlist {
    enum State {
        PENDING, RUNNING, DONE, FAILED, CANCELLED
    }

    String id;
    String name;
    int currentIndex;
    boolean repeat;
    boolean shuffle;
    long position;
    final List<AudioItem> items = new ArrayList<>();
    /**
     * Volatile, so a state set on one thread is seen by a loop running on another, which checks it
     * between items.
     */
    volatile State state = State.PENDING;

    private Playlist() {
    }

    /**
     * Takes over a loaded Serializer's fields and items. The items are added to this playlist's
     * own list, so later changes to the serializer's list do not reach it.
     */
    Playlist(Serializer serializer, Context context, byte flags) {
        copy(serializer, this);
    }

    boolean isCancelled() {
        return state == State.CANCELLED;
    }

    /**
     * Copies field by field and appends the items. Because it appends rather than replaces, a
     * target that already has items ends up with both. State is not copied.
     */
    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.name = from.name;
        to.currentIndex = from.currentIndex;
        to.repeat = from.repeat;
        to.shuffle = from.shuffle;
        to.position = from.position;
        to.items.addAll(from.items);
    }

    static class Expander extends Playlist {
        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Adds one item for each entry of the four arrays, which are read in step.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // Every array must be at least as long as files, or the indexing throws. The loop
            // stops early once state is CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            // Only a run that was not cancelled becomes DONE; a cancelled one stays CANCELLED with
            // the items added so far.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Returns a plain copy whose state stays PENDING, since copy does not carry state over.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            copy(this, playlist);
            return playlist;
        }
    }

    static class Serializer extends Playlist {
        /** When the playlist was written, in wall-clock milliseconds. */
        long timestamp;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            copy(playlist, this);
        }

        /**
         * Reads a playlist that write stored in the app file. A missing file throws
         * FileNotFoundException; a truncated or garbled one leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // Fields are read in exactly the order write stores them: timestamp, id, name, index,
            // two flags, position, item count, then four strings per item. Changing one side
            // without the other garbles every later field.
            state = State.RUNNING;
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = input.readLong();
                id = input.readUTF();
                name = input.readUTF();
                currentIndex = input.readInt();
                repeat = input.readBoolean();
                shuffle = input.readBoolean();
                position = input.readLong();
                // The stored count drives the loop, and a cancel stops it early with a partial
                // list. A count larger than the items in the file ends in EOFException and FAILED.
                for (int count = input.readInt(); count > 0 && !isCancelled(); count--) {
                    items.add(new AudioItem(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF()));
                }
            } catch (EOFException | UTFDataFormatException e) {
                state = State.FAILED;
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        void write(DataOutputStream output) throws IOException {
            // Set at write time and stored first, so load restores when the file was written.
            timestamp = System.currentTimeMillis();
            output.writeLong(timestamp);
            output.writeUTF(id);
            output.writeUTF(name);
            output.writeInt(currentIndex);
            output.writeBoolean(repeat);
            output.writeBoolean(shuffle);
            output.writeLong(position);
            // The count precedes the items so load knows how many groups of four strings to read.
            // Each string must encode to at most 65535 bytes, the writeUTF limit.
            output.writeInt(items.size());
            for (AudioItem item : items) {
                output.writeUTF(item.file);
                output.writeUTF(item.title);
                output.writeUTF(item.description);
                output.writeUTF(item.type);
            }
        }
    }
}
