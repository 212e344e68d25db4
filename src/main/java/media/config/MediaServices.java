package media.config;

import app.events2.AppIdentity;
import app.events2.AppIdentityFactory;
import app.playback.calculation.CalculationConfig;
import app.playback.duration.DurationCalculator;
import app.playback.duration.DurationCalculator2;
import app.settings.Settings;
import app.settings.SettingsHolder;
import app.storage.Storage;
import app.storage.StorageHolder;
import app.support.Helper;
import app.support.HelperHolder;
import app.util2.AppConfig;
import audio.focus.AudioMediaAppConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MediaServices
{
	public final Settings settings;
    public final Storage storage;
    public final Storage cache;
    public final Helper helper;
	public final AudioMediaAppConfiguration audioConfiguration;

	/**
	 * Created during class initialization, so every holder read in the constructor must already be
	 * usable.
	 */
	private final static MediaServices instance = new MediaServices();

	/**
	 * Passed to the default configuration below. Entries are added after construction.
	 */
	public final List mediaInfos = new ArrayList<>();
	public final MediaAppConfiguration mediaAppConfiguration;

	/**
	 * Used as the fallback for packages that have no configuration of their own.
	 */
	public MediaServices()
	{
		settings = SettingsHolder.getInstance().settings;
		storage = StorageHolder.getInstance().storage;
		cache = StorageHolder.getInstance().cache;
		helper = HelperHolder.getInstance().helper;
		audioConfiguration = AudioMediaAppConfiguration.getInstance();

		// Only checks that AppConfig can be obtained. A null instance throws NullPointerException
		// here.
		Objects.requireNonNull(AppConfig.getInstance());
		final AppIdentity appIdentity = AppIdentityFactory.getInstance().defaultIdentity;
		// The default configuration uses a single DurationCalculator2.
		final DurationCalculator[] defaultCalculator = new DurationCalculator[] { new DurationCalculator2() };

		final CalculationConfig calculationConfig = new CalculationConfig(defaultCalculator);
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
