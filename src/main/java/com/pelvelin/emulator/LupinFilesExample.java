/*
 * Sorts command-line paths into search roots and at most one chosen file, prints each missing item
 * that LupinFiles.find reports, then asks launchPath for a path to start.
 */
package com.pelvelin.emulator;

import java.io.File;
import java.util.ArrayList;

// Folder arguments are roots to search; a file argument is the ZIP the user chose.
final class LupinFilesExample {
    private LupinFilesExample() {
    }

    public static void main(String[] args) {
        var roots = new ArrayList<File>();
        File chosen = null;
        for (var arg : args) {
            var file = new File(arg);
            // Any argument that is not a directory becomes the choice, even a path that does not
            // exist, and a later one replaces an earlier one.
            if (file.isDirectory()) roots.add(file);
            else chosen = file;
        }
        var result = LupinFiles.find(roots);
        if (result.missing.isEmpty()) System.out.println("Nothing is missing.");
        for (var item : result.missing) System.out.println("Missing: " + item);
        var path = LupinFiles.launchPath(chosen, roots);
        System.out.println(path != null ? "Launch: " + path : "The game cannot start yet.");
    }
}
