package eula;

import android.content.Context;

import app.links.LinkUtils;
import app.mvp.RetroFitService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
     * Downloads the privacy policy linked for the EULA locale as privacy_<language>.pdf; its link
     * is kept as its version and the locale's country as its language.
     */
    public void fetchPolicyLinks(Context context) {
        Locale locale = EulaUtil.getInstance().getEulaLocale(context, false);
        LinkUtils links = LinkUtils.getInstance();
        String url = links.selectLink(context, links.privacyPolicyLinksKey, locale);
        if (url != null && !url.isEmpty()) {
            new RetroFitService().downloadPrivacyPolicy(context, url, policyFileName(locale), url, locale.getCountry());
        }
    }

    /** True when the stored policy file exists and is the one of the EULA locale's language. */
    public boolean isPolicyForLocale(Context context, String path) {
        if (path == null || !new File(path).exists()) {
            return false;
        }
        return new File(path).getName().equals(policyFileName(EulaUtil.getInstance().getEulaLocale(context, false)));
    }

    private String policyFileName(Locale locale) {
        return String.format("privacy_%s.pdf", locale.getLanguage().toLowerCase());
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
