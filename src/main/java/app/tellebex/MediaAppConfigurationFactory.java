/*
 * Turns one media app entry of a JSON configuration into a list of media app configurations, one
 * for each listed package that is installed with a known version. The packages come either from
 * parallel "package_names" and "names" arrays or from single "package_name" and "name" keys. Every
 * other section (versions, validator, advert detector, metadata filter, audio and traffic
 * settings) is parsed once, and the resulting objects are shared by all returned configurations,
 * while each configuration gets its own time source. A missing key raises JSONException to the
 * caller.
 */
package app.tellebex;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.AppIdentity;
import app.events2.AppIdentityFactory;
import app.media.AdvertDetector;
import app.media.AdvertDetectorFactory;
import app.media.MatchFilter;
import app.media.MatchFilterFactory;
import app.media.MediaValidator;
import app.media.MediaValidatorFactory;
import app.media.TimeSource;
import app.playback.duration.DurationCalculator;
import app.playback.duration.DurationCalculator2;
import app.util2.AppConfig;
import app.util2.JsonArrayUtil;
import audio.focus.AudioMediaAppConfigurationBase;
import audio.focus.AudioMediaAppConfigurationFactory;
import media.config.MediaAppConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse a configuration received from TDCP
 */
public class MediaAppConfigurationFactory {
  private final AppConfig appConfig;
  private final TdcpKeys tdcpKeys;
  private final AppIdentityFactory appIdentityFactory;
  private final MediaValidatorFactory validatorFactory;
  private final JsonArrayUtil jsonArrayUtil;
  private final String namesKey;
  private final String packageNameLogPrefix;
  private final String notInstalledNullIdentityPrefix;
  private final String notInstalledPrefix;
  private final String notInstalledVersionNullPrefix;
  private final String logTag = "NMS:TdcpMediaAppConfigurationFactory";
  private static final MediaAppConfigurationFactory INSTANCE = new MediaAppConfigurationFactory();


  /**
   * Adds the identity and its display name together, so the two lists stay aligned by index. A
   * package with no identity, with the default identity, or with a null version is only logged and
   * skipped.
   */
  private void addIdentity(List<AppIdentity> identities, String packageName, List<String> names, String name) {
    FieldDiagnosticLog.debug(logTag, packageNameLogPrefix + packageName);
    final AppIdentity appIdentity = appIdentityFactory.findIdentity(packageName);
    if (appIdentity == null) {
      FieldDiagnosticLog.debug(logTag, notInstalledNullIdentityPrefix + packageName);
    } else if (appIdentity == appIdentityFactory.defaultIdentity) {
      FieldDiagnosticLog.debug(logTag, notInstalledPrefix + packageName);
    } else if (appIdentity.version == null) {
      FieldDiagnosticLog.debug(logTag, notInstalledVersionNullPrefix + packageName);
    } else {
      identities.add(appIdentity);
      names.add(name);
    }
  }

  public MediaAppConfigurationFactory() {
    this.appConfig = AppConfig.getInstance();
    this.tdcpKeys = TdcpKeys.getInstance();
    this.appIdentityFactory = AppIdentityFactory.getInstance();
    this.validatorFactory = MediaValidatorFactory.getInstance();
    this.jsonArrayUtil = JsonArrayUtil.getInstance();
    this.namesKey = "names";
    this.packageNameLogPrefix = "getInstance - package_name: ";
    this.notInstalledNullIdentityPrefix = "getInstance - MediaApp was not installed AppIdentity was null - package_name: ";
    this.notInstalledPrefix = "getInstance - MediaApp was not installed - package_name: ";
    this.notInstalledVersionNullPrefix = "getInstance - MediaApp was not installed - version was null - package_name: ";
  }

  public static MediaAppConfigurationFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Throws JSONException when a required key is absent or has the wrong type, so one bad entry
   * yields no configurations at all rather than a partial list.
   */
  public List<MediaAppConfiguration> parseConfigurations(JSONObject json) throws JSONException {
    // Shared scratch builder passed to each array-to-list conversion below.
    StringBuilder sb = new StringBuilder();

    // Parallel lists: index i of names is the display name for the identity at index i.
    List<AppIdentity> identities = new ArrayList<>(5);
    List<String> names = new ArrayList<>(5);
    if (json.has("package_names")) {
      JSONArray packageNames = json.getJSONArray("package_names");
      // Read by the same index as package_names, so it must be at least as long; a shorter array
      // makes getString throw.
      JSONArray nameNames = json.getJSONArray(namesKey);
      // The loop bound is the package array length; for example, three packages of which one is
      // not installed give two identities.
      int name = packageNames.length();
      for (int i = 0; i < name; i++) {
        final String interned = appIdentityFactory.internPackageName(packageNames.getString(i));
        addIdentity(identities, interned, names, nameNames.getString(i));
      }
    } else {
      final String interned = appIdentityFactory.internPackageName(json.getString("package_name"));
      addIdentity(identities, interned, names, json.getString("name"));
    }
    JSONArray versions1 = json.getJSONArray("versions");
    List<String> versions = jsonArrayUtil.arrayToRawStringList(versions1, sb);
    JSONArray version_codes = json.getJSONArray("version_codes");

    JSONObject validator1 = json.getJSONObject("media_validator");
    String validator_name = validator1.getString("name");
    JSONObject detector = json.getJSONObject("advert_detector");
    String detector_name = detector.getString("name");
    JSONArray advert_uris = detector.getJSONArray("advert_uris");
    JSONArray normal_urls = detector.getJSONArray("normal_content_uris");
    List<String> advert_uris_vals = jsonArrayUtil.arrayToRawStringList(advert_uris, sb);
    List<String> normal_urls_vals = jsonArrayUtil.arrayToRawStringList(normal_urls, sb);
    // One detector is built from the advert and normal-content URI lists and is shared by every
    // configuration returned.
    AdvertDetector advertDetector = AdvertDetectorFactory.getInstance().createDetector(detector_name, advert_uris_vals, normal_urls_vals);
    JSONObject metaData = json.getJSONObject("metadata");
    String metadata_name = metaData.getString("name");
    boolean mediaContent = metaData.getBoolean("end_on_media_change_without_title");
    boolean episodeTitle = metaData.getBoolean("end_on_episode_changed_and_was_not_null_before");

    JSONObject audio = json.getJSONObject("audio");
    String audio_name = audio.getString("name");
    JSONObject traffic = json.getJSONObject("traffic");
    String traffic_name = traffic.getString("name");
    boolean trafficLog = traffic.getBoolean("traffic_analysis");
    boolean getEvents = traffic.getBoolean("include_get_uris");
    // The three traffic flags go to the constructor in this order: traffic_analysis,
    // include_get_uris, send_get_uris.
    boolean includeInvisible = traffic.getBoolean("send_get_uris");

    int audioDuration = json.getInt("audio_duration_id");
    boolean pip = json.getBoolean("picture_in_picture");

    // Validator, audio configuration and match filter are looked up once by name and shared across
    // all configurations.
    MediaValidator validator = validatorFactory.getValidator(validator_name);
    AudioMediaAppConfigurationBase audioConfiguration = AudioMediaAppConfigurationFactory.getInstance().getConfiguration(audio_name);
    MatchFilter matchFilter = MatchFilterFactory.getInstance().createFilter(metadata_name, mediaContent, episodeTitle);

    List<MediaAppConfiguration> configurations = new ArrayList<>();

    int size = identities.size();

    // Loops over installed identities only, so the result is empty when none of the listed
    // packages is installed.
    for (int i = 0; i < size; i++) {
      AppIdentity identity = identities.get(i);
      String name = names.get(i);
      // Each configuration gets its own duration calculator.
      DurationCalculator[] durationCalculators = new DurationCalculator[]{new DurationCalculator2()};
      TimeSource timeSource = new TimeSource(durationCalculators);
      // Every configuration receives the same versions list instance.
      configurations.add(new MediaAppConfiguration(name, versions, identity, timeSource, validator, advertDetector, matchFilter, audioConfiguration,
          trafficLog, getEvents, includeInvisible,
          audioDuration, pip));
    }
    return configurations;
  }
}
