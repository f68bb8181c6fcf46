/*
 * Runs one script per thread and keeps the running process in a field that destroy() and run()
 * share under this object's lock. A caller can wait on the thread and, when it takes too long,
 * interrupt it. The interrupt ends the wait, the partial output and a time-out line go to res, and
 * the process is killed on the way out. exitcode is set only when the script ended on its own.
 */
package com.norlerex.xfapp.firewall;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Runs a shell script for IptablesManager.runScript: writes it into the file, runs it with sh,
 * through su when useRoot, and appends its output, standard and error, to res.
 */
final class ShellRunner extends Thread {
    private final File file;
    private final String script;
    private final StringBuilder res;
    private final boolean useRoot;
    private Process exec = null;
    /**
     * The script's exit code, -1 until it ended.
     */
    public volatile int exitcode = -1;

    ShellRunner(File file, String script, StringBuilder res, boolean useRoot) {
        this.file = file;
        this.script = script;
        this.res = res;
        this.useRoot = useRoot;
    }

    @Override
    public void run() {
        // The output goes to a file, so waiting for the script is what an interrupt cuts short.
        File output = new File(file.getPath() + ".out");
        try {
            // The script overwrites whatever the file held.
            try (FileWriter out = new FileWriter(file)) {
                out.write(script);
            }
            String path = file.getAbsolutePath();
            ProcessBuilder builder = useRoot ? new ProcessBuilder("su", "-c", "sh '" + path + "'")
                    : new ProcessBuilder("sh", path);
            Process process;
            // The lock makes the new process visible to destroy() called from another thread.
            synchronized (this) {
                exec = process = builder.redirectErrorStream(true).redirectOutput(output).start();
            }
            int code = process.waitFor();
            appendOutput(output);
            // This is set after the output is appended. A thread that sees a code other than -1
            // through the volatile also sees the text in res.
            exitcode = code;
        } catch (InterruptedException ex) {
            appendOutput(output);
            res.append("\nOperation timed-out");
        } catch (IOException ex) {
            res.append("\n").append(ex);
        } finally {
            // After an interrupt this kills the script, which may still be running. After a normal
            // end it only clears the field.
            destroy();
        }
    }

    private void appendOutput(File output) {
        try {
            // An output file that cannot be read, for example when the script never started, adds
            // nothing.
            res.append(new String(Files.readAllBytes(output.toPath()), Charset.defaultCharset()));
        } catch (IOException ex) {
        }
    }

    /**
     * Ends the running script.
     */
    public synchronized void destroy() {
        // Clearing the field makes a second call, such as the one in run's finally block, do
        // nothing.
        if (exec != null) {
            exec.destroy();
            exec = null;
        }
    }
}
