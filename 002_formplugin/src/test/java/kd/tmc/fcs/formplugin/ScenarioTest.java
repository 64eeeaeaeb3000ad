package kd.tmc.fcs.mservice;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import host.Runner;

/** Runs every scenario script through the runner; its "#> text" lines must be printed in that order, its "#! text" never. */
public class ScenarioTest {
    @TestFactory
    Stream<DynamicTest> scenarios() throws IOException {
        Path dir = Paths.get("src/test/resources/scenarios");
        return Files.list(dir).filter(p -> p.toString().endsWith(".run")).sorted()
                .map(p -> DynamicTest.dynamicTest(p.getFileName().toString(), () -> check(p)));
    }

    static void check(Path script) throws IOException {
        List<String> lines = Files.readAllLines(script, StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Runner(new PrintStream(bytes, true, StandardCharsets.UTF_8), script.getParent()).run(lines);
        String output = bytes.toString(StandardCharsets.UTF_8);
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
