package app.meter;

import com.torvetia.odm.R;

/**
 * The merged matching XML resource IDs.
 */
public abstract class ResourceIdGroup {
    /**
     * The First resource id.
     */
    public static final int resourceIdFirst = R.string.cpt_first_matching_xml;
    /**
     * The Second resource id.
     */
    public static final int resourceIdSecond = R.string.cpt_second_matching_xml;
    /**
     * The Third resource id
     */
    public static final int resourceIdThird = R.string.cpt_third_matching_xml;
    /**
     * The Fourth resource id
     */
    public static final int resourceIdFourth = R.string.cpt_fourth_matching_xml;
}
