/*
 * Finds and validates the three things needed to launch the game: a game ZIP holding the
 * protection key, a disc image in a lupinshoo subfolder, and a NAOMI BIOS. find walks each root
 * for candidate ZIPs. check turns each candidate into a Result whose missing list holds
 * user-facing instructions, and the candidate with the fewest missing items wins. If no candidate
 * exists, withoutZip reports what the roots lack. Disc checks go through findDisc, which uses
 * originalChd for CHD images and validDescriptor for CUE/GDI sheets; every I/O or parse failure
 * simply counts as "not found".
 */
package com.pelvelin.emulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.LongStream;
import java.util.zip.ZipFile;

final class LupinFiles {
    static final String ZIP = "lupinshoo.zip";
    static final String DISC = "lupinshoo/gds-0018.chd";
    static final String BIOS_ZIP = "naomi.zip";
    /**
     * Serves as the per-root budget of directory entries in search and as the cap on ZIP entries
     * scanned in hasEntry.
     */
    static final int WALK_LIMIT = 5000;

    private static final String REV_A_ZIP = "lupinsho.zip";
    private static final String PIC = "317-0325-jpn.pic";
    private static final long PIC_CRC = 4145853180L;
    private static final String ORIGINAL_RAW_SHA1 = "ded9d1aa791e64b0db962a5ea762f4ff28b2e76a";
    private static final String ORIGINAL_SHA1 = "3b7d5dd917b9a2cc9b7b51aad22f8e75383c3301";
    /**
     * DEPTH lets search go three directory levels below each root. DESCRIPTOR_LIMIT caps CUE
     * sheets at 64 KiB, while GDI sheets get 16 KiB in validDescriptor.
     */
    private static final int DEPTH = 3, DESCRIPTOR_LIMIT = 64 << 10;
    private static final List<String> BIOS_FILES = Arrays.asList(
        "epr-21576h.ic27", "epr-21576g.ic27", "epr-21578h.ic27", "epr-21578g.ic27",
        "epr-21577h.ic27", "epr-21577g.ic27", "epr-21579d.ic27", "epr-21576h_multi.ic27");
    private static final long[] BIOS_CRCS = {
        3565770373L, 3533817535L, 2068130118L, 1430336020L,
        4260459602L, 636898039L, 860960401L, 3437240095L};
    /**
     * GDI_TRACK groups are: 1 track number, 2 start LBA, 3 type (4 or 0), 4 sector size, 5 quoted
     * or 6 bare file name, 7 offset. CUE_INDEX only accepts seconds 00-59 and frames 00-74.
     */
    private static final Pattern GDI_TRACK = Pattern.compile(
            "^(\\d+)\\s+(\\d+)\\s+([04])\\s+(2048|2352)\\s+(?:\"([^\"]+)\"|(\\S+))\\s+(\\d+)\\s*$"),
            CUE_FILE = Pattern.compile("^FILE\\s+(?:\"([^\"]+)\"|(\\S+))\\s+BINARY\\s*$"),
            CUE_TRACK = Pattern.compile("^TRACK\\s+(\\d+)\\s+" +
                    "(AUDIO|CDG|MODE1/(?:2048|2352)|MODE2/(?:2336|2352)|CDI/(?:2336|2352))\\s*$"),
            CUE_INDEX = Pattern.compile("^INDEX\\s+(00|01)\\s+(\\d+):([0-5]\\d):([0-6]\\d|7[0-4])\\s*$"),
            CUE_SESSION = Pattern.compile("^REM SESSION (\\d+)$");

    /**
     * An empty missing list means the set can launch. chd is set whenever disc is non-null, even
     * when disc is a CUE or GDI sheet.
     */
    static final class Result {
        File zip;
        File disc;
        boolean bios, chd;
        List<String> missing = new ArrayList<>();
    }

    private LupinFiles() {
    }

    /**
     * Each root gets its own budget array, so one large root cannot use up another root's walk.
     * Because the comparison is strict, ties keep the earlier candidate. For example, missing
     * counts 2, 1, 1 pick the second. The loop stops at the first complete set.
     */
    static Result find(List<File> roots) {
        var locations = new ArrayList<File[]>();
        for (var root : roots)
            if (root != null) search(root, root, DEPTH, locations, new int[]{WALK_LIMIT});
        Result best = null;
        for (var location : locations) {
            var result = check(location[0], location[1]);
            if (best == null || result.missing.size() < best.missing.size())
                best = result;
            if (best.missing.isEmpty())
                break;
        }
        // withoutZip always adds a ZIP entry to missing, so this fallback never yields a
        // launchable Result.
        return best != null ? best : withoutZip(roots);
    }

    /**
     * A chosen file must be named ZIP (any case) and be non-empty, and it is checked with its own
     * parent as the root. The assignment inside the condition makes chosen absolute, so
     * getParentFile is non-null even for a bare file name.
     */
    static String launchPath(File chosen, List<File> roots) {
        var result = chosen == null
                ? find(roots)
                : !(chosen = chosen.getAbsoluteFile()).getName().equalsIgnoreCase(ZIP) || !nonEmpty(chosen)
                ? null
                : check(chosen, chosen.getParentFile());
        // Only a Result with nothing missing and a ZIP produces a path; every other case returns
        // null.
        return result != null && result.missing.isEmpty() && result.zip != null
                ? result.zip.getAbsolutePath()
                : null;
    }

    /**
     * Scores each directory root one point for a valid disc and one for a BIOS, and keeps the
     * first root with the highest score. For example, root A with only a BIOS (1) loses to root B
     * with both (2).
     */
    private static Result withoutZip(List<File> roots) {
        var result = new Result();
        File parent = null;
        for (var root : roots) {
            if (root == null || !root.isDirectory()) continue;
            var disc = findDisc(root);
            var bios = hasEntry(new File(root, BIOS_ZIP), true);
            if ((disc != null ? 1 : 0) + (bios ? 1 : 0) > (result.chd ? 1 : 0) + (result.bios ? 1 : 0)) {
                parent = root;
                result.disc = disc;
                result.chd = disc != null;
                result.bios = bios;
            }
        }
        // When no root scored, parent stays null and the messages name the Download folder.
        var place = parent != null ? parent.getName() : "Download";
        result.missing.add(ZIP + " (the original game, a MAME set with " + PIC + " inside): " +
                "in " + place + (parent == null ? "" : ", next to " + (result.bios ? BIOS_ZIP : "the lupinshoo folder")));
        if (!result.chd)
            result.missing.add(DISC + " (the original GDS-0018 disc): in a folder named " +
                    "lupinshoo in " + place + ", next to " + ZIP);
        if (!result.bios) result.missing.add(BIOS_ZIP + " (the NAOMI BIOS): in " + place + ", next to " + ZIP);
        return result;
    }

    /**
     * remaining is a one-element array shared across the recursion, so a whole walk from one root
     * sees at most WALK_LIMIT entries. Sorting makes the order, and so the result on ties, the
     * same on every run.
     */
    private static void search(File directory, File root, int depth, List<File[]> out, int[] remaining) {
        if (remaining[0] <= 0) return;
        var children = directory.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        // The entries are charged before recursing. For example, 5000 remaining and 30 children
        // leave 4970 for subdirectories, and a directory larger than the budget only has its first
        // entries examined.
        var count = Math.min(remaining[0], children.length);
        remaining[0] -= count;
        for (var i = 0; i < count; i++) {
            var child = children[i];
            // Each match stores its root so place can later phrase the location relative to it.
            if ((child.getName().equalsIgnoreCase(ZIP) || child.getName().equalsIgnoreCase(REV_A_ZIP)) && nonEmpty(child))
                out.add(new File[]{child, root});
        }
        // Dot-prefixed directories are skipped, and so are all subdirectories once the budget
        // reaches zero.
        if (depth > 0)
            for (var i = 0; i < count && remaining[0] > 0; i++)
                if (!children[i].getName().startsWith(".") && children[i].isDirectory())
                    search(children[i], root, depth - 1, out, remaining);
    }

    /**
     * found matches ZIP or REV_A_ZIP ignoring case, while exact is the lower-case name. At most
     * one ZIP message is added, in priority order: Rev A, wrong letter case, then a missing key.
     */
    private static Result check(File found, File root) {
        var result = new Result();
        var directory = found.getParentFile();
        var place = place(directory, root);
        var exact = new File(directory, ZIP);
        // Prefers the exactly named file, so the key lookup below reads the file that will
        // actually be launched.
        result.zip = exact.isFile() ? exact : found;
        if (found.getName().equalsIgnoreCase(REV_A_ZIP))
            result.missing.add(ZIP + ": " + REV_A_ZIP + " is Rev A (GDS-0018A). This app supports original " +
                    "GDS-0018: use " + ZIP + " with " + DISC + " (in " + place + "). Keep a separate " +
                    "copy of your original files.");
        else if (!exact.isFile())
            result.missing.add(ZIP + ": rename " + found.getName() + " to " + ZIP + ", in small letters (in " + place + ")");
        else if (!hasEntry(result.zip, false))
            result.missing.add(ZIP + ": needs its " + PIC + " key (16384 bytes) inside a readable ZIP (in " + place + ")");
        var disc = findDisc(directory);
        result.disc = disc;
        result.chd = disc != null;
        if (!result.chd)
            result.missing.add(DISC + " (the original GDS-0018 disc): in a folder named lupinshoo next to " + ZIP +
                    " (in " + place + "). Use a matching CHD, or a complete same-named CUE/GDI with its tracks. " +
                    "Rev A (gds-0018a) is not supported; do not rename that disc to gds-0018.");
        // The BIOS may sit in naomi.zip beside the game ZIP or inside the game ZIP itself.
        result.bios = hasEntry(new File(directory, BIOS_ZIP), true) || hasEntry(result.zip, true);
        if (!result.bios)
            result.missing.add(BIOS_ZIP + " (a supported NAOMI BIOS): in " + place + ", next to " + ZIP +
                    ", or its BIOS file inside the game ZIP");
        return result;
    }

    /**
     * If a non-empty CHD exists, its check alone decides and the sheets are never consulted. After
     * that, CUE is tried before GDI, and the first sheet that exists decides, so an invalid CUE
     * also hides a valid GDI.
     */
    private static File findDisc(File directory) {
        var folder = new File(directory, "lupinshoo");
        var chd = new File(folder, "gds-0018.chd");
        if (nonEmpty(chd)) return originalChd(chd) ? chd : null;
        for (var extension : new String[]{".cue", ".gdi"}) {
            var descriptor = new File(folder, "gds-0018" + extension);
            if (descriptor.isFile())
                return validDescriptor(descriptor, extension.equals(".gdi")) ? descriptor : null;
        }
        return null;
    }

    private static boolean nonEmpty(File file) {
        return file.isFile() && file.length() > 0L;
    }

    // Looks for the protection key (bios == false) or a known BIOS image (bios == true) by name or CRC.
    private static boolean hasEntry(File zip, boolean bios) {
        try (var file = new ZipFile(zip)) {
            var entries = file.entries();
            for (var i = 0; i < WALK_LIMIT && entries.hasMoreElements(); i++) {
                var entry = entries.nextElement();
                // Only entries with the exact uncompressed size are considered: 16384 bytes for
                // the key, 2097152 for a BIOS. An unknown size (-1) never matches. A name match or
                // a CRC match is enough.
                if (!entry.isDirectory() && entry.getSize() == (bios ? 2097152 : 16384)) {
                    var name = entry.getName();
                    if (!bios
                            ? name.equals(PIC) || entry.getCrc() == PIC_CRC
                            : BIOS_FILES.contains(name) || LongStream.of(BIOS_CRCS)
                            .anyMatch(crc -> entry.getCrc() == crc))
                        return true;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return false;
    }

    // Sanity-checks a CHD v3/v4/v5 header and compares its SHA-1 with the original disc's.
    private static boolean originalChd(File disc) {
        try (var file = new RandomAccessFile(disc, "r")) {
            var start = new byte[16];
            file.readFully(start);
            var buffer = ByteBuffer.wrap(start);
            var tag = new byte[8];
            buffer.get(tag);
            // ByteBuffer reads big-endian, so the header size and version come straight from bytes
            // 8-15.
            var headerSize = buffer.getInt();
            var version = buffer.getInt();
            // Versions 3, 4 and 5 each need their own fixed header length. Any other version maps
            // to 0 and is rejected.
            var expectedHeaderSize = version == 3 ? 120 : version == 4 ? 108 : version == 5 ? 124 : 0;
            if (!Arrays.equals(tag, "MComprHD".getBytes(StandardCharsets.US_ASCII))
                    || expectedHeaderSize == 0 || headerSize != expectedHeaderSize || disc.length() <= headerSize)
                return false;
            var header = new byte[headerSize];
            System.arraycopy(start, 0, header, 0, start.length);
            file.readFully(header, start.length, headerSize - start.length);
            buffer = ByteBuffer.wrap(header);
            var length = disc.length();
            // Hunk size and logical size sit at different offsets per version. A hunk must be
            // non-zero, a multiple of 2448, and below the per-version limit.
            var bytesPerHunk = Integer.toUnsignedLong(buffer.getInt(
                    version == 3 ? 76 : version == 4 ? 44 : 56));
            var bytesPerUnit = buffer.getLong(version < 5 ? 28 : 32);
            var maximumUnitSize = version < 5 ? 0x1000000L : 0x8000000L;
            if (bytesPerHunk == 0L || bytesPerHunk >= maximumUnitSize || bytesPerHunk % 2448L != 0L
                    || bytesPerUnit <= 0L) return false;
            // Version 5 stores no hunk count, so it is taken by ceiling division. For example,
            // 10000 logical bytes in 4896-byte hunks give 9999 / 4896 + 1 = 3 hunks.
            var hunks = version < 5
                    ? Integer.toUnsignedLong(buffer.getInt(24))
                    : (bytesPerUnit - 1L) / bytesPerHunk + 1L;
            // Dividing the bound instead of multiplying keeps hunks times hunk size from
            // overflowing.
            if (hunks == 0L || hunks > 10737418239L / bytesPerHunk) return false;
            if (version == 5 && buffer.getInt(60) == 0) return false;
            var metadata = buffer.getLong(version < 5 ? 36 : 48);
            // A metadata offset of zero means no metadata. Otherwise it must lie inside the file
            // with 16 bytes left after it.
            if (metadata != 0L && (metadata < headerSize || metadata > length - 16L)) return false;
            if (version < 5) {
                // The flags may only have bit 1 set, and a 16-byte map entry for each hunk plus
                // one more must fit after the header. For example, 3 hunks need headerSize + 64
                // bytes.
                if ((buffer.getInt(16) & ~2) != 0 || headerSize + (hunks + 1L) * 16L > length) return false;
            } else {
                var mapOffset = buffer.getLong(40);
                var compressed = buffer.getInt(16) != 0;
                // Map entries take 12 bytes when compressed and 4 when not. A compressed map only
                // needs its 16-byte header to fit here, because its real length is read next.
                var mapBytes = hunks * (compressed ? 12L : 4L);
                if (mapOffset < headerSize || mapBytes > Integer.MAX_VALUE
                        || mapOffset > length - (compressed ? 16L : mapBytes + 1L)) return false;
                if (compressed) {
                    file.seek(mapOffset);
                    // A compressed map starts with its own 4-byte length, which must be non-zero
                    // and fit in the rest of the file.
                    var mapLength = Integer.toUnsignedLong(file.readInt());
                    if (mapLength == 0L || mapLength > length - mapOffset - 16L) return false;
                }
            }
            var sha1Offset = version == 3 ? 80 : version == 4 ? 48 : 84;
            var parentOffset = version == 3 ? 100 : version == 4 ? 68 : 104;
            // The disc must not depend on a parent CHD.
            for (var i = parentOffset; i < parentOffset + 20; i++) if (header[i] != 0) return false;
            if (version < 5 && (header[19] & 1) != 0) return false;
            // Version 3 headers are compared against a different SHA-1 than versions 4 and 5.
            var expected = version == 3 ? ORIGINAL_RAW_SHA1 : ORIGINAL_SHA1;
            for (var i = 0; i < 20; i++)
                if ((header[sha1Offset + i] & 0xff) != Integer.parseInt(expected.substring(i * 2, i * 2 + 2), 16))
                    return false;
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    // Checks a GDI or CUE sheet for a complete GD-ROM layout; for CUE sheets the frame address
    // is tracked so that track 3 must start the high-density area at frame 45150.
    private static boolean validDescriptor(File descriptor, boolean gdi) {
        // Empty or oversized sheets are rejected before anything is read.
        if (!nonEmpty(descriptor) || descriptor.length() >= (gdi ? 16 << 10 : DESCRIPTOR_LIMIT)) return false;
        try (var reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(descriptor), StandardCharsets.UTF_8))) {
            var expected = 0;
            var tracks = 0;
            var files = 0;
            var indexedTracks = 0;
            var highDensity = false;
            var highDensityTrack = false;
            var currentSession = 0;
            var firstTrackOfSession = false;
            long start = 0, frame = 150, index00 = -1, nextFrame;
            Matcher matcher;
            int sectorSize = 0, nextSectorSize;
            File current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if ((line = line.trim()).isEmpty()) continue;
                if (gdi) {
                    // A GDI sheet starts with its track count, 3 to 99, and every later line must
                    // be the next track in order with a non-empty file beside the sheet.
                    if (expected == 0) {
                        expected = Integer.parseInt(line);
                        if (expected < 3 || expected > 99) return false;
                    } else if ((matcher = GDI_TRACK.matcher(line)).matches()
                            && Integer.parseInt(matcher.group(1)) == ++tracks
                            && trackExists(descriptor, matcher.group(5) != null ? matcher.group(5) : matcher.group(6))) {
                        var type = Integer.parseInt(matcher.group(3));
                        // Tracks 1 and 3 must be data (type 4) and track 2 audio (type 0). Track 3
                        // must start at LBA 45000.
                        if ((tracks == 1 || tracks == 3) && type != 4
                                || tracks == 2 && type != 0
                                || tracks == 3 && Long.parseLong(matcher.group(2)) != 45000L) return false;
                    } else return false;
                } else if (line.equals("REM HIGH-DENSITY AREA") || line.equals("REM SINGLE-DENSITY AREA")
                        || CUE_SESSION.matcher(line).matches()) {
                    // A new area or session is only allowed once the previous track has its INDEX
                    // 01.
                    if (tracks != indexedTracks) return false;
                    if (line.equals("REM HIGH-DENSITY AREA")) {
                        highDensity = true;
                        frame = 45_150;
                    } else {
                        matcher = CUE_SESSION.matcher(line);
                        if (matcher.matches()) {
                            var nextSession = Integer.parseInt(matcher.group(1));
                            if (nextSession == 0) return false;
                            // Only a change to session 2 shifts the address by 11400 frames and
                            // marks the next track as the first of a session, in the high-density
                            // area.
                            if (nextSession != currentSession && nextSession == 2) {
                                frame = Math.addExact(frame, 11_400);
                                firstTrackOfSession = highDensity = true;
                            }
                            currentSession = nextSession;
                        }
                    }
                    current = null;
                    sectorSize = 0;
                } else if (line.startsWith("FILE")) {
                    matcher = CUE_FILE.matcher(line);
                    if (!matcher.matches() || tracks != indexedTracks ||
                            !trackExists(descriptor, matcher.group(1) != null ? matcher.group(1) : matcher.group(2))) return false;
                    current = new File(descriptor.getParentFile(), matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
                    // start records the address where this file begins, which the track 3 check
                    // adds its INDEX 01 offset to.
                    start = frame;
                    sectorSize = 0;
                    files++;
                } else if (line.startsWith("TRACK")) {
                    matcher = CUE_TRACK.matcher(line);
                    if (current == null || tracks != indexedTracks || !matcher.matches() ||
                            Integer.parseInt(matcher.group(1)) != ++tracks) return false;
                    var audio = matcher.group(2).equals("AUDIO") || matcher.group(2).equals("CDG");
                    if ((tracks == 1 || tracks == 3) && audio || tracks == 2 && !audio) return false;
                    nextSectorSize = audio ? 2352 : Integer.parseInt(matcher.group(2).substring(
                            matcher.group(2).indexOf('/') + 1));
                    // The first track of a file advances the address by the whole file's length.
                    if (sectorSize == 0) frame = Math.addExact(frame, current.length() / nextSectorSize);
                    sectorSize = nextSectorSize;
                    index00 = -1;
                    if (tracks == 3) highDensityTrack = highDensity;
                } else if (line.startsWith("INDEX")) {
                    matcher = CUE_INDEX.matcher(line);
                    if (!matcher.matches() || current == null || indexedTracks + 1 != tracks) return false;
                    // Converts mm:ss:ff to frames at 75 per second. For example, 00:02:00 gives
                    // 150.
                    nextFrame = Math.addExact(
                            Math.multiplyExact(Long.parseLong(matcher.group(2)), 4500),
                            Integer.parseInt(matcher.group(3)) * 75L + Integer.parseInt(matcher.group(4)));
                    if (matcher.group(1).equals("00")) {
                        if (index00 >= 0) return false;
                        index00 = nextFrame;
                    } else {
                        if (index00 > nextFrame) return false;
                        // The first track after a session change pulls both addresses back by its
                        // pregap, taking at most 150 frames.
                        if (firstTrackOfSession && nextFrame > 0) {
                            var pregap = Math.min(nextFrame, 150);
                            start -= pregap;
                            frame -= pregap;
                        }
                        firstTrackOfSession = false;
                        // For example, after REM HIGH-DENSITY AREA, FILE sets start to 45150, and
                        // INDEX 01 00:00:00 then gives exactly 45150 and passes.
                        if (tracks == 3 && !(highDensityTrack && Math.addExact(start, nextFrame) == 45_150))
                            return false;
                        indexedTracks++;
                    }
                }
                // Limits a sheet to at most 99 tracks and 99 files.
                if (tracks > 99 || files > 99) return false;
            }
            // A CUE sheet passes only if every track is indexed and track 3 lies in the
            // high-density area. A GDI sheet passes only if it lists exactly the declared number
            // of tracks.
            return gdi ? expected >= 3 && tracks == expected : tracks >= 3 &&
                    tracks == indexedTracks && highDensityTrack;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean trackExists(File descriptor, String name) {
        // Track names are resolved against the sheet's own folder, not the working directory.
        return nonEmpty(new File(descriptor.getParentFile(), name));
    }

    /**
     * Builds a path relative to the root that begins with the root's name and uses forward
     * slashes. For example, root /home/u/Download and directory /home/u/Download/games give
     * "Download/games". The prefix test is purely textual, and a directory outside the root is
     * reported by its name alone.
     */
    private static String place(File directory, File root) {
        var path = directory.getAbsolutePath();
        var base = root.getAbsolutePath();
        if (!path.startsWith(base)) return directory.getName();
        return root.getName() + path.substring(base.length()).replace(File.separatorChar, '/');
    }
}
