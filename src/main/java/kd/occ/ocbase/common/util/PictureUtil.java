package kd.occ.ocbase.common.util;

public class PictureUtil {

    /**
     * Joins the image server address (system property picture.server.url) and a relative path with one
     * slash. Blank paths and absolute http(s) addresses come back unchanged.
     */
    public static String getServerPictureUrl(String path) {
        if (path == null || path.isBlank() || path.toLowerCase().matches("https?://.*")) {
            return path;
        }
        String server = System.getProperty("picture.server.url", "http://localhost/image/");
        return server.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
