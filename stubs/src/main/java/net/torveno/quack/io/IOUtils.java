// Stand-in written for this project: the maker's IO helpers are served by no registry, so this
// holds only the members the project calls.
package net.torveno.quack.io;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class IOUtils {

    public static FileSystem getJarFileSystem(Path path, boolean create) throws IOException {
        return FileSystems.newFileSystem(path, Map.of("create", String.valueOf(create)));
    }

    /**
     * Creates the parent folders of path and returns path.
     */
    public static Path makeParents(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        return path;
    }
}
