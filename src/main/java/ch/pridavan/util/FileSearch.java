/*
 * Walks a directory tree depth first and adds the absolute path of every file or folder whose name
 * contains the search text, case ignored. Results pile up across calls on the same instance.
 */
package ch.pridavan.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the paths below a directory whose name contains a given text, case ignored.
 */
public class FileSearch {

    private final List<String> result = new ArrayList<String>();

    public void searchDirectory(File directory, String fileNameToSearch) {
        File[] entries = directory.listFiles();
        // listFiles returns null for a path that is not a readable directory, which quietly ends
        // that branch.
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (entry.getName().toLowerCase().contains(fileNameToSearch.toLowerCase())) {
                result.add(entry.getAbsolutePath());
            }
            // A matching folder is both recorded and searched.
            if (entry.isDirectory()) {
                searchDirectory(entry, fileNameToSearch);
            }
        }
    }

    public List<String> getResult() {
        return result;
    }
}
