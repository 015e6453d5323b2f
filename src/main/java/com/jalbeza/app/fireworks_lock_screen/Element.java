package com.jalbeza.app.fireworks_lock_screen;

/**
 * One choice in a menu list: its icon, the resource it stands for and its name.
 */
public class Element {
    private final int iconResource;
    private final int resource;
    private final String stringName;

    public Element(int iconResource, int resource, String stringName) {
        this.iconResource = iconResource;
        this.resource = resource;
        this.stringName = stringName;
    }

    public int getIconResource() {
        return iconResource;
    }

    public int getResource() {
        return resource;
    }

    public String getStringName() {
        return stringName;
    }
}
