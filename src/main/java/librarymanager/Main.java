/*
 * Command-line entry point that parses options, checks that a template file and a libraries
 * directory exist and that exactly one sync direction is chosen, and then runs DatabaseProcessor
 * in that direction. DBConnection.closeConnections runs in a finally block whether the sync
 * finishes or throws. Logging configuration is read from logging.properties on the classpath once,
 * when the class loads.
 */
package librarymanager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Main {

    static{
        // Loads the logging configuration before main runs; an IOException or SecurityException is
        // logged and startup continues.
        try {
            LogManager.getLogManager().readConfiguration(DatabaseProcessor.class.getClassLoader().getResourceAsStream("logging.properties"));
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void main(String[] args) throws IOException {

        mainCall(args);
    }

    public static void mainCall(String[] args) throws IOException {

        File directory = null;
        File template = null;
        Map<String, Boolean> filter = null;
        Map<String, Boolean> tagsFilter = null;
        boolean fromDatabase = false;
        boolean toDatabase = false;

        boolean useFormatForCodeMirror = false;

        // Options that take a value consume the next argument with ++i, so such an option given
        // last throws ArrayIndexOutOfBoundsException. Unrecognised arguments are ignored.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            if (arg.equals("--libraries-dir")) {
                directory = new File(args[++i]);
            } else if (arg.equals("--sync-from-database")) {
                fromDatabase = true;
            } else if (arg.equals("--sync-to-database")) {
                toDatabase = true;
            } else if (arg.equals("--formatted")) {
                useFormatForCodeMirror = true;
            } else if (arg.equals("--vendors")) {
                // Keys are prepared the same way DatabaseProcessor prepares vendor names before
                // its lookups; a repeated --vendors replaces the earlier map.
                filter = new HashMap<>();
                String value = args[++i];
                String[] vendorNames = value.split(",");

                for (String vendorName : vendorNames) {
                    filter.put(SourcesProcessor.preparePackageName(vendorName), true);
                }

            } else if (arg.equals("--template")) {
                template = new File(args[++i]);
            } else if (arg.equals("--tags")) {
                tagsFilter = new HashMap<>();
                String value = args[++i];
                String[] tagNames = value.split(",");

                for (String tagName : tagNames) {
                    tagsFilter.put(SourcesProcessor.preparePackageNameForTag(tagName), true);
                }

                // split drops trailing empty strings, so --tags with the value , gives an empty
                // array, and the filter becomes null, which accepts every library.
                if (tagsFilter.size() == 0) {
                    tagsFilter = null;
                }
            }

        }

        // Each check exits with status 1 before any database or file work starts.
        if ((template == null) || !template.exists()) {
            System.err.println("Please specify --template location that exists!");
            System.exit(1);
        }

        if ((directory == null) || (!directory.exists())) {
            System.err.println("Please specify --libraries-dir location that exists!");
            System.exit(1);
        }

        // Equal flags mean neither or both directions were requested, and both are rejected.
        if (toDatabase == fromDatabase) {
            System.err.println("Please specify either --sync-from-database or --sync-to-database option!");
            System.exit(1);
        }

        try {
            if (fromDatabase) {
                DatabaseProcessor libraryManager = new DatabaseProcessor(directory, filter, template);
                libraryManager.updateFromDatabase(tagsFilter, useFormatForCodeMirror);
            } else {
                DatabaseProcessor libraryManager = new DatabaseProcessor(directory, filter, template);
                libraryManager.updateToDatabase(tagsFilter);
            }
        } finally {
            DBConnection.closeConnections();
        }
    }
}
