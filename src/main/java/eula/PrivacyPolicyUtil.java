package eula;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for the privacy policy links the server sets.
 */
public class PrivacyPolicyUtil {
    private static final PrivacyPolicyUtil instance = new PrivacyPolicyUtil();

    public static PrivacyPolicyUtil getInstance() {
        return instance;
    }

    /**
     * Each policy link as the JSON text the link lists keep, stamped with the time its set was
     * created.
     */
    public List<String> parsePolicies(long createTime, JSONArray policies) throws JSONException {
        List<String> links = new ArrayList<>();
        for (int i = 0; i < policies.length(); i++) {
            JSONObject policy = new JSONObject(policies.get(i).toString());
            policy.put("createTime", createTime);
            links.add(policy.toString());
        }
        return links;
    }
}
