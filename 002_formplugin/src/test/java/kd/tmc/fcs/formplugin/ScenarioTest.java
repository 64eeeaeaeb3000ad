package kd.tmc.fcs.formplugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Runs every scenario script through the runner, each in a new process (its own store and host); its "#> text" lines
 * must be printed in that order, its "#! text" never.
 */
public class ScenarioTest {
    @TestFactory
    Stream<DynamicTest> scenarios() throws IOException {
        Path dir = Paths.get("src/test/resources/scenarios");
        return Files.list(dir).filter(p -> p.toString().endsWith(".run")).sorted()
                .map(p -> DynamicTest.dynamicTest(p.getFileName().toString(), () -> check(p)));
    }

    static void check(Path script) throws IOException, InterruptedException {
        List<String> lines = Files.readAllLines(script, StandardCharsets.UTF_8);
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.Runner", script.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        int from = 0;
        for (String line : lines) {
            if (line.startsWith("#> ")) {
                int at = output.indexOf(line.substring(3), from);
                if (at < 0) {
                    fail("missing after position " + from + ": " + line.substring(3) + "\n--- output ---\n" + output);
                }
                from = at + line.length() - 3;
            } else if (line.startsWith("#! ") && output.contains(line.substring(3))) {
                fail("printed: " + line.substring(3) + "\n--- output ---\n" + output);
            }
        }
    }
}
