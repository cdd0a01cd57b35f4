/*
 * Supplies fixed application metadata to the Titanium runtime through ITiAppInfo. Every getter
 * returns a hard-coded constant, so changing any value means editing and rebuilding this class.
 */
package dk.caltato.terminal;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class SmarttidterminalAppInfo implements ITiAppInfo
{
  private static final String LCAT = "AppInfo";
  
  public SmarttidterminalAppInfo(TiApplication app) {}
  
  public String getDeployType() {
    return "production";
  }
  
  public String getId() {
    return "dk.caltato.terminal";
  }
  
  public String getName() {
    return "ExampleCoKiosk";
  }
  
  /**
   * Version string reported to the runtime; it is kept here rather than read from the manifest.
   */
  public String getVersion() {
    return "1.6.8";
  }
  
  public String getPublisher() {
    return "ExampleCo";
  }
  
  public String getUrl() {
    return "http://exampleco.example";
  }
  
  public String getCopyright() {
    return "2019 by ExampleCo";
  }
  
  public String getDescription() {
    return "Terminal";
  }
  
  public String getIcon() {
    return "appicon.png";
  }
  
  /**
   * Analytics is reported as off regardless of build or deploy type.
   */
  public boolean isAnalyticsEnabled() {
    return false;
  }
  
  public String getGUID() {
    return "00000000-0000-0000-0000-000000000000";
  }
  
  public boolean isFullscreen() {
    return false;
  }
  
  public String getBuildType() {
    return "";
  }
}
