/*
 * Holds the settings for native initialization: directory paths, a license key, a user agent and
 * one layout quirk flag. The nested Builder starts every string at empty and the flag at false,
 * and build copies its values into a new instance. The quirk flag getter is marked for calls from
 * native code.
 */
package jp.welvimex.android.mars.core;

import unnamed.JniCallback;

public class MarsInitParams {

  public String containerPath;

  public String cacheDirectory;

  public String tempDirectory;

  public String licenseKey;

  public String userAgent;

  public String fontDirectory;

  public boolean replacedElementHeightQuirkEnabled;

  /**
   * Fields not assigned after this constructor stay null, unlike the Builder's empty-string
   * defaults.
   */
  public MarsInitParams() {
  }

  public String getContainerPath() {
    return containerPath;
  }

  public String getCacheDirectory() {
    return cacheDirectory;
  }

  public String getFontDirectory() {
    return fontDirectory;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public String getTempDirectory() {
    return tempDirectory;
  }

  @JniCallback
  public boolean isReplacedElementHeightQuirkEnabled() {
    return replacedElementHeightQuirkEnabled;
  }

  public static class Builder {

    /**
     * Only the container, cache and temp paths and the quirk flag have setters. License key, user
     * agent and font directory can be set only through these public fields.
     */
    public String containerPath = "";

    public String cacheDirectory = "";

    public String tempDirectory = "";

    public String licenseKey = "";

    public String userAgent = "";

    public String fontDirectory = "";

    public boolean replacedElementHeightQuirkEnabled = false;

    public Builder() {
    }

    public Builder setContainerPath(String containerPath) {
      this.containerPath = containerPath;
      return this;
    }

    public Builder setCacheDirectory(String cacheDirectory) {
      this.cacheDirectory = cacheDirectory;
      return this;
    }

    public Builder setTempDirectory(String tempDirectory) {
      this.tempDirectory = tempDirectory;
      return this;
    }

    public Builder setReplacedElementHeightQuirkEnabled(boolean flag) {
      this.replacedElementHeightQuirkEnabled = flag;
      return this;
    }

    /**
     * Copies every field into a fresh instance, so changing the Builder afterwards does not alter
     * params already built.
     */
    public MarsInitParams build() {
      MarsInitParams params = new MarsInitParams();
      params.containerPath = containerPath;
      params.cacheDirectory = cacheDirectory;
      params.tempDirectory = tempDirectory;
      params.licenseKey = licenseKey;
      params.userAgent = userAgent;
      params.fontDirectory = fontDirectory;
      params.replacedElementHeightQuirkEnabled = replacedElementHeightQuirkEnabled;
      return params;
    }
  }
}
