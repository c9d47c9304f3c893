package librarymanager.data;

import java.util.List;

/**
 * A tag library: a scripttemplate row, or a Tag.js folder on disk.
 */
public class Library {

    public long id;
    public String name;
    public String url;
    // The tag folder itself holds the "current" version; nested folders hold the others.
    public String version = "current";
    public String html;
    public String script;
    public String pre;
    public String post;
    public String description;
    public String image_url;
    public String location_detail;
    public long location_id;
    public long position_id;
    public long category_id;
    public long vendor_id;
    public boolean async;
    public boolean uses_doc_write;
    public boolean isPrivate;
    public String sources_location;
    public List<Parameter> parameters;
    public Library masterLibrary;
    public boolean newelyCreated;
}
