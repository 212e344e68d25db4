/*
 * Builds the media app configuration registry from stored parameters. loadHomePackages first runs
 * the base loading and adds the interned ignore and picture-in-picture package lists. It then
 * parses each stored media app JSON string into configurations and sorts them into single-default
 * and concurrent groups. Concurrent configurations are registered first, and only when their
 * installed version is listed. Single-default ones are then registered only for packages not yet
 * present, so concurrent ones win. Registration fills the inherited package sets and the
 * package-to-configuration map.
 */
package app.tellebex;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.AppIdentityFactory;
import app.util2.ParamStore;
import media.config.MediaAppConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MediaAppConfigurations extends media.config.MediaAppConfigurations {
  private final ParamStore paramStore;
  private final TdcpKeys tdcpKeys;
  private final MediaAppConfigurationFactory mediaAppConfigurationFactory;
  private final AppIdentityFactory appIdentityFactory;
  private final String updateLogPrefix;
  private final String addInstalledLogPrefix;
  private final String addDefaultLogPrefix;
  private final String vpnPackageLogPrefix;
  private final String logTag = "NMS:TdcpMediaAppConfigurations";
  private static final MediaAppConfigurations INSTANCE = new MediaAppConfigurations();

  /**
   * Skips null entries and routes each configuration by its isSingleDefaultPackage flag; list
   * order is kept within each group.
   */
  private void splitConfigurations(List<MediaAppConfiguration> singleDefaultPackages, List<MediaAppConfiguration> concurrentAppConfigurations, List<MediaAppConfiguration> mediaAppConfiguration) {
    int size = mediaAppConfiguration.size();
    // This class can contain null elements so skip them.
    for (int i = 0; i < size; i++) {
      MediaAppConfiguration configuration = mediaAppConfiguration.get(i);
      if ((configuration == null)) {
        continue;
      }

      if (configuration.isSingleDefaultPackage) {
        singleDefaultPackages.add(configuration);
      } else {
        concurrentAppConfigurations.add(configuration);
      }
    }
  }

  public MediaAppConfigurations() {
    this.paramStore = ParamStore.getInstance();
    this.tdcpKeys = TdcpKeys.getInstance();
    this.mediaAppConfigurationFactory = MediaAppConfigurationFactory.getInstance();
    this.appIdentityFactory = AppIdentityFactory.getInstance();
    this.updateLogPrefix = "update - with configurations size: ";
    this.addInstalledLogPrefix = "add - MediaAppConfiguration for Installed App with included version: ";
    this.addDefaultLogPrefix = "addDefault - MediaAppConfiguration for Installed App with included version: ";
    this.vpnPackageLogPrefix = "add - vpnPackageList: ";
  }

  public static MediaAppConfigurations getInstance() {
    return INSTANCE;
  }

  /**
   * Any exception, such as a malformed JSON string, is logged and swallowed. Registration happens
   * only after every string is parsed, so one bad entry leaves no media app registered, though the
   * excluded and picture-in-picture packages added earlier remain.
   */
  @Override
  public void loadHomePackages(Context context) {
    try {
      super.loadHomePackages(context);

      StringBuilder ss = new StringBuilder();

      List<String> packages1 = paramStore.getStringList(context, "ignore_package_array");
      int size = packages1.size();
      for (int i = 0; i < size; i++) {
        final String packageName = packages1.get(i);
        // Package names are interned through the identity factory before they go into the sets.
        final String interned = appIdentityFactory.internPackageName(packageName);
        excludedPackages.add(interned);
      }
      List<String> pip_packages = paramStore.getStringList(context, "picture_in_picture_package_array");
      size = pip_packages.size();
      for (int i = 0; i < size; i++) {
        final String packageName = pip_packages.get(i);
        final String interned = appIdentityFactory.internPackageName(packageName);
        pipTitlePackages.add(interned);
      }

      List<String> json = paramStore.getStringList(context, "media_app_array");
      ss.append(updateLogPrefix).append(json.size());
      FieldDiagnosticLog.debug(logTag, ss.toString());
      List<MediaAppConfiguration> singleDefaultPackages = new ArrayList<>(10);
      List<MediaAppConfiguration> concurrentAppConfigurations = new ArrayList<>(10);

      size = json.size();
      for (int i = 0; i < size; i++) {
        JSONObject mediaApp = new JSONObject(json.get(i));
        List<MediaAppConfiguration> mediaAppConfiguration = mediaAppConfigurationFactory.parseConfigurations(mediaApp);

        splitConfigurations(singleDefaultPackages, concurrentAppConfigurations, mediaAppConfiguration);
      }

      // Order matters: concurrent configurations are registered before defaults, because
      // addDefaultConfigurations skips packages already in the map.
      addInstalledConfigurations(concurrentAppConfigurations, ss);
      addDefaultConfigurations(singleDefaultPackages, ss);
    } catch (Exception e) {
      FieldDiagnosticLog.error(logTag, "Exception", e);
    }
  }

  /**
   * Adds the package to pipPackages, and to foregroundPackages when it tracks URLs or is live,
   * then maps the package name to the configuration. A later call for the same package replaces
   * the map entry. ss is cleared before it is reused.
   */
  public void registerConfiguration(MediaAppConfiguration configuration, StringBuilder ss) {
    pipPackages.add(configuration.appIdentity.packageName);
    ss.delete(0, ss.length());
    ss.append(vpnPackageLogPrefix)
        .append(configuration.trackUrls).append(":").append(configuration.isLive);
    FieldDiagnosticLog.debug(logTag, ss.toString());

    if (configuration.trackUrls || configuration.isLive) {
      foregroundPackages.add(configuration.appIdentity.packageName);
    }
    configurations.put(configuration.appIdentity.packageName, configuration);
  }

  public void addInstalledConfigurations(List<MediaAppConfiguration> concurrentAppConfigurations, StringBuilder ss) {
    int size = concurrentAppConfigurations.size();
    for (int i = 0; i < size; i++) {
      MediaAppConfiguration configuration = concurrentAppConfigurations.get(i);
      // Registers only when the installed version appears in the configuration's packageNames
      // list; for example, an installed version "5.2" needs an entry "5.2".
      boolean contains = containsPackage(configuration.packageNames, configuration.appIdentity.version);
      if (contains) {
        ss.delete(0, ss.length());
        ss.append(addInstalledLogPrefix).append(configuration.appIdentity.packageName);
        FieldDiagnosticLog.debug(logTag, ss.toString());
        registerConfiguration(configuration, ss);
      }
    }
  }

  public void addDefaultConfigurations(List<MediaAppConfiguration> singleDefaultPackages, StringBuilder ss) {
    int size = singleDefaultPackages.size();
    for (int i = 0; i < size; i++) {
      MediaAppConfiguration configuration = singleDefaultPackages.get(i);
      // A package already mapped, by an installed configuration or an earlier default, is left
      // alone, so the first default for each package wins.
      boolean adding = configurations.get(configuration.appIdentity.packageName) == null;
      if (adding) {
        ss.delete(0, ss.length());
        ss.append(addDefaultLogPrefix).append(configuration.appIdentity.packageName);
        FieldDiagnosticLog.debug(logTag, ss.toString());
        registerConfiguration(configuration, ss);
      }
    }
  }

  /**
   * Compares version for an exact string match against each list entry. An empty list gives false,
   * and a null version makes compareTo throw.
   */
  public boolean containsPackage(List<String> packages, String version) {
    int size = packages.size();
    for (int i = 0; i < size; i++) {
      String iterVersion = packages.get(i);
      if (iterVersion.compareTo(version) == 0) return true;
    }
    return false;
  }
}
