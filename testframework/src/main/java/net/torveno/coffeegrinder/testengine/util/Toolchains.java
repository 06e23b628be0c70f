/*
 * Loads, once in the static initializer, a map from Java version to JDK install described by a
 * toolchains.json file whose jdks object maps version numbers to directories. The file comes from
 * the CoffeeGrinder.tests.toolchains system property or else run/toolchains.json under the nearest
 * ancestor of the working directory whose settings.gradle names the root project CoffeeGrinder. A
 * missing file, a parse error or an unusable JDK path throws from initialization, so the class
 * cannot be used at all.
 */
package net.torveno.coffeegrinder.testengine.util;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.torveno.jdkutils.JavaInstall;
import net.torveno.quack.gson.JsonUtils;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requesting java toolchains from the local run folder.
 */
public class Toolchains {

    private static final Logger LOGGER = LoggerFactory.getLogger(Toolchains.class);

    private static final Gson GSON = new Gson();
    private static final Map<Integer, JavaInstall> JAVA_INSTALLS = new HashMap<>();

    static {
        Path file = findToolchainPathsFile();
        if (Files.notExists(file)) {
            throw new RuntimeException("toolchains.json file did not exist: " + file);
        }
        try {
            ToolchainsJson model = JsonUtils.parse(GSON, file, ToolchainsJson.class);
            for (var ent : model.jdks.entrySet()) {
                var version = ent.getKey();
                var path = Path.of(ent.getValue());
                var install = JavaInstall.parse(path);
                // JavaInstall.parse returning null means the directory is not a usable install.
                if (install == null) {
                    throw new RuntimeException("The Java " + version + " toolchain provided(" + path + ") could not be used. Doesn't exist.");
                }
                JAVA_INSTALLS.put(version, install);
            }
        } catch (IOException ex) {
            throw new RuntimeException("Failed to parse toolchains.json file.", ex);
        }
    }

    public static JavaInstall getJdkInstall(int version) {
        // An unconfigured version throws NullPointerException naming that version.
        return Objects.requireNonNull(JAVA_INSTALLS.get(version), "No jdk toolchain available for Java " + version);
    }

    private static Path findToolchainPathsFile() {
        String override = System.getProperty("CoffeeGrinder.tests.toolchains");
        // The system property takes precedence over any search.
        if (override != null) return Path.of(override);

        Path root = findProjectRoot();
        if (root != null) {
            return root.resolve("run/toolchains.json");
        }
        throw new RuntimeException("Failed to find toolchains.json, please ensure run config is a descendant of " +
                "the root project, or set the `-DCoffeeGrinder.tests.toolchains` system property.");
    }

    @Nullable
    private static Path findProjectRoot() {
        // Starts at the working directory and climbs parent by parent until the filesystem root.
        Path root = Path.of(".").toAbsolutePath().normalize();
        while (root != null) {
            if (containsOurSettingsFile(root)) {
                return root;
            }
            root = root.getParent();
        }
        return null;
    }

    private static boolean containsOurSettingsFile(Path dir) {
        Path settings = dir.resolve("settings.gradle");
        if (Files.notExists(settings)) {
            return false;
        }

        try {
            List<String> lines = Files.readAllLines(settings, StandardCharsets.UTF_8);
            // Only this exact line matches; a line with double quotes or other spacing is not
            // recognised.
            return lines.contains(
                    "rootProject.name = 'CoffeeGrinder'"
            );
        } catch (IOException ex) {
            // An unreadable settings.gradle counts as no match, so the search continues upward.
            LOGGER.debug("Failed to read settings.gradle", ex);
            return false;
        }
    }

    /**
     * Gson converts the object keys to integers, so {"jdks": {"17": "<dir>"}} maps version 17 to
     * that directory.
     */
    private record ToolchainsJson(Map<Integer, String> jdks) {
    }
}
