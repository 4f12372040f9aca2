package unnamed;

/**
 * Base URL of the API; endpoint paths are relative to it. Tests and the start set the port.
 */
public class ApiUrls {
    public static String currentBaseUrl = "http://localhost:8086/";
}
