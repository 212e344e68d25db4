/*
 * Classifies the build by combining the configured server environment with the build's release or
 * debug mode, through a shared instance.
 */
package com.torvetia.odm.utilities;

import app.login.ServerEnvironment;
import app.env.EnvironmentConstants;
import app.util2.BuildFlags;

/**
 * Class: BuildTypeUtil
 *
 */

public class BuildTypeUtil {

    private static final BuildTypeUtil instance = new BuildTypeUtil();
    public BuildTypeUtil() { }
    public static BuildTypeUtil getInstance() { return instance; }

    //==============================================================================================

    private final BuildFlags buildInfo = BuildFlags.getInstance();

    //==============================================================================================

    public boolean isDevOrTestBuild() {
        // DEV is always true; QA, STAGE and UAT are true only when isReleaseMode; PROD is false.
        return EnvironmentConstants.environment == ServerEnvironment.DEV ||  ((EnvironmentConstants.environment == ServerEnvironment.QA ||  EnvironmentConstants.environment == ServerEnvironment.STAGE || EnvironmentConstants.environment == ServerEnvironment.UAT) && buildInfo.isReleaseMode());
    }

    public boolean isUatOrProdBuild() {
        // UAT is always true, PROD only when isDebugMode, and every other environment is false.
        return EnvironmentConstants.environment == ServerEnvironment.UAT || (EnvironmentConstants.environment == ServerEnvironment.PROD && buildInfo.isDebugMode());
    }
}
