package app.meter;

import com.torvetia.odm.R;

/**
 * The merged matching XML resource ID
 */
public abstract class ResourceIdSingle {
    /**
     * The Resource id.
     */
    public static final int resourceId = R.string.merged_matching_xml;
}
