/*
 * Finds the .run scripts in the scenario folder and turns each into a JUnit dynamic test named
 * after its file. Each test starts a separate JVM with the current java executable and class path,
 * running host.Runner on the script. Its standard output goes to a temporary file and its standard
 * error passes straight through. Once the process ends, the captured output is checked against the
 * script's expectation lines, and the temporary file is deleted whatever the outcome.
 */
package kd.tmc.fcs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Runs every scenario script through the runner, each in a new process (its own store and host); its "#> text" lines
 * must be printed in that order, its "#! text" never, and the runner must end with exit code 0 within the time limit.
 */
public class ScenarioTest {
    private static final long TIMEOUT_SECONDS = 120;

    @TestFactory
    Stream<DynamicTest> scenarios() throws IOException {
        Path dir = Paths.get("src/test/resources/scenarios");
        List<Path> scripts;
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting by path keeps the test order stable, and files without the .run suffix are
            // skipped.
            scripts = files.filter(p -> p.toString().endsWith(".run")).sorted().collect(Collectors.toList());
        }
        return scripts.stream().map(p -> DynamicTest.dynamicTest(p.getFileName().toString(), () -> check(p)));
    }

    static void check(Path script) throws IOException, InterruptedException {
        List<String> lines = Files.readAllLines(script, StandardCharsets.UTF_8);
        Path out = Files.createTempFile("scenario", ".out");
        try {
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "host.Runner", script.toString())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).redirectOutput(out.toFile()).start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // On timeout the process is killed and awaited before failing, so the output file
                // is complete and no child JVM is left running.
                process.destroyForcibly().waitFor();
                fail("no end within " + TIMEOUT_SECONDS + " s\n--- output ---\n"
                        + new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
            }
            String output = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
            assertEquals(0, process.exitValue(), "exit code\n--- output ---\n" + output);
            // from is the output position just after the previous matched expectation, and each
            // "#> " text is searched for from there, so the order is checked too; for example,
            // with "#> A" then "#> B", output printing B before A fails.
            int from = 0;
            for (String line : lines) {
                if (line.startsWith("#> ")) {
                    int at = output.indexOf(line.substring(3), from);
                    if (at < 0) {
                        fail("missing after position " + from + ": " + line.substring(3) + "\n--- output ---\n" + output);
                    }
                    // line.length() - 3 is the length of the expected text without its
                    // three-character prefix, so the next search starts right after this match.
                    from = at + line.length() - 3;
                } else if (line.startsWith("#! ") && output.contains(line.substring(3))) {
                    fail("printed: " + line.substring(3) + "\n--- output ---\n" + output);
                }
            }
        } finally {
            Files.deleteIfExists(out);
        }
    }
}
