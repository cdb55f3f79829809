package com.elretec.NVSSClient;

/**
 * One preset position of a channel: the number the recorder calls it by and its name.
 */
public class PresetObject {
    private int index;
    private String name;

    public PresetObject(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
