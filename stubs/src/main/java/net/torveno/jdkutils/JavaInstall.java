// Stand-in written for this project: the maker's JDK helpers are served by no registry, so this
// holds only the members the project calls.
package net.torveno.jdkutils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class JavaInstall {

    public final Path javaHome;
    public final LangVersion langVersion;

    public JavaInstall(Path javaHome, LangVersion langVersion) {
        this.javaHome = javaHome;
        this.langVersion = langVersion;
    }

    /**
     * Reads JAVA_VERSION from the install's release file; null when there is none.
     */
    @Nullable
    public static JavaInstall parse(Path javaHome) throws IOException {
        Path release = javaHome.resolve("release");
        if (!Files.isRegularFile(release)) return null;
        Properties props = new Properties();
        try (var reader = Files.newBufferedReader(release)) {
            props.load(reader);
        }
        String version = props.getProperty("JAVA_VERSION");
        if (version == null) return null;
        // "1.8.0_392" is Java 8, "21.0.2" is Java 21.
        String[] parts = version.replace("\"", "").split("[._+-]");
        int feature = Integer.parseInt(parts[0].equals("1") ? parts[1] : parts[0]);
        return new JavaInstall(javaHome, LangVersion.values()[feature - 1]);
    }

    /**
     * With mustExist, a missing executable is an error.
     */
    public static Path getJavaExecutable(Path javaHome, boolean mustExist) {
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        Path exe = javaHome.resolve("bin").resolve(windows ? "java.exe" : "java");
        if (mustExist && !Files.isRegularFile(exe)) {
            throw new IllegalStateException("No java executable in " + javaHome);
        }
        return exe;
    }

    /**
     * ordinal() + 1 is the Java feature version.
     */
    public enum LangVersion {
        JAVA_1, JAVA_2, JAVA_3, JAVA_4, JAVA_5, JAVA_6, JAVA_7, JAVA_8, JAVA_9, JAVA_10,
        JAVA_11, JAVA_12, JAVA_13, JAVA_14, JAVA_15, JAVA_16, JAVA_17, JAVA_18, JAVA_19, JAVA_20,
        JAVA_21, JAVA_22, JAVA_23, JAVA_24, JAVA_25, JAVA_26, JAVA_27, JAVA_28, JAVA_29, JAVA_30
    }
}
