package app.model;

/**
 * Defaults: mode 1 and level 2; other fields stay zero or null.
 */
public class Config {
    public int mode = 1;
    public int level = 2;
    public int size;
    public String path;
    public String label;
    public String url;

}
