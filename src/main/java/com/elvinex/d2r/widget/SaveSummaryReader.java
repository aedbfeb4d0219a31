/*
 * Builds a summary of the heroes stored under a directory named save, where each child directory
 * holds one binary file named after it with a .d2s suffix. read walks those directories with link
 * and size checks, passes each file's bytes to parse, and sorts the accepted heroes. parse checks
 * the fixed header, checksum and name, then scans for a bit-packed stat block that stats decodes
 * through readBits. The Result state tells apart no saves, all saves read, some rejected and
 * nothing usable.
 */
package com.elvinex.d2r.widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SaveSummaryReader {
    public enum State { EMPTY, READY, PARTIAL, ERROR }
    /**
     * Upper bound on a save file; larger files are rejected both by reported size and after
     * reading.
     */
    private static final int MAX_SAVE_BYTES = 1_048_576;
    /**
     * Cap on directory entries examined; reaching it counts one rejection and stops the scan.
     */
    private static final int MAX_CHARACTERS = 256;
    /**
     * Bit width of each stat value, indexed by stat id; ids 16 and above are refused.
     */
    private static final int[] WIDTH = {10,10,10,10,10,8,21,21,21,21,21,21,7,32,25,25};

    public static final class Hero {
        public final String name;
        public final int classIndex;
        public final int level;
        /**
         * Unsigned 32-bit value from offset 32, used for sorting.
         */
        public final long lastPlayed;
        /** -1 when the save decodes but the stat block cannot be found. */
        public final long experience;
        /** Gold total when decoded, else -1. */
        public final long gold;
        private Hero(String name, int classIndex, int level, long lastPlayed, long experience, long gold) {
            this.name = name; this.classIndex = classIndex; this.level = level;
            this.lastPlayed = lastPlayed; this.experience = experience; this.gold = gold;
        }
    }

    public static final class Result {
        public final State state; public final List<Hero> heroes; public final int rejectedFiles;
        private Result(State state, List<Hero> heroes, int rejectedFiles) {
            // Copied and wrapped, so neither the caller's list nor later changes to it reach the
            // result.
            this.state = state; this.heroes = Collections.unmodifiableList(new ArrayList<>(heroes));
            this.rejectedFiles = rejectedFiles;
        }
    }

    private SaveSummaryReader() {}

    public static Result read(Path saveDirectory) {
        List<Hero> heroes = new ArrayList<>();
        int rejected = 0;
        boolean listingFailed = false;
        // Anything other than a non-link path named save is refused as an error before the
        // filesystem is read.
        if (saveDirectory == null || saveDirectory.getFileName() == null
                || !saveDirectory.getFileName().toString().equals("save")
                || Files.isSymbolicLink(saveDirectory))
            return new Result(State.ERROR, heroes, 0);
        // A missing directory just means no saves yet.
        if (!Files.exists(saveDirectory, LinkOption.NOFOLLOW_LINKS)) return new Result(State.EMPTY, heroes, 0);
        if (!Files.isDirectory(saveDirectory, LinkOption.NOFOLLOW_LINKS)) return new Result(State.ERROR, heroes, 0);
        int scanned = 0;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(saveDirectory)) {
            for (Path child : children) {
                // The entry past the cap counts as one rejection, so the result becomes PARTIAL or
                // ERROR.
                if (++scanned > MAX_CHARACTERS) { rejected++; break; }
                // Plain files and links directly under save are skipped without counting as
                // rejected.
                if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(child)) continue;
                Path file = child.resolve(child.getFileName().toString() + ".d2s");
                // A character directory without its save file is skipped, not rejected.
                if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) continue;
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(file)) { rejected++; continue; }
                long size; try { size = Files.size(file); } catch (IOException | SecurityException unreadable) { rejected++; continue; }
                // 347 is the smallest length that holds the whole name field at bytes 299 to 346.
                if (size < 347 || size > MAX_SAVE_BYTES) { rejected++; continue; }
                byte[] bytes;
                try (InputStream in = Files.newInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream((int) size)) {
                    byte[] buffer = new byte[8192]; int count;
                    while (out.size() <= MAX_SAVE_BYTES && (count = in.read(buffer, 0, Math.min(buffer.length, MAX_SAVE_BYTES + 1 - out.size()))) != -1) out.write(buffer, 0, count);
                    bytes = out.toByteArray();
                } catch (IOException | SecurityException unreadable) { rejected++; continue; }
                Hero hero = parse(bytes);
                if (hero == null) rejected++; else heroes.add(hero);
            }
        } catch (IOException | SecurityException unreadable) {
            // Heroes gathered before the failure are kept, but the result is marked incomplete.
            listingFailed = true;
        }
        // Highest lastPlayed first; equal values fall back to ascending name order.
        heroes.sort(Comparator.comparingLong((Hero h) -> h.lastPlayed).reversed().thenComparing(h -> h.name));
        // For example, two heroes and one rejected file give PARTIAL; no heroes and one rejected
        // file give ERROR.
        return new Result(heroes.isEmpty() ? (rejected <= 0 && !listingFailed ? State.EMPTY : State.ERROR) : (rejected <= 0 && !listingFailed ? State.READY : State.PARTIAL), heroes, rejected);
    }

    static Hero parse(byte[] bytes) {
        if (bytes == null || bytes.length < 347 || bytes.length > MAX_SAVE_BYTES) return null;
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt(0) != 0xaa55_aa55) return null;
        int version = buffer.getInt(4);
        if (version != 97 && version != 105) return null;
        // The length stored at offset 8 must equal the actual byte count, and the word at 12 must
        // match checksum.
        if (Integer.toUnsignedLong(buffer.getInt(8)) != bytes.length || buffer.getInt(12) != checksum(bytes)) return null;
        int clazz = Byte.toUnsignedInt(bytes[24]);
        int level = Byte.toUnsignedInt(bytes[27]);
        if (clazz > 7 || level < 1 || level > 99) return null;
        // The name runs from 299 to the first zero byte; it must be non-empty and end before 347.
        int end = 299;
        while (end < 347 && bytes[end] != 0) end++;
        if (end == 299 || end == 347) return null;
        String name;
        try {
            name = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, 299, end - 299)).toString();
        } catch (CharacterCodingException e) { return null; }
        // Names containing control characters are refused.
        for (int i = 0; i < name.length(); i++) if (Character.isISOControl(name.charAt(i))) return null;

        long experience = -1;
        long gold = -1;
        int scanEnd = Math.min(bytes.length, 2048);
        // Look for the "gf" stat header outside the name field.
        for (int i = 256; i + 1 < scanEnd; i++) {
            // A match at 298 or later inside the name range is skipped so name bytes are not taken
            // as the header; the scan covers at most the first 2048 bytes.
            if (i >= 298 && i < 347) continue;
            if (bytes[i] != 'g' || bytes[i + 1] != 'f') continue;
            long[] stats = stats(bytes, i + 2, scanEnd);
            // The level stat must equal the header level; a mismatch is treated as a false header
            // match and the scan continues.
            if (stats != null && stats[12] == level) {
                experience = stats[13];
                // Gold is the sum of both gold stats. A zero stat is left out of the save, so an
                // absent one counts as 0; gold stays -1 only if both are absent.
                if (stats[14] >= 0 || stats[15] >= 0) gold = Math.max(stats[14], 0) + Math.max(stats[15], 0);
                break;
            }
        }
        return new Hero(name, clazz, level, Integer.toUnsignedLong(buffer.getInt(32)), experience, gold);
    }

    /**
     * Reads entries from bit offset start, each a 9-bit id and then a value of WIDTH[id] bits,
     * until id 0x1ff ends the list; absent ids stay -1. Ids must rise strictly, so at most 16
     * entries precede the end marker and the 17th pass must find it. Overrunning limit, an
     * out-of-range id or a missing end marker gives null.
     */
    private static long[] stats(byte[] bytes, int start, int limit) {
        long[] values = new long[16];
        Arrays.fill(values, -1L);
        int bit = start * 8;
        int previous = -1;
        for (int entries = 0; entries < 17; entries++) {
            // Bounds are checked before each read so readBits never indexes past limit.
            if (bit + 9 > limit * 8) return null;
            int id = (int) readBits(bytes, bit, 9); bit += 9;
            if (id == 0x1ff) return values;
            if (id <= previous || id >= WIDTH.length || bit + WIDTH[id] > limit * 8) return null;
            values[id] = readBits(bytes, bit, WIDTH[id]); bit += WIDTH[id]; previous = id;
        }
        return null;
    }

    /**
     * Bits are taken least significant first within each byte and placed least significant first;
     * start 3 with length 4 reads bits 3 to 6 of byte 0.
     */
    private static long readBits(byte[] bytes, int start, int length) {
        long result = 0;
        for (int i = 0; i < length; i++) if ((bytes[(start + i) / 8] >>> ((start + i) % 8) & 1) != 0) result |= 1L << i;
        return result;
    }

    /**
     * Rotates the running value left one bit before adding each byte; bytes 12 to 15 count as zero
     * because they hold the stored checksum being compared.
     */
    private static int checksum(byte[] bytes) {
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            int value = i >= 12 && i < 16 ? 0 : Byte.toUnsignedInt(bytes[i]);
            result = Integer.rotateLeft(result, 1) + value;
        }
        return result;
    }
}
