package database.lib;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Text file helpers; missing folders are created on write.
 */
public class FileUtil {

    // The file's lines, empty when it cannot be read.
    public static String[] readFile(String fileName, String encoding) {
        try {
            return Files.readAllLines(Path.of(fileName), Charset.forName(encoding)).toArray(new String[0]);
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static boolean writeFile(String fileName, String text, String encoding) {
        try {
            Path path = Path.of(fileName).toAbsolutePath();
            Files.createDirectories(path.getParent());
            Files.writeString(path, text, Charset.forName(encoding));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean append(String fileName, String text) {
        try {
            Path path = Path.of(fileName).toAbsolutePath();
            Files.createDirectories(path.getParent());
            Files.writeString(path, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
