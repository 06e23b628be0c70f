// Stand-in written for this project: the maker's Gson helpers are served by no registry, so this
// holds only the members the project calls.
package net.torveno.quack.gson;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class JsonUtils {

    public static <T> T parse(Gson gson, Path path, Class<T> type) throws IOException {
        return gson.fromJson(Files.readString(path, StandardCharsets.UTF_8), type);
    }

    public static void write(Gson gson, Path path, Object value) throws IOException {
        Files.writeString(path, gson.toJson(value), StandardCharsets.UTF_8);
    }
}
