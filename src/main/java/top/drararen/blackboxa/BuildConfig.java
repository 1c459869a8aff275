package top.drararen.blackboxa;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.rtxapps.reuse";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 753;

  public static final String VERSION_NAME = "4.3.138";

  public static final String REUSE_API_BASE_URL = "https://api.service.example";

  public static final String REUSE_DOWNLOAD_BASE_URL = "https://panel.service.example";

  public static final String REUSE_TIME_HTTP_BASE_URLS = "http://time.service.example";

  public static final String REUSE_TIME_HTTPS_BASE_URLS = "https://api.service.example";

  public static final String REUSE_API_SPKI_PINS = "sha256/U1AWACzBY+ov5A5xtWb0WqpB+MZsMZgC+0jSvE0wGd8=,sha256/kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4=";

  public static final boolean REUSE_ENFORCE_OFFICIAL_INTEGRITY = true;

  public static final int REUSE_REPORTED_VERSION_CODE = 753;

  public static final String REUSE_EXPECTED_CERTIFICATE_SHA256 = "c15d4e61c412de83269a710c913a6a25465629192d2fc0a6f0aa42476392c506";
}
