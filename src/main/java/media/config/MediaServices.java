/*
 * Builds the shared default media configuration once, when the class loads. It fetches the
 * "default" validator, advert detector, match filter and audio configuration from their factories.
 * It then wires these, the default app identity, a TimeSource with a single calculator and the
 * mediaInfos list into one MediaAppConfiguration. MediaAppConfigurations falls back to this
 * configuration for any package that has no entry of its own.
 */
package media.config;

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
import audio.focus.AudioMediaAppConfigurationBase;
import audio.focus.AudioMediaAppConfigurationFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MediaServices
{
	public final MediaValidator settings;
    public final AdvertDetector storage;
    public final AdvertDetector cache;
    public final MatchFilter helper;
	public final AudioMediaAppConfigurationBase audioConfiguration;

	/**
	 * Created during class initialization, so every factory read in the constructor must already be
	 * usable.
	 */
	private final static MediaServices instance = new MediaServices();

	/**
	 * Raw-typed, and initialised before the constructor body runs, so it is non-null when passed
	 * to MediaAppConfiguration.
	 */
	public final List mediaInfos = new ArrayList<>();
	public final MediaAppConfiguration mediaAppConfiguration;

	public MediaServices()
	{
		settings = MediaValidatorFactory.getInstance().getValidator("default");
		// Both detector inputs start as new empty lists.
		storage = AdvertDetectorFactory.getInstance().createDetector("default", new ArrayList<>(), new ArrayList<>());
		// cache and storage refer to the same detector object.
		cache = storage;
		helper = MatchFilterFactory.getInstance().createFilter("default", false, false);
		audioConfiguration = AudioMediaAppConfigurationFactory.getInstance().getConfiguration("default");

		// Throws NullPointerException if AppConfig has no instance, which fails class
		// initialisation of MediaServices.
		Objects.requireNonNull(AppConfig.getInstance());
		final AppIdentity appIdentity = AppIdentityFactory.getInstance().defaultIdentity;
		// A one-element array, so the default TimeSource uses exactly one calculator.
		final DurationCalculator[] defaultCalculator = new DurationCalculator[] { new DurationCalculator2() };

		final TimeSource calculationConfig = new TimeSource(defaultCalculator);
		mediaAppConfiguration = new MediaAppConfiguration("default", mediaInfos, appIdentity, calculationConfig, settings, storage, helper, audioConfiguration
						, false
						, false
						, false
						, 0
						, false
		);

	}

	public static MediaServices getInstance()
	{
		return instance;
	}
	
}
