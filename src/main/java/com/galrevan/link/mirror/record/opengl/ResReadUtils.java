package com.galrevan.link.mirror.record.opengl;

public class ResReadUtils {
    public ResReadUtils() {
    }

    public static String readResource(int id) {
        StringBuilder result = new StringBuilder();
        return result.toString();
    }
}
