package nxd.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import app.DbHelper;
import nxd.lib.Database;
import org.junit.jupiter.api.Test;

class LoaderTest {

    static String export(String table, Runnable run, String file) throws Exception {
        try (Database db = DbHelper.getInstance().getDbBlacklistConfig()) {
            // merge keyed on id keeps the category rows the same across repeated runs.
            db.update("merge into category_" + table + " key(id) values (801, 'ads'), (802, 'porn')");
            // Category 899 has no row, so it exports as an empty slot: "ads,,porn".
            db.update("insert into domain_" + table + " (domain, category) values (?, '801,899,802')", table + ".test");
        }
        Path out = Path.of(file);
        // Deleting first ensures the file read afterwards was written by this run.
        Files.deleteIfExists(out);
        try {
            run.run();
            return Files.readString(out);
        } finally {
            Files.deleteIfExists(out);
            // Directories are removed only when empty; deleteIfExists throws on a non-empty one.
            Files.deleteIfExists(out.getParent());
            Files.deleteIfExists(out.getParent().getParent());
        }
    }

    static String runMain(Class<?> main, Path home) throws Exception {
        // A child JVM with the same executable and classpath, pointed at an empty home.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
                System.getProperty("java.class.path"), "-Dapp.home=" + home, main.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The loaders end with status 255 when nothing can be loaded.
        assertEquals(255, p.waitFor());
        return out;
    }

    @Test
    void exportsDomainsWithCategoryNames() throws Exception {
        assertTrue(export("blacklist", () -> new BlacklistLoader().loadDomains(), "c:/imsi/blacklist.txt")
                .contains("blacklist.test ads,,porn\r\n"));
        assertTrue(export("shalla", () -> new ShallaLoader().exportDomains(), "c:/imsi/shalla.txt")
                .contains("shalla.test ads,,porn\r\n"));
    }

    @Test
    void exitsWithoutCategories() throws Exception {
        // A fresh empty directory under target gives the loaders no categories to load.
        Path home = Files.createTempDirectory(new File("target").toPath().toAbsolutePath(), "empty-home");
        assertTrue(runMain(BlacklistLoader.class, home).contains("No category loaded!"));
        assertTrue(runMain(ShallaLoader.class, home).contains("No category loaded!"));
    }
}
