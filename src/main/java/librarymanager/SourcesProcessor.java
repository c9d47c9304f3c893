/*
 * Reads and writes tag libraries kept on disk under a vendors root, where each vendor folder holds
 * a vendor.json and tag folders whose Tag.js carries DATA, SCRIPT, PRE and POST marker chunks.
 * Reading runs from readLibrariesFromDisk through getLibrariesFromDirectory to
 * getLibraryFromDirectory, which parses the DATA chunk as JSON and turns nested folder paths into
 * version strings. forEachLibrary makes a flatter, single-level pass and hands each Library to an
 * Exec. Writing runs from createLibrariesForVendor through saveLibrary, which copies the template
 * for new libraries and then rewrites the chunks using renderConfigForLibrary. The only state is
 * the two root folders fixed at construction.
 */
package librarymanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.qubitdigital.FSUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import librarymanager.data.Library;
import librarymanager.data.Parameter;
import librarymanager.data.Vendor;
import librarymanager.utils.JsBeautifier;
import librarymanager.utils.Json;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;

public class SourcesProcessor {

    static final Logger logger = Logger.getLogger(SourcesProcessor.class.getName());
    /**
     * Root folder that holds one subfolder per vendor, named by vendor.location; every path this
     * class reads or writes on disk is built from it.
     */
    private File vendorsDir = null;
    /**
     * Folder copied into a library folder that saveLibrary finds missing; saveLibrary then edits
     * the Tag.js inside the copy, so the template is expected to provide it with the markers and
     * placeholders.
     */
    private File templateDir = null;

    /**
     * Returns the html untouched; renderConfigForLibrary passes library.html through it before
     * quoting.
     */
    private static String processHTML(String html) {
        return html;
    }


    /**
     * Main entrance into the library.
     *
     * @param vendorsDirLocation directory holding the vendor sources
     * @param templateDirLocation directory copied into newly created libraries
     */
    public SourcesProcessor(File vendorsDirLocation, File templateDirLocation) {
        // Neither folder is checked here; a null vendorsDir only fails once a method builds a path
        // from it.
        vendorsDir = vendorsDirLocation;
        templateDir = templateDirLocation;
    }

    /**
     * Creates a directory for vendor sources if it is not there, and writes the vendor.json into it.
     * If the vendor.location field is empty then it is derived from the name of the vendor.
     *
     * @param vendor Vendor
     * @throws IOException
     */
    public void createVendorDirectory(Vendor vendor) throws IOException {
        // A null location is replaced with the package form of the name and stored back on the
        // vendor, e.g. "Acme Ads" becomes "acmeads"; an empty string is kept, which puts
        // vendor.json straight into vendorsDir.
        if (vendor.location == null) {
            vendor.location = preparePackageName(vendor.name);
        }
        String vendorDirName = vendor.location;
        logger.fine("Creating vendor directory and creating json config : " + vendorDirName);
        File vendorDir = new File(vendorsDir.getAbsolutePath() + File.separatorChar + vendorDirName);

        // mkdir creates one level only and its result is ignored, so vendorsDir itself must exist
        // for writeVendorJson to succeed.
        if (!vendorDir.exists()) {
            vendorDir.mkdir();
        }

        // Runs even when the folder already existed, replacing any earlier vendor.json.
        writeVendorJson(vendorDir, vendor);
    }


    /**
     * A missing key makes node.get return null and the chained asText throw; the catch turns that,
     * like any other failure, into an empty string.
     */
    private String textFromNode(String text, JsonNode node) {
        try {
            return emptyStringIfNullString(node.get(text).asText());
        } catch (Exception e) {
            return "";
        }
    }

    private String emptyStringIfNullString(String text) {
        // The literal texts "null", "undefined", "true" and "false" all collapse to empty, so a
        // JSON null (whose asText is "null") or a boolean in a text field reads back as "".
        if (text == null || text.equals("null") || text.equals("false") || text.equals("undefined") || text.equals("true")) {
            return "";
        }
        return text;
    }

    /**
     * Given a vendor this method will look at each entry of the vendor directory and
     * create a list of Libraries from the directories found there.
     *
     * @param vendor
     * @return A list of Libraries.
     * @throws IOException
     */
    public List<Library> readLibrariesFromDisk(Vendor vendor) throws IOException, Exception {
        List<Library> libs = new ArrayList<Library>();
        System.out.println("Returning libs for vendor: " + vendor.name);
        // listFiles returns null when the vendor folder is missing or unreadable, which yields an
        // empty list rather than an error; plain files add nothing because
        // getLibrariesFromDirectory ignores non-directories.
        File[] files = new File(vendorsDir.getAbsolutePath() + File.separatorChar + vendor.location).listFiles();
        if (files != null) {
            for (File f : files) {
                libs.addAll(getLibrariesFromDirectory(f, vendor.location));
            }
        }
        return libs;
    }

    /**
     * Gets the library version from this library path.
     *
     * @param vendorCanonicalPath
     * @param currentFileCanonicalPath
     * @return the library version as a string
     */
    String getVersion(String vendorCanonicalPath, String currentFileCanonicalPath) {
        // The tag folder's own Tag.js is the "current" version; any deeper folder's version is its
        // path below the tag folder with separators turned into dots.
        if (vendorCanonicalPath.equals(currentFileCanonicalPath)) {
            return "current";
        }
        // Example: tag "/v/ven/mytag" and folder "/v/ven/mytag/2/0" leave "/2/0", each run of
        // slashes or backslashes becomes one dot giving ".2.0", and the trims below give "2.0".
        String version = currentFileCanonicalPath.replace(vendorCanonicalPath, "").replaceAll("[\\\\/]+", ".");

        if (version.startsWith(".")) {
            version = version.substring(1);
        }

        if (version.endsWith(".")) {
            version = version.substring(0, version.length() - 1);
        }

        return version;
    }

    /**
     * For a given tag it will find all its tag implementations.
     *
     * @param tagDir
     * @param vendorLocation
     * @return the libraries found below the tag directory
     */
    List<Library> getLibrariesFromDirectory(File tagDir, String vendorLocation) throws Exception {
        List<Library> result = new ArrayList<Library>();
        if (tagDir.isDirectory()) {
            // With directory filters for both files and subfolders, Commons IO returns tagDir
            // itself plus every nested folder at any depth, so the tag root and each version
            // folder are all tried.
            Collection<File> libraryFiles = FileUtils.listFilesAndDirs(tagDir, FileFilterUtils.directoryFileFilter(), FileFilterUtils.directoryFileFilter());
            Library master = null;
            for (File fl : libraryFiles) {
                // Folders without a Tag.js come back null and are skipped.
                Library library = getLibraryFromDirectory(fl, tagDir, vendorLocation);
                if (library != null) {
                    // The library at the tag root reads as "current" and becomes the master; if
                    // several qualified, the last one listed would win.
                    if ("current".equals(library.version) || library.version == null) {
                        master = library;
                    }
                    result.add(library);
                    logger.fine(tagDir.getName() + "/Tag.js, Version:" + library.version);
                }
            }
            // Every library found, the master included, points at the master; with no Tag.js at
            // the tag root, masterLibrary is left untouched.
            if (master != null) {
                for (Library l : result) {
                    l.masterLibrary = master;
                }
            }
        }

        return result;
    }

    /**
     * Here tagDir is the folder that may hold Tag.js and vendorDir is the tag folder above it, as
     * getLibrariesFromDirectory passes them; the result is null when no Tag.js exists.
     */
    public Library getLibraryFromDirectory(File tagDir, File vendorDir, String vendorLocation) throws Exception {
        File tagFile = new File(tagDir, "Tag.js");
        String vendorCanonicalPath = vendorDir.getCanonicalPath();
        if (tagFile.exists()) {
            Library library = new Library();
            String dataChunk = FSUtils.readChunkOfFile(tagFile, "/*~DATA*/");
            JsonNode data = null;
            try {
                // The DATA chunk is stored without outer braces, as renderConfigForLibrary writes
                // it, so braces are added back before parsing; a parse failure is logged and
                // rethrown, which ends the whole scan.
                data = Json.parse("{" + dataChunk + "}");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Library seems to have broken data!!!:", e);
                throw new Exception(e);
            }
            // Each boolean or numeric field sits in its own try, so a missing key only leaves that
            // field as the new Library had it.
            try {
                library.async = data.get("async").asBoolean();
            } catch (Exception e) {
            }
            try {
                library.id = data.get("id").asLong();
            } catch (Exception e) {
            }
            library.name = textFromNode("name", data);
            library.url = textFromNode("url", data);
            library.html = textFromNode("html", data);
            library.location_detail = textFromNode("locationDetail", data);
            library.description = textFromNode("description", data);
            library.image_url = textFromNode("imageUrl", data);

            library.version = getVersion(vendorCanonicalPath, tagDir.getCanonicalPath());

            try {
                library.uses_doc_write = data.get("usesDocWrite").asBoolean();
            } catch (Exception e) {
            }
            try {
                library.isPrivate = data.get("isPrivate").asBoolean();
            } catch (Exception e) {
            }

            String sanitizedVersion = "";

            // With "/" as separator, "2.0" gives "/2/0", so sources_location becomes
            // vendorLocation/mytag/2/0, the same shape saveLibrary derives for a new versioned
            // library.
            if (!"current".equals(library.version) && library.version != null) {
                sanitizedVersion = File.separator + library.version.replaceAll("\\.", File.separator);
            }
            library.sources_location = vendorLocation + File.separator + vendorDir.getName() + sanitizedVersion;

            List<Parameter> parameters = new ArrayList<Parameter>();
            // The DATA chunk must hold a parameters key: without it get returns null and the
            // iterator call throws out of this method.
            for (Iterator<JsonNode> iter = data.get("parameters").iterator(); iter.hasNext();) {
                JsonNode param = iter.next();
                Parameter p = new Parameter();
                try {
                    p.id = param.get("id").asLong();
                } catch (Exception e) {
                }
                try {
                    p.canHaveDefaultValue = param.get("canHaveDefaultValue").asBoolean();
                } catch (Exception e) {
                }
                p.description = textFromNode("description", param);
                p.name = textFromNode("name", param);
                p.token = textFromNode("token", param);
                p.uv = textFromNode("uv", param);
                parameters.add(p);
            }
            library.parameters = parameters;

            // The three code chunks are read from the same Tag.js by their markers and stored as
            // found.
            library.script = FSUtils.readChunkOfFile(tagFile, "/*~SCRIPT*/");
            library.pre = FSUtils.readChunkOfFile(tagFile, "/*~PRE*/");
            library.post = FSUtils.readChunkOfFile(tagFile, "/*~POST*/");

            return library;
        }
        return null;
    }

    /**
     * Iterate over all library directories for vendor, read in library objects and pass each to exec.
     *
     * @param vendor
     * @param exec
     * @throws IOException
     * @throws Exception
     */
    public void forEachLibrary(Vendor vendor, Exec exec) throws IOException, Exception {
        System.out.println("Returning libs for vendor: " + vendor.name);
        File[] files = new File(vendorsDir.getAbsolutePath() + File.separatorChar + vendor.location).listFiles();
        if (files != null) {
            for (File f : files) {
                // Only the vendor's direct subfolders are read, each as one library: nested
                // version folders are not visited, version is not set, and Tag.js is read without
                // checking that it exists.
                if (f.isDirectory()) {
                    Library library = new Library();
                    File tf = new File(f, "Tag.js");
                    String dataChunk = FSUtils.readChunkOfFile(tf, "/*~DATA*/");
                    JsonNode data = null;
                    try {
                        data = Json.parse("{" + dataChunk + "}");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Library seems to have broken data!!!:", e);
                        throw new Exception(e);
                    }
                    try {
                        library.async = data.get("async").asBoolean();
                    } catch (Exception e) {
                    }
                    try {
                        library.id = data.get("id").asLong();
                    } catch (Exception e) {
                    }
                    library.name = textFromNode("name", data);
                    library.url = textFromNode("url", data);
                    library.html = textFromNode("html", data);
                    library.location_detail = textFromNode("locationDetail", data);
                    library.description = textFromNode("description", data);
                    library.image_url = textFromNode("imageUrl", data);
                    try {
                        library.uses_doc_write = data.get("usesDocWrite").asBoolean();
                    } catch (Exception e) {
                    }
                    try {
                        library.isPrivate = data.get("isPrivate").asBoolean();
                    } catch (Exception e) {
                    }

                    // Unlike getLibraryFromDirectory, the location is just vendor/folder, with no
                    // version part.
                    library.sources_location = vendor.location + File.separator + f.getName();

                    List<Parameter> parameters = new ArrayList<Parameter>();
                    for (Iterator<JsonNode> iter = data.get("parameters").iterator(); iter.hasNext();) {
                        JsonNode param = iter.next();
                        Parameter p = new Parameter();
                        try {
                            p.id = param.get("id").asLong();
                        } catch (Exception e) {
                        }
                        try {
                            p.canHaveDefaultValue = param.get("canHaveDefaultValue").asBoolean();
                        } catch (Exception e) {
                        }
                        p.description = textFromNode("description", param);
                        p.name = textFromNode("name", param);
                        p.token = textFromNode("token", param);
                        p.uv = textFromNode("uv", param);
                        parameters.add(p);
                    }
                    library.parameters = parameters;

                    library.script = FSUtils.readChunkOfFile(tf, "/*~SCRIPT*/");
                    library.pre = FSUtils.readChunkOfFile(tf, "/*~PRE*/");
                    library.post = FSUtils.readChunkOfFile(tf, "/*~POST*/");

                    // Each library is handed over as soon as it is built, so a failure in a later
                    // folder happens after earlier ones were already executed.
                    exec.execute(library);
                }
                logger.fine(f.getName() + "/Tag.js");
            }
        }
    }

    public Vendor readVendorFromJson(String vendorPath) throws IOException {
        // vendor.json must hold id, name and description, since a missing key makes get return
        // null and the following call throw; the location is the given folder name, not a value
        // from the file.
        File jsonFile = new File(vendorsDir.getAbsolutePath() + File.separatorChar + vendorPath + File.separator + "vendor.json");
        Vendor vendor = new Vendor();
        JsonNode node = Json.parse(jsonFile);
        vendor.id = node.get("id").asLong();
        vendor.name = node.get("name").asText();
        vendor.description = node.get("description").asText();
        vendor.location = vendorPath;
        return vendor;
    }

    /**
     * For a given vendor this method will recreate the actual tag implementations in the output folder based on the contents
     * of vendor.libraries.
     *
     * @param vendor
     * @param selectedImplementations package names to save, or null for all
     * @param beautify
     * @return the saved libraries
     * @throws IOException
     */
    public List<Library> createLibrariesForVendor(Vendor vendor, Map<String, Boolean> selectedImplementations, boolean beautify) throws IOException {
        List<Library> libraries = new ArrayList<Library>();
        if (vendor.libraries != null) {
            for (Library implementation : vendor.libraries) {
                // A null map saves every library; otherwise a library is saved only if the map has
                // its package name as a key, whatever the Boolean value.
                if (selectedImplementations == null || selectedImplementations.containsKey(preparePackageNameForTag(implementation.name))) {
                    // This overload always overwrites an existing library folder.
                    libraries.add(saveLibrary(implementation, vendor.location, beautify));
                }
            }
        }
        return libraries;
    }

    public Library saveLibrary(Library library, String vendorLocation, boolean beautify) throws IOException {
        return saveLibrary(library, vendorLocation, true, beautify);
    }

    public Library saveLibrary(Library library, String vendorLocation, boolean overwrite, boolean beautify) throws IOException {
        // Only a library with no location gets one derived from vendorLocation, its name and its
        // version, and is flagged as newly created; an existing location is used as given.
        if (library.sources_location == null || library.sources_location.equals("")) {

            String sanitizedVersion = library.version;
            if (library.version != null && !"current".equals(library.version) && !"".equals(library.version)) {
                // Runs of dots collapse first so that no empty path parts appear, e.g. "1...5"
                // becomes "1.5", then "1" and "5" joined by the separator char.
                sanitizedVersion = StringUtils.join(sanitizedVersion.replaceAll("\\.+", ".").split("\\."), File.separatorChar);
                if (!(sanitizedVersion.startsWith(File.separator))) {
                    sanitizedVersion = File.separatorChar + sanitizedVersion;
                }
            } else {
                sanitizedVersion = "";
            }
            // A version goes under its tag, e.g. "2.0" gives "ven/mytag/2/0", where the folder
            // reader finds it.
            library.sources_location = vendorLocation + File.separator + preparePackageNameForTag(library.name) + sanitizedVersion;
            library.newelyCreated = true;
        }

        File libDir = new File(vendorsDir.getAbsolutePath() + File.separatorChar + library.sources_location);
        logger.fine("Saving library with location " + libDir.getAbsolutePath());
        // A missing folder is filled from the template before its Tag.js is edited; false means
        // file dates are not kept on the copy.
        if (!libDir.exists()) {
            logger.fine("directory empty... copying template into library.");
            FileUtils.copyDirectory(templateDir, libDir, false);
        } else {
            // Since we didn't create this directory we don't want to overwrite its contents.
            if (!overwrite) {
                return library;
            }
        }

        String libraryString = renderConfigForLibrary(library);

        try {
            File tagFile = new File(libDir.getAbsolutePath() + File.separator + "Tag.js");
            logger.fine("Applying changes for for tag library.");

            String version = "";

            // VERSION_NAME becomes "" for the current or empty version, or a dot plus the version,
            // e.g. ".2.0".
            if (library.version != null && !library.version.equals("current") && !library.version.equals("")) {
                version = "." + library.version;
            }

            // Each marker's chunk in Tag.js is replaced with the library's own text; the DATA text
            // is the brace-less form that getLibraryFromDirectory reads back.
            FSUtils.replaceChunkWithString("/*~DATA*/", libraryString, tagFile);
            FSUtils.replaceChunkWithString("/*~PRE*/", library.pre, tagFile);
            FSUtils.replaceChunkWithString("/*~POST*/", library.post, tagFile);
            FSUtils.replaceChunkWithString("/*~SCRIPT*/", library.script, tagFile);
            FSUtils.replaceStringInFile("VERSION_NAME", version, tagFile, false);
            // PACKAGE_NAME becomes vendorLocation joined to the tag's package name with a dot,
            // e.g. "ven.mytag".
            FSUtils.replaceStringInFile("PACKAGE_NAME", vendorLocation + "." + preparePackageNameForTag(library.name), tagFile, false);
            if (beautify) {
                beautifyFile(tagFile);
            }
        } catch (Exception ex) {
            // Any failure while editing Tag.js is only logged; the library is still returned to
            // the caller.
            Logger.getLogger(SourcesProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return library;
    }

    public static void beautifyFile(File f) throws IOException {
        // Reads the whole file, formats it as JavaScript and writes it back in place, using the
        // platform default charset both ways.
        FileUtils.writeStringToFile(f, JsBeautifier.jsBeautify(FileUtils.readFileToString(f)));
    }

    /**
     * @param vendorDir
     * @param vendor
     * @throws IOException
     */
    public void writeVendorJson(File vendorDir, Vendor vendor) throws IOException {
        // The JSON is assembled by hand: id goes in raw, while name and description go through
        // jsString, so a null becomes a JSON null.
        String packageJSON = "{\n" + "\"id\": " + vendor.id + ",\n" + "\"name\": " + jsString(vendor.name) + ",\n" + "\"description\": " + jsString(vendor.description) + "\n" + "}";
        File jsonFile = new File(vendorDir.getAbsolutePath() + File.separatorChar + "vendor.json");

        FileWriter fw = new FileWriter(jsonFile);
        BufferedWriter out = new BufferedWriter(fw);
        out.write(packageJSON);

        out.close();
    }

    public static String escapeQuotes(String input) {
        // Only double quotes are escaped, e.g. say "hi" becomes say \"hi\"; backslashes stay as
        // they are.
        return input.replaceAll("\"", "\\\\\"");
    }

    public static String jsString(String str) {
        if (str == null) {
            return "null";
        }
        // Backslashes are doubled before quotes and newlines are escaped, so the backslashes those
        // later steps add are not doubled again; e.g. a"b\ becomes "a\"b\\" with the outer quotes.
        return "\"" + str.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\\n", "\\\\n") + "\"";
    }

    public static String preparePackageName(String str) {
        // \w already covers letters, digits and underscore, so only those survive, lowercased; a
        // leading digit gets a "d" prefix, e.g. "3D Tag!" becomes "3dtag" and then "d3dtag". A
        // null str throws.
        String result = str.toLowerCase().replaceAll("[^\\w_]", "");
        if (!"".equals(result)) {
            if (Character.isDigit(result.charAt(0))) {
                return "d" + result;
            }
        }
        return result;
    }

    public static String preparePackageNameForTag(String str) {
        return preparePackageName(str);
    }

    public static String prepareClassName(String str) {
        // Every non-word char becomes a space, then each part is capitalized and all parts are
        // joined with no separator, e.g. "my tag-v2" gives "MyTagV2"; letters after a part's first
        // keep their case.
        String[] parts = str.replaceAll("[^\\w_]", " ").split(" ");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = StringUtils.capitalize(parts[i]);
        }
        String r = StringUtils.join(parts);

        return r.replaceAll(" ", "");
    }

    /**
     * Renders the configuration for the library as a json string.
     *
     * @param library
     * @return the rendered configuration
     */
    public static String renderConfigForLibrary(Library library) {
        // Output is the body of an object literal with unquoted keys and no outer braces; booleans
        // are written raw, every text field goes through jsString, and neither the library id nor
        // parameter ids are written.
        StringBuilder sb = new StringBuilder();
        String _1t = "\t";
        String _2t = _1t + _1t;
        String _3t = _1t + _1t + _1t;
        String comma = ",\n";
        sb.append(_2t);
        sb.append("name: ");
        sb.append(jsString(library.name));
        sb.append(comma);

        sb.append(_2t);
        sb.append("async: ");
        sb.append(library.async);
        sb.append(comma);

        sb.append(_2t);
        sb.append("description: ");
        sb.append(jsString(library.description));
        sb.append(comma);

        sb.append(_2t);
        sb.append("html: ");
        sb.append(jsString(processHTML(library.html)));
        sb.append(comma);
        sb.append(_2t);
        sb.append("imageUrl: ");
        sb.append(jsString(library.image_url));
        sb.append(comma);
        sb.append(_2t);
        sb.append("locationDetail: ");
        sb.append(jsString(library.location_detail));
        sb.append(comma);
        sb.append(_2t);
        sb.append("isPrivate: ");
        sb.append(library.isPrivate);
        sb.append(comma);
        sb.append(_2t);
        sb.append("url: ");
        sb.append(jsString(library.url));
        sb.append(comma);
        sb.append(_2t);
        sb.append("usesDocWrite: ");
        sb.append(library.uses_doc_write);
        sb.append(comma);
        sb.append(_2t);
        sb.append("parameters: [\n");

        // A null parameters list renders as an empty array.
        if (library.parameters != null) {
            for (int i = 0; i < library.parameters.size(); i++) {
                Parameter param = library.parameters.get(i);
                sb.append(_2t);
                sb.append("{\n");

                sb.append(_3t);
                sb.append("name: ");
                sb.append(jsString(param.name));
                sb.append(comma);

                sb.append(_3t);
                sb.append("description: ");
                sb.append(jsString(param.description));
                sb.append(comma);
                sb.append(_3t);
                sb.append("token: ");
                sb.append(jsString(param.token));
                sb.append(comma);

                sb.append(_3t);
                sb.append("canHaveDefaultValue: ");
                sb.append(param.canHaveDefaultValue);
                sb.append(comma);

                sb.append(_3t);
                sb.append("uv: ");
                sb.append(jsString(param.uv));

                sb.append("\n");
                sb.append(_2t);
                sb.append("}");
                // A comma follows every parameter but the last, e.g. two parameters give
                // "{...},\n" then "{...}" before the closing bracket.
                if ((i + 1) != library.parameters.size()) {
                    sb.append(comma);
                }
            }
        }
        sb.append("\n\t]");

        return sb.toString();
    }
}
