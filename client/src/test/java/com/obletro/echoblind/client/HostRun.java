/*
 * Runs host.Host in a child JVM with "client" or "server" as its argument, writes the given script
 * lines to its input and returns every line it prints to standard output. The whole script is
 * written and the input closed before any output is read, so the host sees the end of its script.
 * frame then cuts one rendered frame out of such output by its "frame:" line and the drawing lines
 * after it.
 */
package com.obletro.echoblind.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in host in a JVM of its own, as the README starts it, and returns what it printed.
 */
public final class HostRun {
    /**
     * Only static helpers; no instances.
     */
    private HostRun() {
    }

    public static List<String> client(String... lines) {
        return run(List.of("client"), lines);
    }

    public static List<String> server(String... lines) {
        return run(List.of("server"), lines);
    }

    public static List<String> run(List<String> arguments, String... lines) {
        final List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "host.Host"));
        command.addAll(arguments);
        try {
            // Standard error is discarded, so only standard output lines are returned.
            final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (Writer input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                input.write(String.join("\n", lines) + "\n");
            }
            final List<String> output = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Reads until the child closes its output, which normally happens when it exits.
                reader.lines().forEach(output::add);
            }
            // A host still running two minutes after its output has ended is killed and the test
            // fails.
            if (!process.waitFor(2, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new AssertionError("host did not end");
            }
            return output;
        } catch (IOException | InterruptedException exception) {
            // Checked failures turn into an AssertionError, so the calling test fails with the
            // cause attached.
            throw new AssertionError("could not run the host", exception);
        }
    }

    /** The lines of one frame: from the "frame:" line after the given start, up to the next non-frame line. */
    public static List<String> frame(List<String> output, int number) {
        int seen = 0;
        for (int index = 0; index < output.size(); index++) {
            // The post-increment compares before counting, so number 0 selects the first "frame:"
            // line, 1 the second, and so on.
            if (output.get(index).startsWith("frame: ") && seen++ == number) {
                final List<String> frame = new ArrayList<>(List.of(output.get(index)));
                // Collects the drawing lines that follow the frame line and stops at the first
                // line of any other kind.
                for (int next = index + 1; next < output.size() && output.get(next).matches("(lines|colour|text|fill): .*|colour .*"); next++) {
                    frame.add(output.get(next));
                }
                return frame;
            }
        }
        throw new AssertionError("no frame " + number + " in " + output);
    }
}
