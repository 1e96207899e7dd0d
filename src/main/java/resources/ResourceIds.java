/*
 * Holds a fixed theme resource id, assigned once in a static initializer.
 */
package resources;

public abstract class ResourceIds {

    public final static int themeId;

    static {
        themeId = 2131755356;
    }
}
