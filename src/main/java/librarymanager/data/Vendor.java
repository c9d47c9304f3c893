package librarymanager.data;

import java.util.List;

/**
 * A vendor, a row of the vendor table, kept on disk as a folder with a vendor.json.
 */
public class Vendor {

    public long id;
    public String name;
    public String description;
    // The vendor's folder name under the libraries directory.
    public String location;
    public List<Library> libraries;
}
