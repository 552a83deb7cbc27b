package com.pelmetra.manager.util;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Used to run a command externally
 */
public class RunCommand {

    /**
     * @param command the command to run
     * @return true if command executed, false if exception occurred
     */
    public static boolean exe(String command) {

        Tracer.traceLog("RC", "Executing command: " + command, Logger.WARN);
        String s = null;
        try {
            // the errors come with the output, so that neither pipe fills while the other is read
            Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();

            BufferedReader stdInput = new BufferedReader(new
                    InputStreamReader(p.getInputStream()));

            BufferedReader stdError = new BufferedReader(new
                    InputStreamReader(p.getErrorStream()));

            // read the output and the errors from the command
            while ((s = stdInput.readLine()) != null) {
                Tracer.traceLog("RC", "Standard Output: " + s, Logger.WARN);
            }

            // the error stream is empty, as its lines were read above
            while ((s = stdError.readLine()) != null) {
                Tracer.traceLog("RC", "Error Output: " + s, Logger.ERROR);
            }

            return true;
        } catch (IOException e) {
            Logger.writeJava(e.getStackTrace(), e.toString());
            Tracer.traceLog("RC", "Exception Occurred: ", Logger.ERROR);
            return false;
        }
    }
}
