/*
 * Tests LupinFiles on game sets built in a fresh temporary folder, using helpers that write
 * zero-filled ZIPs, synthetic CHD headers, track files and CUE or GDI sheets. complete lays out a
 * full set, and each test breaks one piece of it and checks find's results or launchPath.
 */
package com.pelvelin.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class LupinFilesTest {
    static final String PIC = "317-0325-jpn.pic", BIOS = "epr-21576h.ic27";
    /**
     * The tests accept RAW_SHA1 only in a version 3 header and SHA1 only in versions 4 and 5; a
     * version 3 header with SHA1 is rejected.
     */
    static final String RAW_SHA1 = "ded9d1aa791e64b0db962a5ea762f4ff28b2e76a";
    static final String SHA1 = "3b7d5dd917b9a2cc9b7b51aad22f8e75383c3301";

    @TempDir
    File temp;

    // Writes a ZIP whose entries are zero-filled: the key at 16384 bytes, anything else at 2 MiB.
    static File zip(File file, String... names) throws IOException {
        file.getParentFile().mkdirs();
        try (var out = new ZipOutputStream(new FileOutputStream(file))) {
            for (var name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[name.equals(PIC) ? 16384 : 2097152]);
            }
        }
        return file;
    }

    // A CHD header of that version with one 19584-byte hunk, the given SHA-1 and 64 bytes after it.
    static byte[] chd(int version, String sha1) {
        // The header length depends on the version: 120 bytes for 3, 108 for 4, and 124 for any
        // other.
        var size = version == 3 ? 120 : version == 4 ? 108 : 124;
        var buffer = ByteBuffer.allocate(size + 64);
        // ByteBuffer is big-endian by default, so the length fills bytes 8 to 11 and the version
        // fills bytes 12 to 15.
        buffer.put("MComprHD".getBytes(StandardCharsets.US_ASCII)).putInt(size).putInt(version);
        // Versions 3 and 4 share the fields at 24 and 28 but put the last 19584 at 76 or 44;
        // version 5 writes its header length again at 40.
        if (version < 5) buffer.putInt(24, 1).putLong(28, 19584).putInt(version == 3 ? 76 : 44, 19584);
        else buffer.putLong(32, 19584).putLong(40, size).putInt(56, 19584).putInt(60, 2448);
        // The 20-byte hash goes at 80, 48 or 84, and every other byte stays zero, so a version 5
        // result is 124 + 64 = 188 bytes.
        return buffer.put(version == 3 ? 80 : version == 4 ? 48 : 84, HexFormat.of().parseHex(sha1)).array();
    }

    static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), data).toFile();
    }

    static File write(File file, String text) throws IOException {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static File complete(File directory) throws IOException {
        // A complete set is naomi.zip with the BIOS entry, a version 5 CHD in a lupinshoo folder,
        // and lupinshoo.zip with the key, which is the file returned.
        zip(new File(directory, "naomi.zip"), BIOS);
        write(new File(directory, "lupinshoo/gds-0018.chd"), chd(5, SHA1));
        return zip(new File(directory, "lupinshoo.zip"), PIC);
    }

    static boolean disc(File root) {
        return LupinFiles.find(List.of(root)).chd;
    }

    @Test
    void findsCompleteSetThreeLevelsBelowRoot() throws IOException {
        var game = complete(new File(temp, "a/b/c"));
        // The first root was never created, so the search must pass over it and still reach the
        // set three folders down.
        var result = LupinFiles.find(List.of(new File(temp, "empty"), temp));
        assertEquals(List.of(), result.missing);
        assertEquals(game, result.zip);
        assertEquals(new File(temp, "a/b/c/lupinshoo/gds-0018.chd"), result.disc);
    }

    @Test
    void launchPathIsTheCompleteZipOrNull() throws IOException {
        var game = complete(new File(temp, "games"));
        var roots = List.of(temp);
        assertEquals(game.getAbsolutePath(), LupinFiles.launchPath(game, roots));
        // A null choice falls back to the complete ZIP found under the roots.
        assertEquals(game.getAbsolutePath(), LupinFiles.launchPath(null, roots));
        assertNull(LupinFiles.launchPath(new File(temp, "games/naomi.zip"), roots));
        // Without the BIOS ZIP the set is incomplete, so neither the explicit choice nor the
        // search gives a path.
        new File(temp, "games/naomi.zip").delete();
        assertNull(LupinFiles.launchPath(game, roots));
        assertNull(LupinFiles.launchPath(null, roots));
    }

    @Test
    void zipRulesGiveTheirHints() throws IOException {
        // Each case alters one piece of a complete set and expects exactly one missing item whose
        // hint names that piece.
        complete(new File(temp, "cased")).renameTo(new File(temp, "cased/LupinShoo.zip"));
        var missing = LupinFiles.find(List.of(new File(temp, "cased"))).missing;
        assertEquals(1, missing.size());
        assertTrue(missing.get(0).contains("rename LupinShoo.zip to lupinshoo.zip"), missing.get(0));

        complete(new File(temp, "reva")).renameTo(new File(temp, "reva/lupinsho.zip"));
        missing = LupinFiles.find(List.of(new File(temp, "reva"))).missing;
        assertEquals(1, missing.size());
        assertTrue(missing.get(0).contains("lupinsho.zip is Rev A"), missing.get(0));

        zip(complete(new File(temp, "nokey")), "readme.txt");
        missing = LupinFiles.find(List.of(new File(temp, "nokey"))).missing;
        assertEquals(1, missing.size());
        assertTrue(missing.get(0).contains("needs its " + PIC + " key"), missing.get(0));

        // The game ZIP now carries the BIOS entry too, so deleting naomi.zip still leaves nothing
        // missing and bios true.
        zip(complete(new File(temp, "inside")), PIC, BIOS);
        new File(temp, "inside/naomi.zip").delete();
        var result = LupinFiles.find(List.of(new File(temp, "inside")));
        assertEquals(List.of(), result.missing);
        assertTrue(result.bios);
    }

    @Test
    void withoutZipNamesDownloadOrTheRootWithMost() throws IOException {
        var empty = new File(temp, "empty");
        empty.mkdirs();
        // Nothing exists under this root, so all three pieces are reported and each item points to
        // Download.
        var missing = LupinFiles.find(List.of(empty)).missing;
        assertEquals(3, missing.size());
        missing.forEach(item -> assertTrue(item.contains("in Download"), item));

        zip(new File(temp, "bios/naomi.zip"), BIOS);
        // Once the BIOS is found under the second root, the two remaining items name that folder,
        // bios, instead.
        var result = LupinFiles.find(List.of(empty, new File(temp, "bios")));
        assertTrue(result.bios);
        assertEquals(2, result.missing.size());
        result.missing.forEach(item -> assertTrue(item.contains("in bios"), item));
    }

    @Test
    void chdMustBeTheOriginalWithoutParent() throws IOException {
        complete(temp);
        var chd = new File(temp, "lupinshoo/gds-0018.chd");
        write(chd, chd(3, RAW_SHA1));
        assertTrue(disc(temp));
        write(chd, chd(4, SHA1));
        assertTrue(disc(temp));

        write(chd, chd(3, SHA1));
        assertFalse(disc(temp));
        var parent = chd(5, SHA1);
        // Offset 104 lies inside the 124-byte version 5 header and chd leaves it zero; setting
        // that one byte to nonzero gets the file rejected.
        parent[104] = 1;
        write(chd, parent);
        assertFalse(disc(temp));
        var size = chd(4, SHA1);
        // Byte 11 is the low byte of the big-endian length, so this version 4 header now claims
        // 124 bytes instead of 108.
        size[11] = 124;
        write(chd, size);
        assertFalse(disc(temp));

        // A rejected CHD decides alone, even beside a valid CUE sheet.
        cue(temp, "00:00:00");
        assertFalse(disc(temp));
        chd.delete();
        assertTrue(disc(temp));
    }

    static void tracks(File root) throws IOException {
        for (var track : new String[]{"track01.bin", "track02.raw", "track03.bin"})
            write(new File(root, "lupinshoo/" + track), new byte[2352]);
    }

    static void cue(File root, String track3) throws IOException {
        tracks(root);
        // track3 sets the INDEX 01 time of the track after the high-density REM line; the tests
        // accept 00:00:00 and reject 00:02:00.
        write(new File(root, "lupinshoo/gds-0018.cue"), String.join("\n",
                "REM SINGLE-DENSITY AREA",
                "FILE \"track01.bin\" BINARY", "  TRACK 01 MODE1/2352", "    INDEX 01 00:00:00",
                "FILE \"track02.raw\" BINARY", "  TRACK 02 AUDIO", "    INDEX 00 00:00:00", "    INDEX 01 00:02:00",
                "REM HIGH-DENSITY AREA",
                "FILE \"track03.bin\" BINARY", "  TRACK 03 MODE1/2352", "    INDEX 01 " + track3));
    }

    static File gdi(File root, String track3) throws IOException {
        return write(new File(root, "lupinshoo/gds-0018.gdi"),
                "3\n1 0 4 2352 track01.bin 0\n2 600 0 2352 \"track02.raw\" 0\n3 " + track3 + " 0\n");
    }

    @Test
    void sheetsNeedTrack3AtTheHighDensityStartAndEveryTrackFile() throws IOException {
        complete(temp);
        new File(temp, "lupinshoo/gds-0018.chd").delete();
        tracks(temp);
        // Track 3 starting at 45000 passes, 45001 fails, and naming track04.bin, which was never
        // written, fails too.
        var gdi = gdi(temp, "45000 4 2352 track03.bin");
        assertTrue(disc(temp));
        gdi(temp, "45001 4 2352 track03.bin");
        assertFalse(disc(temp));
        gdi(temp, "45000 4 2352 track04.bin");
        assertFalse(disc(temp));
        // Deleting the GDI leaves only the CUE sheet to be judged from here on.
        gdi.delete();

        cue(temp, "00:00:00");
        assertTrue(disc(temp));
        cue(temp, "00:02:00");
        assertFalse(disc(temp));
        cue(temp, "00:00:00");
        // A single missing track file fails the sheet even though its timings are valid.
        new File(temp, "lupinshoo/track02.raw").delete();
        assertFalse(disc(temp));
    }

    @Test
    void walkPrefersFewestMissingAndSkipsDotAndDeepFolders() throws IOException {
        // This set lacks the BIOS and the disc, so the search picks the complete set in b instead.
        zip(new File(temp, "a/lupinshoo.zip"), PIC);
        var game = complete(new File(temp, "b"));
        assertEquals(game, LupinFiles.find(List.of(temp)).zip);

        var hidden = new File(temp, "hidden");
        complete(new File(hidden, ".games"));
        // a/b/c/d is four levels down, one deeper than the set found in the first test, and the
        // dot folder is skipped, so nothing is found.
        complete(new File(hidden, "a/b/c/d"));
        var result = LupinFiles.find(List.of(hidden));
        assertNull(result.zip);
        assertEquals(3, result.missing.size());
    }
}
