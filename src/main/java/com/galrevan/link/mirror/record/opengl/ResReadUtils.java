/*
 * Loads the text of a raw Android resource through the application context that Utils.getApp()
 * returns.
 */
package com.galrevan.link.mirror.record.opengl;

import com.helper.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class ResReadUtils {
    public ResReadUtils() {
    }

    /**
     * Reads UTF-8 text in 1024-char chunks until read() stops returning positive counts; if an
     * IOException occurs, it returns whatever text was read before it.
     */
    public static String readResource(int id) {
        StringBuilder result = new StringBuilder();
        try (Reader reader = new InputStreamReader(Utils.getApp().getResources().openRawResource(id), StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            for (int n; (n = reader.read(buffer)) > 0; ) result.append(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
