/*
 * Rewrites an MP4 movie box so that the movie time scale equals the time scale shared by its sound
 * tracks, and rescales every duration counted in movie units to match. normalizeFile walks the
 * file's top-level boxes and hands the first moov box, read into memory, to normalize. normalize
 * finds child boxes on demand with parseBoxes and findChild and edits fixed-width fields through
 * scaleField. Edits go to a copy that replaces the caller's bytes only after the whole pass
 * succeeds, and no field changes width, so box sizes and byte offsets elsewhere in the file stay
 * valid.
 */
package ink.pengfei.lvguo.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Bounded MP4 duration normalization: rescales movie timing to the audio track's time scale. */
public final class Mp4Timing {

    private Mp4Timing() { }

    /**
     * Parsed box header. payloadStart is the first byte after the 8-byte size and type header, and
     * end is one past the last byte; both are absolute indexes into the buffer. The version and
     * flags of full boxes lie inside the payload and are read by callers.
     */
    private static final class Box {
        int payloadStart;
        int end;
        String type;

        Box(int payloadStart, int end, String type) {
            this.payloadStart = payloadStart;
            this.end = end;
            this.type = type;
        }
    }

    private static long readUint32(byte[] data, int offset) {
        return ((data[offset] & 0xFFL) << 24)
                | ((data[offset + 1] & 0xFFL) << 16)
                | ((data[offset + 2] & 0xFFL) << 8)
                | (data[offset + 3] & 0xFFL);
    }

    /**
     * Reads size bytes as a big-endian value; for size 8 a top bit of 1 makes the result negative,
     * which scaleField checks for.
     */
    private static long readValue(byte[] data, int offset, int size) {
        long result = 0;
        for (int index = 0; index < size; index++) {
            result = (result << 8) | (data[offset + index] & 0xFFL);
        }
        return result;
    }

    /**
     * Writes the low size bytes of value big-endian, filling from the last byte backwards, so
     * bytes above size are dropped.
     */
    private static void writeValue(byte[] data, int offset, int size, long value) {
        for (int index = size - 1; index >= 0; index--) {
            data[offset + index] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * Splits [start, end) into consecutive boxes using 32-bit sizes only. A size of 0 (to end) or
     * 1 (64-bit) is below 8 and rejected, as is a box running past end or a trailing fragment
     * shorter than a header, so the returned boxes exactly tile the range.
     */
    private static List<Box> parseBoxes(byte[] data, int start, int end) throws IOException {
        List<Box> result = new ArrayList<>();
        int offset = start;
        while (offset < end) {
            if ((long) offset + 8 > end) {
                throw new IOException("Incomplete MP4 box");
            }
            long size = readUint32(data, offset);
            if (size < 8 || size > end - offset) {
                throw new IOException("Unsupported MP4 box");
            }
            String type = new String(data, offset + 4, 4, "US-ASCII");
            result.add(new Box(offset + 8, (int) (offset + size), type));
            offset += (int) size;
        }
        return result;
    }

    /**
     * Reparses the parent's payload on each call and returns the first child of the given type, or
     * null when there is none; a malformed payload throws instead.
     */
    private static Box findChild(byte[] data, Box parent, String type) throws IOException {
        for (Box child : parseBoxes(data, parent.payloadStart, parent.end)) {
            if (type.equals(child.type)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Throws unless [offset, offset + length) lies inside the box payload; the long sum avoids int
     * overflow.
     */
    private static void requireRange(Box box, int offset, int length) throws IOException {
        if (offset < box.payloadStart || (long) offset + length > box.end) {
            throw new IOException("Incomplete MP4 timing");
        }
    }

    /**
     * Converts one duration field in place from fromScale units to toScale units. fromScale must
     * be nonzero, which normalize checks before calling.
     */
    private static void scaleField(byte[] data, Box box, int offset, int size,
                                   long fromScale, long toScale) throws IOException {
        requireRange(box, offset, size);
        long value = readValue(data, offset, size);
        // An all-ones field marks an unknown duration and is kept. For an 8-byte field that
        // pattern reads as -1, and any other negative 8-byte value is rejected.
        long unknown = size == 4 ? 0xFFFFFFFFL : -1;
        if (value == unknown) {
            return;
        }
        if (value < 0) {
            throw new IOException("Unsupported MP4 duration");
        }
        // Rounds to nearest with halves up, in BigInteger so the product cannot overflow: duration
        // 2500 at scale 1000 moved to 44100 gives (2500 × 44100 + 500) / 1000 = 110250.
        BigInteger scaled = BigInteger.valueOf(value).multiply(BigInteger.valueOf(toScale))
                .add(BigInteger.valueOf(fromScale / 2))
                .divide(BigInteger.valueOf(fromScale));
        // The result must fit its field: 32 unsigned bits for 4-byte fields, 63 bits for 8-byte
        // fields so it stays a non-negative long.
        if (scaled.bitLength() > (size == 4 ? 32 : 63)) {
            throw new IOException("MP4 duration overflow");
        }
        writeValue(data, offset, size, scaled.longValue());
    }

    /** Returns whether the complete moov data was valid and rewritten in place. */
    public static boolean normalize(byte[] input) {
        try {
            // Work on a copy so that a failure partway through leaves input unchanged.
            byte[] data = input.clone();
            List<Box> top = parseBoxes(data, 0, data.length);
            // The buffer must hold exactly one box, a moov, as normalizeFile supplies.
            if (top.size() != 1 || !"moov".equals(top.get(0).type)) {
                return false;
            }
            Box moov = top.get(0);
            Box movieHeader = findChild(data, moov, "mvhd");
            if (movieHeader == null) {
                return false;
            }
            int movieVersion = data[movieHeader.payloadStart] & 0xFF;
            if (movieVersion > 1) {
                return false;
            }
            // The time scale follows version and flags plus the creation and modification times,
            // which take 4 bytes each in version 0 (offset 12) and 8 bytes each in version 1
            // (offset 20). The duration follows directly after it.
            int movieTimeOffset = movieHeader.payloadStart + (movieVersion == 1 ? 20 : 12);
            requireRange(movieHeader, movieTimeOffset, 4);
            long movieTimeScale = readUint32(data, movieTimeOffset);

            long audioTimeScale = 0;
            // First pass: find each sound track by its hdlr handler type and read its mdhd time
            // scale at the same offsets as in mvhd. Tracks lacking mdia, hdlr or mdhd are skipped,
            // but sound tracks with differing time scales make the whole call fail.
            for (Box track : parseBoxes(data, moov.payloadStart, moov.end)) {
                if (!"trak".equals(track.type)) {
                    continue;
                }
                Box media = findChild(data, track, "mdia");
                if (media == null) {
                    continue;
                }
                Box handler = findChild(data, media, "hdlr");
                Box header = findChild(data, media, "mdhd");
                if (handler == null || header == null) {
                    continue;
                }
                requireRange(handler, handler.payloadStart + 8, 4);
                String trackType = new String(data, handler.payloadStart + 8, 4, "US-ASCII");
                if (!"soun".equals(trackType)) {
                    continue;
                }
                int version = data[header.payloadStart] & 0xFF;
                if (version > 1) {
                    return false;
                }
                int offset = header.payloadStart + (version == 1 ? 20 : 12);
                requireRange(header, offset, 4);
                long timeScale = readUint32(data, offset);
                if (audioTimeScale != 0 && audioTimeScale != timeScale) {
                    return false;
                }
                audioTimeScale = timeScale;
            }
            // Nothing changes when either scale is zero, when no sound track was found, or when
            // the scales already match.
            if (movieTimeScale == 0 || audioTimeScale == 0 || movieTimeScale == audioTimeScale) {
                return false;
            }

            scaleField(data, movieHeader, movieTimeOffset + 4,
                    movieVersion == 1 ? 8 : 4, movieTimeScale, audioTimeScale);
            // The old value stays in movieTimeScale for the track pass below.
            writeValue(data, movieTimeOffset, 4, audioTimeScale);

            // Second pass: track header durations and edit-list segment durations are in movie
            // units, so each is rescaled; media times are left as they are.
            for (Box track : parseBoxes(data, moov.payloadStart, moov.end)) {
                if (!"trak".equals(track.type)) {
                    continue;
                }
                Box header = findChild(data, track, "tkhd");
                if (header != null) {
                    int version = data[header.payloadStart] & 0xFF;
                    if (version > 1) {
                        return false;
                    }
                    // The tkhd duration follows version and flags, creation and modification
                    // times, the track ID and a reserved word: offset 20 in version 0 and 28 in
                    // version 1.
                    int offset = header.payloadStart + (version == 1 ? 28 : 20);
                    scaleField(data, header, offset, version == 1 ? 8 : 4,
                            movieTimeScale, audioTimeScale);
                }
                Box edits = findChild(data, track, "edts");
                Box edit = edits == null ? null : findChild(data, edits, "elst");
                if (edit == null) {
                    continue;
                }
                int version = data[edit.payloadStart] & 0xFF;
                if (version > 1) {
                    return false;
                }
                // elst holds version and flags, then a 32-bit entry count. Each entry is a segment
                // duration, a media time and a 4-byte rate, so 12 bytes in version 0 and 20 in
                // version 1.
                requireRange(edit, edit.payloadStart, 8);
                long entries = readUint32(data, edit.payloadStart + 4);
                int entrySize = version == 1 ? 20 : 12;
                // The declared count must fit the payload. A version 0 payload of 32 bytes holds
                // (32 - 8) / 12 = 2 entries, so a count of 3 fails.
                long available = (edit.end - edit.payloadStart - 8L) / entrySize;
                if (entries > available) {
                    return false;
                }
                for (int index = 0; index < entries; index++) {
                    // Only the first field of each entry, the segment duration, is rescaled.
                    int entryOffset = edit.payloadStart + 8 + index * entrySize;
                    scaleField(data, edit, entryOffset,
                            version == 1 ? 8 : 4, movieTimeScale, audioTimeScale);
                }
            }
            // Commits the copy; it has the same length as input, so the whole buffer is replaced.
            System.arraycopy(data, 0, input, 0, data.length);
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Leaves the file unchanged when a header is malformed, when no moov exists, when the moov
     * exceeds 8 MiB, or when normalize rejects it.
     */
    public static void normalizeFile(File file) throws IOException {
        try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            long offset = 0;
            while (offset + 8 <= output.length()) {
                output.seek(offset);
                long size = output.readInt() & 0xFFFFFFFFL;
                int type = output.readInt();
                int header = 8;
                // A size of 1 means a 64-bit size follows the type and the header is 16 bytes;
                // such a moov is read, but normalize rejects its header.
                if (size == 1) {
                    size = output.readLong();
                    header = 16;
                }
                // A size of 0 means the box runs to the end of the file.
                if (size == 0) {
                    size = output.length() - offset;
                }
                // A size smaller than its own header, including a negative 64-bit value, or one
                // running past the end of the file stops the scan.
                if (size < header || size > output.length() - offset) {
                    return;
                }
                // 0x6D6F6F76 is the "moov" box type; only the first one is handled.
                if (type != 0x6D6F6F76) {
                    offset += size;
                    continue;
                }
                if (size <= 8L * 1024 * 1024) {
                    byte[] moov = new byte[(int) size];
                    output.seek(offset);
                    output.readFully(moov);
                    // The rewritten bytes have the same length, so writing them back at the same
                    // offset shifts nothing else in the file.
                    if (normalize(moov)) {
                        output.seek(offset);
                        output.write(moov);
                    }
                }
                return;
            }
        }
    }
}
