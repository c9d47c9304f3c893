/*
 * Runs whole sync jobs through Main.mainCall against the qtag database on a local MariaDB, then
 * checks the files written under a temporary libraries folder and the rows read back. Before each
 * test the schema from qtag.sql is applied and four tables are reset to a fixed set: two vendors,
 * template 10 with no sources_location, template 11 with one, a universal variable, and a
 * parameter that ties template 10's account token to that variable. The sql and query helpers
 * borrow a pooled connection and give it back in finally, so one connection is reused across
 * calls.
 */
package librarymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sync jobs, run through Main.mainCall against the qtag database on the local MariaDB.
 */
public class SyncTest {

    /**
     * A fresh empty folder for each test, so nothing left on disk by one test affects the next.
     */
    @TempDir
    File libs;

    /**
     * An absolute path, so the option points at the same folder whatever Main does with relative
     * paths.
     */
    static final String TEMPLATE = new File("template").getAbsolutePath();

    /**
     * Runs the statements in order on one Statement. The first failure throws and skips the rest,
     * but the connection still goes back to the pool.
     */
    static void sql(String... statements) throws SQLException {
        Connection connection = DBConnection.borrowConnection();
        try (Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        } finally {
            DBConnection.returnConnection(connection);
        }
    }

    /**
     * Returns one line per row with the columns joined by "|". An SQL NULL is appended as the text
     * "null", because getString returns null and StringBuilder appends null as that word.
     */
    static String query(String select) throws SQLException {
        Connection connection = DBConnection.borrowConnection();
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(select);
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    rows.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.append("\n");
            }
            return rows.toString();
        } finally {
            DBConnection.returnConnection(connection);
        }
    }

    @BeforeEach
    void fillDatabase() throws Exception {
        String schema = IOUtils.toString(getClass().getResourceAsStream("/qtag.sql"), StandardCharsets.UTF_8);
        // Splits on every semicolon, so the schema script must not hold a semicolon inside a
        // literal or a comment.
        sql(schema.trim().split(";"));
        // Template 10 has a NULL sources_location, so syncing from the database has to choose its
        // folder. Its html mixes markup with an inline script that uses the ${account} token.
        sql("DELETE FROM qtag.vendor", "DELETE FROM qtag.scripttemplate", "DELETE FROM qtag.param", "DELETE FROM qtag.universalvar",
                "INSERT INTO qtag.vendor VALUES (1, 'Acme Ads', 'Ads'), (2, 'Other Co', 'Other')",
                "INSERT INTO qtag.scripttemplate (id, vendor_id, category_id, name, description, html, pre, script, post, sources_location)"
                        + " VALUES (10, 1, 7, 'Acme Pixel', 'pixel', '<div>a</div><script>var id = \"${account}\";\n</script>',"
                        + " 'var pre = ${account};', 'done();', '', NULL),"
                        + " (11, 2, 3, 'Other Tag', 'other', '', '', 'other();', '', 'otherco/othertag')",
                "INSERT INTO qtag.universalvar VALUES (100, 'Account', 'user.account', 'acc')",
                "INSERT INTO qtag.param (id, scripttemplate_id, name, description, token, has_default_value, universalvar_id)"
                        + " VALUES (1000, 10, 'Account', 'the account', 'account', 1, 100)");
    }

    /**
     * Puts the --libraries-dir and --template options in front of the given arguments, so each
     * test passes only the sync options.
     */
    void run(String... args) throws IOException {
        String[] all = new String[args.length + 4];
        System.arraycopy(new String[] {"--libraries-dir", libs.getPath(), "--template", TEMPLATE}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        Main.mainCall(all);
    }

    String read(String path) throws IOException {
        return Files.readString(new File(libs, path).toPath());
    }

    @Test
    void syncFromDatabaseWritesVendorAndLibraryFolders() throws Exception {
        // A second row with the same vendor and name but version 2.0; it is expected in the nested
        // folder acmeads/acmepixel/2/0.
        sql("INSERT INTO qtag.scripttemplate (id, vendor_id, name, script, version) VALUES (13, 1, 'Acme Pixel', 'two();', '2.0')");
        run("--sync-from-database");

        assertTrue(read("acmeads/vendor.json").contains("\"name\": \"Acme Ads\""));
        String tag = read("acmeads/acmepixel/Tag.js");
        // The name written into Tag.js is the vendor folder and the tag folder joined by a dot.
        assertTrue(tag.contains("name: \"acmeads.acmepixel\""));
        assertTrue(tag.contains("html: \"<div>a</div>\""));
        // The inline script is moved out of the html: its token inside a string literal becomes a
        // concatenated getter, the newline before </script> is gone, and the template's own script
        // follows it.
        assertTrue(tag.contains("/*~SCRIPT*/var id = \"\" + this.valueForToken(\"account\") + \"\";done();/*~SCRIPT*/"));
        assertTrue(tag.contains("/*~PRE*/var pre = this.valueForToken(\"account\");/*~PRE*/"));
        assertTrue(tag.contains("uv: \"user.account\""));
        assertTrue(read("otherco/othertag/Tag.js").contains("/*~SCRIPT*/other();/*~SCRIPT*/"));
        assertTrue(read("acmeads/acmepixel/2/0/Tag.js").contains("/*~SCRIPT*/two();/*~SCRIPT*/"));
        // Syncing from the database writes the chosen folders back into sources_location,
        // including row 10's, which was NULL before.
        assertEquals("acmeads/acmepixel\nacmeads/acmepixel/2/0\n", query("SELECT sources_location FROM qtag.scripttemplate WHERE id IN (10, 13) ORDER BY id"));
    }

    @Test
    void formattedRunsTagJsThroughTheBeautifier() throws Exception {
        run("--sync-from-database", "--formatted");

        String tag = read("acmeads/acmepixel/Tag.js");
        // With --formatted, the markers and the code end up on their own tab-indented lines inside
        // a script function.
        assertTrue(tag.contains("\tscript: function() {\n\t\t/*~SCRIPT*/\n\t\tvar id"), tag);
    }

    @Test
    void vendorsAndTagsFiltersLimitBothDirections() throws Exception {
        // A third template under Acme Ads, so the --tags filter has a tag of the same vendor to
        // leave out.
        sql("INSERT INTO qtag.scripttemplate (id, vendor_id, name, sources_location) VALUES (12, 1, 'Acme Banner', 'acmeads/acmebanner')");
        // When reading from the database, --vendors and --tags take display names: only Acme
        // Banner gets a folder.
        run("--sync-from-database", "--vendors", "Acme Ads", "--tags", "Acme Banner");

        assertFalse(new File(libs, "otherco").exists());
        assertFalse(new File(libs, "acmeads/acmepixel").exists());
        assertTrue(new File(libs, "acmeads/acmebanner/Tag.js").exists());

        // A full sync fills the disk. The templates are then deleted, so writing to the database
        // must insert every row anew.
        run("--sync-from-database");
        sql("DELETE FROM qtag.scripttemplate");
        // When writing to the database, --vendors takes comma-separated folder names, while --tags
        // still takes display names.
        run("--sync-to-database", "--vendors", "otherco,acmeads", "--tags", "Other Tag,Acme Pixel");
        assertEquals("acmeads/acmepixel\notherco/othertag\n", query("SELECT sources_location FROM qtag.scripttemplate ORDER BY 1"));
        sql("DELETE FROM qtag.scripttemplate");
        // With no --tags, every tag folder of the listed vendor is written.
        run("--sync-to-database", "--vendors", "otherco");
        assertEquals("otherco/othertag\n", query("SELECT sources_location FROM qtag.scripttemplate"));
    }

    @Test
    void syncToDatabaseUpdatesTheTagAndInsertsItsVersions() throws Exception {
        // The script is edited before the copy into 2/0, so the new version has no database row
        // yet and shares the changed script. Only the tag folder gets the token renamed to site.
        // The database's default-value flags are cleared and its universal variables deleted.
        run("--sync-from-database");
        File tag = new File(libs, "acmeads/acmepixel/Tag.js");
        FileUtils.writeStringToFile(tag, read("acmeads/acmepixel/Tag.js").replace("done();", "changed();"), StandardCharsets.UTF_8);
        FileUtils.copyFile(tag, new File(libs, "acmeads/acmepixel/2/0/Tag.js"));
        FileUtils.writeStringToFile(tag, read("acmeads/acmepixel/Tag.js").replace("token: \"account\"", "token: \"site\""), StandardCharsets.UTF_8);
        sql("UPDATE qtag.param SET has_default_value = 0", "DELETE FROM qtag.universalvar");

        run("--sync-to-database");

        // Row 10 is expected to be updated in place (id = 10 gives 1), while 2.0 is expected as a
        // new row that points at the tag folder through master_sources_location and takes the same
        // category, 7.
        assertEquals("1|7|current||var id = \"\" + this.valueForToken(\"account\") + \"\";changed();\n"
                + "0|7|2.0|acmeads/acmepixel|var id = \"\" + this.valueForToken(\"account\") + \"\";changed();\n",
                query("SELECT id = 10, category_id, version, master_sources_location, script FROM qtag.scripttemplate"
                        + " WHERE sources_location LIKE 'acmeads/acmepixel%' ORDER BY sources_location"));
        // The tag keeps its old account parameter with the flag left at 0 and gains site with 1.
        // The inserted version gets account with 1, as read from its Tag.js.
        assertEquals("acmeads/acmepixel|account|0\nacmeads/acmepixel|site|1\nacmeads/acmepixel/2/0|account|1\n",
                query("SELECT t.sources_location, p.token, p.has_default_value FROM qtag.param p"
                        + " JOIN qtag.scripttemplate t ON t.id = p.scripttemplate_id ORDER BY 1, 2"));
        // The deleted universal variable is expected back, made from the uv value in Tag.js.
        assertEquals("user.account\n", query("SELECT js_name FROM qtag.universalvar WHERE js_name <> ''"));
    }
}
