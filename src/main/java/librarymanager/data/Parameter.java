package librarymanager.data;

/**
 * A parameter of a library, a row of the param table.
 */
public class Parameter {

    public long id;
    public String name;
    public String description;
    public String token;
    // The js_name of the parameter's universal variable.
    public String uv;
    public boolean canHaveDefaultValue;
}
