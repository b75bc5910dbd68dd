/*
 * Starts a process from a command list in the given directory, sends every output line to the
 * activity log as it arrives, then logs the exit code. An I/O failure is logged as severe, and an
 * interrupt is handed back to the current thread.
 */
package ch.pridavan;

import ch.pridavan.logging.LogWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Level;

/**
 * Runs a command in a directory, waits for it to end and logs what it prints.
 */
public class ScriptBuilder {

    public ScriptBuilder(List<String> args, File directory, LogWrapper logger) {
        try {
            // Merging the error stream lets the single reader below drain both outputs, so error
            // lines reach the log too.
            Process process = new ProcessBuilder(args).directory(directory).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                logger.activity(line);
            }
            // waitFor is reached only after readLine returns null, that is, after the process has
            // closed its output; args.get(0) names the program in the log line.
            logger.activity(args.get(0) + " ended with " + process.waitFor());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
