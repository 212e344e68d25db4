package media.config;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.AppIdentityFactory;
import app.util2.PackageManagerUtilBase;
import app.util2.PackageManagerUtilHolder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds media configuration for each package, together with lists that classify packages.
 * getConfiguration returns the entry a package has in the configurations map, or falls back to the
 * shared default from MediaServices. loadHomePackages fills the home list from an activity query
 * for the home intent, and it also adds one fixed VPN dialog package that isExcludedPackage
 * checks. Tracked packages are the union of the home, PiP-title and excluded packages, and
 * isPipTitle flags only titles of PiP-title packages that contain the PiP keywords.
 */
public abstract class MediaAppConfigurations
{

	private final String tag = "NGM:MediaAppConfigurationsInterface";

	public final List<String> pipPackages = new ArrayList<>();
	public final List<String> foregroundPackages = new ArrayList<>();
	public final List<String> excludedPackages = new ArrayList<>();
	public final List<String> pipTitlePackages = new ArrayList<>();
	public List<String> homePackages = new ArrayList<>();
	public List<String> vpnPackages = new ArrayList<>();

	protected final Map<String, MediaAppConfiguration> configurations = new HashMap<>();

	private final MediaServices defaultConfig = MediaServices.getInstance();

	private final PackageManagerUtilBase packageManagerHelper = PackageManagerUtilHolder.getInstance().getPackageUtil();

	private final String homePackageMessage = "Found " + "HOME" + " package: ";

	public MediaAppConfiguration getConfiguration(String packageName)
	{
		MediaAppConfiguration config = configurations.get(packageName);
		if (config != null)
		{
			return config;
		}

		return this.defaultConfig.mediaAppConfiguration;
	}

	public boolean isHomePackage(String packageName)
	{
		if (this.homePackages.contains(packageName) == true)
		{
			return true;
		}
		return false;
	}

	public boolean isTrackedPackage(String packageName)
	{
		// Excluded packages count as tracked, so the VPN dialog package qualifies here.
		if (isHomePackage(packageName) == true || this.pipTitlePackages.contains(packageName) == true || isExcludedPackage(packageName) == true)
		{
			return true;
		}
		return false;
	}

	public boolean isPipTitle(String packageName, String title)
	{
		if (packageName == null)
		{
			return false;
		}

		final MediaLogMessages mediaLogMessages = MediaLogMessages.getInstance();

		if (this.pipTitlePackages.contains(packageName) == true)
		{
			boolean isPipTitle = false;

			if (title != null)
			{
				// Locale.ROOT keeps lowercasing independent of the device locale; matching is by
				// substring, so "Movie - PiP" qualifies through "pip".
				String lowerCaseTitle = title.toLowerCase(Locale.ROOT);
				if ((lowerCaseTitle.indexOf(mediaLogMessages.pipKeyword) >= 0) || ((lowerCaseTitle.indexOf(mediaLogMessages.pictureInPictureKeyword) >= 0)))
				{
					isPipTitle = true;
				}
			}
			return isPipTitle;
		}
		return false;
	}

	public boolean isExcludedPackage(String packageName)
	{
		if (this.vpnPackages.contains(packageName) == true)
		{
			return true;
		}
		return false;
	}

	public void loadHomePackages(Context context)
	{
		final Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		homeIntent.addCategory(Intent.CATEGORY_HOME);

		// MATCH_ALL asks for every matching activity; the package of each result is logged and
		// then stored.
		final List<ResolveInfo> resolveInfos = this.packageManagerHelper.queryActivities(context, homeIntent, PackageManager.MATCH_ALL);

		for (int i = 0, c = resolveInfos.size(); i < c; i++)
		{
			final ResolveInfo resolveInfo = resolveInfos.get(i);
			FieldDiagnosticLog.debug(tag, homePackageMessage + resolveInfo.activityInfo.packageName);
			// Stored through AppIdentityFactory.internPackageName; the list is never cleared, so
			// repeated loads add duplicates.
			this.homePackages.add(AppIdentityFactory.getInstance().internPackageName(resolveInfo.activityInfo.packageName));
		}

		// Added on every call, so two loads list it twice, which contains-based lookups ignore.
		this.vpnPackages.add("com.android.vpndialogs"); // VPN popup
	}

}
