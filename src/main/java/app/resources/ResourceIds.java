/*
 * Holds one style resource identifier, set as a constant in the static initializer.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int STYLE_RES_ID;

    static {
        STYLE_RES_ID = 2130903441;
    }
}
