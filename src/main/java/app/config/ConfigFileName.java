package app.config;

import com.torvetia.odm.R;

/**
 * The raw TDCP configs the app ships. One config serves every server environment.
 */
public class ConfigFileName {
    public static final int jsonConfigFileName = R.raw.tdcp_config;
    public static final int filePostfix = R.raw.tdcp_config;
}
