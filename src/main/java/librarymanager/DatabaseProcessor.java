/*
 * Synchronises script-template libraries between the database and a libraries directory, in either
 * direction. updateFromDatabase reads vendors, their script templates and each template's
 * parameters into Vendor and Library objects. It hands them to SourcesProcessor, which writes
 * vendor directories and library sources, then writes sources_location back for libraries
 * SourcesProcessor flags as newly created. updateToDatabase goes the other way: SourcesProcessor
 * reads vendors and libraries from disk, and each library row is updated by sources_location or
 * inserted, followed by its parameters and universal variables. Each method that queries the
 * database borrows a connection from DBConnection and returns it in a finally block.
 */
package librarymanager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import librarymanager.data.Library;
import librarymanager.data.Parameter;
import librarymanager.data.Vendor;
import librarymanager.utils.Utils;

public class DatabaseProcessor {

    /**
     * Shared by all instance and static methods, so every message from this class goes through one
     * logger.
     */
    static final Logger logger = Logger.getLogger(DatabaseProcessor.class.getName());

    /**
     * Setting the level to ALL lets the many FINE messages below pass this logger. Main reads the
     * logging configuration before this class is initialised, so this level replaces any level the
     * configuration gives this logger.
     */
    static
    {
        logger.setLevel(Level.ALL);

        logger.fine("FINE LOGGING.");
    }

    /**
     * Root of the on-disk libraries; updateToDatabase treats every entry name directly under it as
     * a vendor.
     */
    File libDir = null;
    File template = null;
    /**
     * Keys are vendor names prepared with SourcesProcessor.preparePackageName; null means no
     * vendor is skipped, otherwise a vendor passes when its prepared location or prepared name is
     * a key.
     */
    Map<String, Boolean> filter = null;

    /**
     * Only stores the arguments; no file or database access happens until one of the update
     * methods runs.
     */
    DatabaseProcessor(File librariesDirectory, Map<String, Boolean> vendorsFilter, File templateFile) {
        this.libDir = librariesDirectory;
        this.filter = vendorsFilter;
        this.template = templateFile;
    }

    /**
     * Reads the database and writes sources to disk in two phases: first all filtered vendors get
     * their libraries loaded, then each vendor's directory and library files are produced. Newly
     * created libraries are recorded in the database last. An SQLException from the reads ends the
     * run after logging, while an IOException from SourcesProcessor reaches the caller.
     */
    void updateFromDatabase(Map<String, Boolean> tagsFilter, boolean useFormatForCodeMirror) throws IOException {
        long start = System.currentTimeMillis();
        try {

            // getVendors applies the same filter test while fetching, so the checks in both loops
            // below repeat it on the returned list.
            List<Vendor> vendors = getVendors();
            int totalLibs = 0;

            SourcesProcessor copier = new SourcesProcessor(libDir, template);
            logger.info("Fetching vendors from db...");
            for (Vendor vendor : vendors) {
                //skip non filtered when filter had been provided!
                if ((filter != null)
                        && !(filter.containsKey(SourcesProcessor.preparePackageName(vendor.location + "")) || filter.containsKey(SourcesProcessor.preparePackageName(vendor.name + ""))) ) {
                    continue;
                }
                // Runs one query for the vendor's templates and, inside it, one parameter query
                // per library, so this loop does most of the database reading.
                List<Library> libs = getLibrariesForVendor(vendor);
                totalLibs += libs.size();
                vendor.libraries = libs;
            }
            logger.info("Vendors found (total): " + vendors.size());
            logger.info("Libraries found (total): " + totalLibs);

            // With a filter, the count logged is the number of requested names, not of matched
            // vendors: --vendors a,b with only a in the database logs 2.
            logger.info("Processing " + ((filter == null) ? (vendors.size()) : (filter.size())) + " vendors:");

            logger.info(" ---- >Read from DB took: " + (System.currentTimeMillis() - start) + "ms");
            long scriptRead = System.currentTimeMillis();
            long vendorsProcessed = 0;
            List<Library> masterLibraries = new ArrayList<Library>();
            for (Vendor vendor: vendors) {
                if ((filter != null)
                        && !(filter.containsKey(SourcesProcessor.preparePackageName(vendor.location + "")) || filter.containsKey(SourcesProcessor.preparePackageName(vendor.name + ""))) ) {
                    continue;
                }

                // The vendor directory must exist before createLibrariesForVendor writes library
                // files into it.
                copier.createVendorDirectory(vendor);
                masterLibraries.addAll(
                        copier.createLibrariesForVendor(vendor, tagsFilter, useFormatForCodeMirror)
                        );
                vendorsProcessed++;
            }

            // Runs only after every vendor has been written, and only for libraries
            // SourcesProcessor marked newelyCreated; each write uses the library's own id and a
            // failure affects only that library.
            for (Library masterLibrary: masterLibraries){
                if (masterLibrary.newelyCreated)
                {
                    updateSourceLocation(masterLibrary.id, masterLibrary);
                }
            }
            logger.info("Fetching and full generating from DB took: "+(System.currentTimeMillis() - scriptRead)+"ms");
        } catch (SQLException ex) {
            // Any SQLException from the reads above lands here, so a failure while loading one
            // vendor stops the whole run after logging.
            Logger.getLogger(DatabaseProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes library.sources_location to the template row whose id is the id argument, not
     * library.id. The updated row count is not checked, so an id with no row changes nothing and
     * raises nothing.
     */
    private void updateSourceLocation(long id, Library library)
    {
        Connection dbConnection = null;

        dbConnection = DBConnection.borrowConnection();

        PreparedStatement updateLocation;


        try {
            updateLocation = dbConnection.prepareStatement("UPDATE `qtag`.`scripttemplate` SET `sources_location`= ?  WHERE `id`= ?");
            updateLocation.setString(1, library.sources_location);
            updateLocation.setLong(2, id );
            updateLocation.executeUpdate();
        } catch (Exception ex) {
            // Failures are logged as severe. The caller carries on with the next library.
            logger.log(Level.SEVERE, "Could not write sources_location " + library.sources_location + ":", ex);
        } finally {
            DBConnection.returnConnection(dbConnection);
        }


    }

    /**
     * Reads vendors and libraries from disk and pushes each library that passes both filters into
     * the database. Failures are logged and skipped at three levels: a vendor whose JSON cannot be
     * read, a vendor whose libraries cannot be read, and a single library whose sync fails.
     */
    void updateToDatabase(Map<String, Boolean> tagsFilter) {

        List<Vendor> vendors = new ArrayList<Vendor>();

        SourcesProcessor copier = new SourcesProcessor(libDir, template);

        long start = System.currentTimeMillis();
        // Every entry name is treated as a vendor; the vendor filter here checks only the prepared
        // entry name, not a location.
        for (String vendor: libDir.list())
        {
            if ((filter != null) && (! filter.containsKey(SourcesProcessor.preparePackageName(vendor+""))))
            {
                continue;
            }
            // A vendor whose JSON cannot be read is logged at INFO and left out, and the remaining
            // entries are still processed.
            try{
                Vendor v = copier.readVendorFromJson(vendor);
                vendors.add(v);
            }catch(Exception ex)
            {
                logger.log(Level.INFO, "", ex);
            }
        }

        for (Vendor vendor: vendors)
        {
            try {
                List<Library> libraries = copier.readLibrariesFromDisk(vendor);
                for (Library library: libraries)
                {
                    // A null tag filter accepts every library; otherwise the library name,
                    // prepared with preparePackageNameForTag the same way Main prepares --tags
                    // values, must be a key.
                    boolean tagHit  = false;
                    if (tagsFilter == null)
                    {
                        tagHit = true;
                    }
                    else
                    {
                        String tagName = SourcesProcessor.preparePackageNameForTag(library.name+"");
                        if (tagsFilter.containsKey(tagName))
                        {
                            logger.info(tagName);
                            tagHit = true;
                        }
                    }

                    if (!tagHit)
                        continue;

                    // Catching here keeps one library's failure from stopping the rest of this
                    // vendor's libraries.
                    try {
                        updateDBForLibrary(vendor, library);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Could not sync " + library.sources_location + ":", ex);
                    }
                }
            } catch (Exception ex) {
                // Reached when readLibrariesFromDisk fails, which skips only this vendor's
                // libraries.
                logger.log(Level.INFO, null, ex);
            }
        }


        // Printed to standard output rather than the logger, and covers the whole sync, not only
        // the scan.
        System.out.println("Found all libs in: " + (System.currentTimeMillis() - start) + "ms");

    }

    /**
     * Returns category_id of the first template row with this sources_location, or -1 when none
     * matches. JDBC getLong gives 0 for SQL NULL, so callers check for values of 0 or below to
     * cover both cases.
     */
    private static long findLibraryCategoryByLocation(String sources_location) throws SQLException {
        Connection dbConnection = null;

        dbConnection = DBConnection.borrowConnection();

        PreparedStatement findLibraryByLocation;

        try {
            findLibraryByLocation = dbConnection.prepareStatement("select category_id from `qtag`.`scripttemplate` where `sources_location` = ?");
            findLibraryByLocation.setString(1, sources_location);

            //execute select SQL stetement
            ResultSet rs = findLibraryByLocation.executeQuery();
            if (rs.next()) {
                return rs.getLong("category_id");
            } else {
                return -1;
            }
        } finally {
            DBConnection.returnConnection(dbConnection);
        }
    }

    /**
     * Returns the id of the first template row with this sources_location, or -1 when none
     * matches; updateOrCreateParameter requires a result above 0.
     */
    private static long findLibraryIdByLocation(String sources_location) throws SQLException {
        Connection dbConnection = null;

        dbConnection = DBConnection.borrowConnection();

        PreparedStatement findLibraryByLocation;

        try {
            findLibraryByLocation = dbConnection.prepareStatement("select `id` from `qtag`.`scripttemplate` where `sources_location` = ?");
            findLibraryByLocation.setString(1, sources_location);

            //execute select SQL stetement
            ResultSet rs = findLibraryByLocation.executeQuery();
            if (rs.next()) {
                return rs.getLong("id");
            } else {
                return -1;
            }
        } finally {
            DBConnection.returnConnection(dbConnection);
        }
    }

    /**
     * Re-points every parameter of the library to scripttemplate_id -10, so lookups by the
     * library's id no longer find them. Returns the number of rows changed, or -1 after any
     * exception, which is logged only at FINE.
     */
    private long clearParametersForLibrary(long library_id) throws SQLException {
        Connection dbConnection = null;
        dbConnection = DBConnection.borrowConnection();
        PreparedStatement clearParameters;

        try {
            //We just mark them, not delete!

            String query = "UPDATE `qtag`.`param` SET `scripttemplate_id`=-10 WHERE `scripttemplate_id`= ?";
            clearParameters = dbConnection.prepareStatement(query);
            clearParameters.setLong(1, library_id);

            return clearParameters.executeUpdate();
        } catch (Exception ex) {
            logger.log(Level.FINE, "Possible exception while reseting parameters:", ex);
        } finally {
            DBConnection.returnConnection(dbConnection);
        }
        return -1;
    }

    /**
     * Upserts one library keyed by sources_location: an UPDATE first, then an INSERT with a new id
     * when the update affects no row, then the parameters. The row must exist before
     * updateParameters runs, because each parameter resolves its library id by sources_location.
     * SQLException and IOException reach the caller, which logs and moves on.
     */
    public void updateDBForLibrary(Vendor vendor, Library library) throws SQLException, IOException {
        // This connection stays borrowed while the helpers borrow their own. A parameter update
        // holds three at once: this one, updateOrCreateParameter's and findAndCreateUVIfNecessary's.
        Connection dbConnection  = DBConnection.borrowConnection();
        try
        {
            PreparedStatement stmt;

            logger.fine("Updating from library at " + library.sources_location + "...");
            boolean createdNew = false;

            logger.fine("Trying first updating... checking if any sourse with location already exist.");
            // The update never touches id, category_id or vendor_id, so those keep the values from
            // the row's first insert.
            String sql = "UPDATE `qtag`.`scripttemplate` SET `name`= ? , `description`= ? , `html`= ? , `pre`= ? , `script`= ? , `post`= ? , `location_id`= ? , `position_id`= ? , `location_detail`= ? , `image_url`= ? , `uses_doc_write`= ? , `async`= ? , `private`= ? , `version`= ? , `master_sources_location`= ?  where `sources_location` = ?";
            stmt = dbConnection.prepareStatement(sql);

            stmt.setString(1, library.name);
            stmt.setString(2, Utils.emptyForNull(library.description));
            stmt.setString(3, Utils.emptyForNull(library.html));
            stmt.setString(4, Utils.emptyForNull(library.pre));
            stmt.setString(5, Utils.emptyForNull(library.script));
            stmt.setString(6, Utils.emptyForNull(library.post));
            stmt.setLong(7, library.location_id);
            stmt.setLong(8, library.position_id);
            stmt.setString(9, Utils.emptyForNull(library.location_detail));
            stmt.setString(10, Utils.emptyForNull(library.image_url));
            stmt.setLong(11, (library.uses_doc_write) ? 1 : 0);
            stmt.setLong(12, (library.async) ? 1 : 0);
            stmt.setLong(13, (library.isPrivate) ? 1 : 0);
            stmt.setString(14, library.version);
            // An empty string is stored when there is no master or the library is its own master.
            String masterLibLocation = "";
            if ((library.masterLibrary != null) && (library.masterLibrary != library))
                masterLibLocation = library.masterLibrary.sources_location;
            stmt.setString(15, masterLibLocation);
            stmt.setString(16, Utils.emptyForNull(library.sources_location));

            long res = stmt.executeUpdate();
            // When the update affects no row, a row is inserted with a fresh id, a category and
            // this vendor's id.
            if (res == 0) {
                logger.fine("Failed to update, trying to create a new script with default category with ID: 1L or from master");
                sql = "INSERT INTO `qtag`.`scripttemplate` (`name`, `description`, `html`, `pre`, `script`, `post`, `location_id`, `position_id`, `location_detail`, `image_url`, `uses_doc_write`, `async`, `private`, `sources_location`, `id`, `category_id`, `version`, `vendor_id`, `master_sources_location` ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                stmt = dbConnection.prepareStatement(sql);

                stmt.setString(1, library.name);
                stmt.setString(2, Utils.emptyForNull(library.description));
                stmt.setString(3, Utils.emptyForNull(library.html));
                stmt.setString(4, Utils.emptyForNull(library.pre));
                stmt.setString(5, Utils.emptyForNull(library.script));
                stmt.setString(6, Utils.emptyForNull(library.post));
                stmt.setLong(7, library.location_id);
                stmt.setLong(8, library.position_id);
                stmt.setString(9, Utils.emptyForNull(library.location_detail));
                stmt.setString(10, Utils.emptyForNull(library.image_url));
                stmt.setLong(11, (library.uses_doc_write) ? 1 : 0);
                stmt.setLong(12, (library.async) ? 1 : 0);
                stmt.setLong(13, (library.isPrivate) ? 1 : 0);
                stmt.setString(14, Utils.emptyForNull(library.sources_location));
                // The new id is also kept on the in-memory library, so later code sees the
                // inserted row's id.
                library.id = Utils.getUnique();
                stmt.setLong(15, library.id);
                // The category comes from the master when there is one. A master row with
                // category_id 7 gives 7, a missing master row gives -1 and falls back to 1, and no
                // master at all keeps 1.
                long categoryId = 1;
                String src = "";
                if (((library.masterLibrary != null) && (library.masterLibrary != library))) {
                    categoryId = findLibraryCategoryByLocation(library.masterLibrary.sources_location);
                    src = library.masterLibrary.sources_location;
                    if (categoryId <= 0){
                        categoryId = 1;
                    }
                }
                stmt.setLong(16, categoryId);
                stmt.setString(17, library.version);
                stmt.setLong(18, vendor.id);
                stmt.setString(19, src);

                // The inserted row count is not checked; createdNew is set whatever the result.
                res = stmt.executeUpdate();
                createdNew = true;

                logger.fine("Successful new script creation, current sources will be updated with new ID: " + library.id);
            }

            //Try to update first, then fallback to gen!
            updateParameters(library);

            logger.fine("Done syncing " + library.sources_location);

        } finally {
            DBConnection.returnConnection(dbConnection);
        }
    }

    /**
     * Returns true when at least one parameter was inserted, the -2 result from
     * updateOrCreateParameter, and false for a null parameter list. The first exception stops the
     * remaining parameters.
     */
    private boolean updateParameters(Library library) throws SQLException, IOException {

        logger.fine("Updating parameters.");
        boolean createdNew = false;
        long newID = -1;
        if ((library.parameters != null)) {
            for (Parameter par : library.parameters) {
                newID = updateOrCreateParameter(library.sources_location, par);
                if (newID == -2) {
                    createdNew = true;
                }
            }
        }

        return createdNew;
    }

    /**
     * Updates a parameter of the library at the given location, or creates it if no row was updated.
     *
     * @param currentlySavingSourcesLocation
     * @param p
     * @return the number of updated rows, or -2 if a new parameter was created
     * @throws SQLException
     */
    private static long updateOrCreateParameter(String currentlySavingSourcesLocation, Parameter p) throws SQLException {
        Connection dbConnection = null;
        PreparedStatement stmt;
        PreparedStatement gen;
        long updatedRows = 0;

        // The library id is looked up again for every parameter, before a connection is borrowed,
        // so a missing library throws without holding a connection here.
        long libId = findLibraryIdByLocation(currentlySavingSourcesLocation);
        if (libId > 0) {
            dbConnection = DBConnection.borrowConnection();
            try {
                // Rows are matched on library id plus raw p.token, while the token written is
                // passed through Utils.emptyForNull.
                String sql = "UPDATE `qtag`.`param` SET `name`= ? , `description`= ? , `token`= ? , `has_default_value`= ? , `universalvar_id` = ? where scripttemplate_id = ? and `token` = ?";
                stmt = dbConnection.prepareStatement(sql);
                stmt.setString(1, p.name);
                stmt.setString(2, Utils.emptyForNull(p.description));
                stmt.setString(3, Utils.emptyForNull(p.token));
                stmt.setInt(4, p.canHaveDefaultValue ? 1 : 0);
                // The universal variable is resolved, and inserted if absent, before the update
                // runs. On the insert path the second call finds the row this one created.
                stmt.setLong(5, findAndCreateUVIfNecessary(p.uv, null, null));
                stmt.setLong(6, libId);
                stmt.setString(7, p.token);

                updatedRows = stmt.executeUpdate();

                // No updated row means no parameter with this token exists for the library, so one
                // is inserted with a new id.
                if (updatedRows == 0) {
                    logger.fine("Updating had no results, new prameter!");
                    String insertSQL = "INSERT INTO `qtag`.`param` (`id`, `name`, `description` ,`token`, `has_default_value`, `universalvar_id`, `scripttemplate_id`) VALUES (?, ?, ?, ?, ?, ?, ?)";
                    gen = dbConnection.prepareStatement(insertSQL);
                    gen.setString(2, p.name);
                    gen.setString(3, Utils.emptyForNull(p.description));
                    gen.setString(4, Utils.emptyForNull(p.token));
                    gen.setInt(5, p.canHaveDefaultValue ? 1 : 0);
                    gen.setLong(6, findAndCreateUVIfNecessary(p.uv, null, null));
                    gen.setLong(7, libId);

                    // p.id is assigned only on this insert path; an updated parameter keeps
                    // whatever id it already had.
                    p.id = Utils.getUnique();
                    gen.setLong(1, p.id);

                    gen.executeUpdate();
                    // -2 cannot be a row count, so it tells updateParameters that a parameter was
                    // created rather than updated.
                    updatedRows = -2;
                }
                return updatedRows;
            } finally {

                DBConnection.returnConnection(dbConnection);
            }
        } else {
            // Thrown when the lookup returned -1, or any id of 0 or below, so parameters are never
            // written without a library row.
            throw new SQLException("Fatal. There is no library with such a location in DB:" + currentlySavingSourcesLocation + ".\n Aborting.");
        }
    }

    /**
     * Returns the id of the universalvar row whose js_name equals the trimmed universalVar,
     * inserting a row with a new id when none exists. universalVar must not be null because trim()
     * is called on it. Null name or description become placeholder texts, and both calls in this
     * class pass null for each.
     */
    private static long findAndCreateUVIfNecessary(String universalVar, String description, String name) throws SQLException {

        Connection dbConnection = null;
        dbConnection = DBConnection.borrowConnection();
        PreparedStatement findUV;
        logger.fine("Validating current UV value...");
        try {
            findUV = dbConnection.prepareStatement("SELECT * FROM `qtag`.`universalvar` where `js_name` = ? ");
            findUV.setString(1, universalVar.trim());
            ResultSet rs = findUV.executeQuery();
            if (rs.next()) {
                logger.fine("Found UV: " + universalVar.trim());
                return rs.getLong("id");
            }

            logger.fine("UV not found, registering new UV value... " + universalVar);

            long newUVAutoID = Utils.getUnique();

            PreparedStatement insertUV = dbConnection.prepareStatement("INSERT INTO `qtag`.`universalvar` (`id`, `name`, `js_name`, `description`) VALUES (?, ?, ?, ?) ");

            insertUV.setLong(1, newUVAutoID);
            insertUV.setString(2, (name == null) ? "no name" : name);
            insertUV.setString(3, universalVar.trim());
            insertUV.setString(4, (description == null) ? "no description" : description);
            insertUV.executeUpdate();

            return newUVAutoID;

        } finally {
            DBConnection.returnConnection(dbConnection);
        }
    }

    /**
     * Loads every parameter whose scripttemplate_id is tagId. has_default_value above 0 sets
     * canHaveDefaultValue. A universalvar_id of 0, which JDBC also returns for NULL, leaves p.uv
     * unset. Each variable lookup borrows a second connection while this one is still held.
     */
    private static List<Parameter> getParametersForTag(long tagId) throws SQLException {
        List<Parameter> tagParamList = new ArrayList<Parameter>();
        Connection dbConnection = null;

        dbConnection = DBConnection.borrowConnection();

        PreparedStatement stmt;

        logger.fine("Getting parameters for tag with id: " + tagId);

        try {
            String sql = "select * from qtag.param where scripttemplate_id = ? ";
            stmt = dbConnection.prepareStatement(sql);
            stmt.setLong(1, tagId);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Parameter p = new Parameter();
                p.name = rs.getString("name");
                p.id = rs.getLong("id");
                p.token = rs.getString("token");
                p.description = rs.getString("description");
                if (rs.getInt("has_default_value") > 0) {
                    p.canHaveDefaultValue = true;
                }
                long uvID = rs.getLong("universalvar_id");
                if (uvID > 0) {
                    p.uv = getUniversalVariableById(uvID);
                }
                logger.info(" -> parameter listed:" + p.name);
                tagParamList.add(p);
            }
        } finally {
            DBConnection.returnConnection(dbConnection);
        }
        return tagParamList;
    }

    /**
     * Same mapping as the overload above, but selects parameter rows by a sources_location column
     * of the param table.
     */
    private static List<Parameter> getParametersForTag(String sources_location) throws SQLException {
        List<Parameter> tagParamList = new ArrayList<Parameter>();
        Connection dbConnection = null;

        dbConnection = DBConnection.borrowConnection();

        PreparedStatement stmt;

        logger.fine("Getting parameters for tag with location: " + sources_location);

        try {
            String sql = "select * from qtag.param where sources_location = ? ";
            stmt = dbConnection.prepareStatement(sql);
            stmt.setString(1, sources_location);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Parameter p = new Parameter();
                p.name = rs.getString("name");
                p.id = rs.getLong("id");
                p.token = rs.getString("token");
                p.description = rs.getString("description");
                if (rs.getInt("has_default_value") > 0) {
                    p.canHaveDefaultValue = true;
                }
                long uvID = rs.getLong("universalvar_id");
                if (uvID > 0) {
                    p.uv = getUniversalVariableById(uvID);
                }
                logger.info(" -> parameter listed:" + p.name);
                tagParamList.add(p);
            }
        } finally {
            DBConnection.returnConnection(dbConnection);
        }
        return tagParamList;
    }

    /**
     * Returns the js_name of the universalvar row with this id, or an empty string when no row
     * matches.
     */
    private static String getUniversalVariableById(long uvID) throws SQLException {

        String uv = "";
        Connection dbConnection = null;
        dbConnection = DBConnection.borrowConnection();
        PreparedStatement stmt;
        try {
            String sql = "select js_name from qtag.universalvar where id = ? ";
            stmt = dbConnection.prepareStatement(sql);
            stmt.setLong(1, uvID);

            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                uv = rs.getString(1);
                logger.info(" -> uv listed:" + uv);
            }
        } finally {
            DBConnection.returnConnection(dbConnection);
        }
        return uv;
    }

    /**
     * Reads every vendor row and keeps those passing the filter; only the name is read before the
     * filter test, and id and description are read just for kept vendors. Libraries are not loaded
     * here.
     */
    private List<Vendor> getVendors() throws SQLException {
        List<Vendor> vendors = new ArrayList<Vendor>();

        Connection dbConnection = null;
        dbConnection = DBConnection.borrowConnection();
        try {

            Statement statement = dbConnection.createStatement();

            ResultSet rs = statement.executeQuery("select * from qtag.vendor");
            while (rs.next()) {
                Vendor v = new Vendor();
                v.name = rs.getString("name");
                boolean add = false;
                if ((filter == null)
                            || (filter.containsKey(SourcesProcessor.preparePackageName(v.location + "")) || filter.containsKey(SourcesProcessor.preparePackageName(v.name + ""))) ) {
                    add = true;
                }

                if (add) {
                    //all other fields, if come from DB
                    v.id = rs.getLong("id");
                    v.description = rs.getString("description");
                    vendors.add(v);
                    logger.info("Vendor found and added: " + v.name);
                }
            }
        } finally {
            DBConnection.returnConnection(dbConnection);
        }
        return vendors;
    }

    /**
     * Builds one Library per template row of the vendor, splitting the stored html into markup and
     * script. Inline code that is wrapped in a function, and external script URLs, stay in the
     * html as script elements behind a marker. Other inline code moves to library.script with its
     * token placeholders rewritten. Parameters are loaded per library, each with its own
     * connection while this one is held.
     */
    private List<Library> getLibrariesForVendor(Vendor v) throws SQLException {
        List<Library> libraries = new ArrayList<Library>();

        Connection dbConnection = null;
        dbConnection = DBConnection.borrowConnection();
        try {
            PreparedStatement stmt;
            String sql = "select * from qtag.scripttemplate where vendor_id = ? ";
            stmt = dbConnection.prepareStatement(sql);
            stmt.setLong(1, v.id);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Library library = new Library();
                library.name = Utils.emptyForNull(rs.getString("name"));
                library.id = rs.getLong("id");

                library.category_id = rs.getLong("category_id");

                library.url = Utils.emptyForNull(rs.getString("url"));
                // An empty or null version leaves the Library's default version in place.
                String version = rs.getString("version");
                if ((version != null) && (!"".equals(version))) {
                    library.version = version;
                }

                boolean enwrapWithSomething = false;

                // Token placeholders in pre and post are rewritten to calls of
                // this.valueForToken(#) by Utils.replaceTokenWithGetter.
                library.pre = Utils.emptyForNull(rs.getString("pre"));
                if (library.pre != null) {
                    library.pre = Utils.replaceTokenWithGetter(library.pre, "this.valueForToken(#)");
                }

                library.post = Utils.emptyForNull(rs.getString("post"));
                if (library.post != null) {
                    library.post = Utils.replaceTokenWithGetter(library.post, "this.valueForToken(#)");
                }

                // pre and post are trimmed here without a null check, so they rely on the values
                // set just above.
                if (library.pre.trim().startsWith("(function") || library.post.trim().startsWith("(function")) {
                    enwrapWithSomething = true;
                }

                library.html = Utils.emptyForNull(rs.getString("html"));
                try {
                    // Each element pairs content at index 0 with its kind at index 1: html,
                    // script-url, or anything else for inline script.
                    List<String[]> sourcesList = Utils.filterScriptsFromHTML(library.html);

                    String htmlPart = "";
                    String scriptPart = "";

                    // This first pass only decides whether script elements must stay in the html;
                    // it stops at the first inline script starting with (function() or the first
                    // script URL.
                    for (int i = 0; i < sourcesList.size(); i++) {
                        String[] line = sourcesList.get(i);

                        boolean encounteredEncapsulatedCode = "script".equals(line[1]) && line[0].trim().startsWith("(function()");

                        if (encounteredEncapsulatedCode || "script-url".equals(line[1])) {
                            enwrapWithSomething = true;
                            break;
                        }
                    }

                    // For example, pairs (a.js, script-url) and (x(), script) set the wrap flag in
                    // the first pass, so both end up in htmlPart as script elements and scriptPart
                    // stays empty.
                    for (int i = 0; i < sourcesList.size(); i++) {
                        String[] line = sourcesList.get(i);
                        if ("html".equals(line[1])) {
                            htmlPart += line[0];
                        } else if ("script-url".equals(line[1])) {
                            String source = "<script type=\"text/javascript\" src=\""+line[0]+"\"></script>";
                            htmlPart += source;
                        } else {

                            // Blank inline scripts in wrap mode still go to scriptPart, so they
                            // add no empty script element to the html.
                            if (enwrapWithSomething && line[0] != null &&! line[0].trim().equals("")) {
                                htmlPart += "<script type=\"text/javascript\">"+line[0]+"</script>";
                            } else {
                                scriptPart += line[0];
                            }
                        }
                    }

                    // The marker is prepended at most once, even when the stored html already
                    // carried it from an earlier run.
                    if (enwrapWithSomething) {
                        if (!htmlPart.contains("<!--@SRC@-->")){
                        htmlPart = "<!--@SRC@-->" + htmlPart;
                        }
                    }

                    if (scriptPart.length() > 0) {
                        // drops the trailing character of the collected script
                        scriptPart = scriptPart.substring(0, scriptPart.length() - 1);
                    }

                    library.html = htmlPart;
                    // Token rewriting runs after the trailing character is dropped. For pairs (var
                    // a=1;\n, script) without wrapping, the script becomes var a=1; before
                    // rewriting.
                    library.script = Utils.replaceTokenWithGetter(scriptPart, "this.valueForToken(#)");

                } catch (Exception ex) {
                    // A parse failure is only logged: library.html keeps the raw column value and
                    // library.script is not set from the html.
                    logger.log(Level.INFO, "", ex);
                }

                // The separate script column is appended after any script taken from the html, so
                // both end up in library.script.
                String onlyScriptPart = rs.getString("script");
                if (onlyScriptPart != null) {
                    if ("".equals(onlyScriptPart)) {
                        // an empty script part adds nothing
                    } else {
                        library.script += onlyScriptPart;
                    }
                }
                library.location_id = rs.getLong("location_id");
                library.position_id = rs.getLong("position_id");
                library.location_detail = Utils.emptyForNull(rs.getString("location_detail"));

                library.description = Utils.emptyForNull(rs.getString("description"));

                // Each boolean flag is set only when its column is above 0; otherwise the Library
                // default stays.
                if (rs.getInt("async") > 0) {
                    library.async = true;
                }
                library.image_url = Utils.emptyForNull(rs.getString("image_url"));
                if (rs.getInt("uses_doc_write") > 0) {
                    library.uses_doc_write = true;
                }
                library.vendor_id = rs.getLong("vendor_id");
                if (rs.getInt("private") > 0) {
                    library.isPrivate = true;
                }

                // Stored unchanged, unlike the other text columns, so a NULL column gives a null
                // sources_location.
                library.sources_location = rs.getString("sources_location");

                library.parameters = getParametersForTag(library.id);

                logger.info(library.name + " -> library found for vendor:" + v.name);
                libraries.add(library);
            }
        } finally {
            DBConnection.returnConnection(dbConnection);
        }
        return libraries;
    }
}
