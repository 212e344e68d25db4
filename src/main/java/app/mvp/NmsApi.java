package app.mvp;

import java.util.Map;

import p4.E_2;

import q5.j_2;
import q5.k_2;
import q5.o_2;
import q5.y_2;

/**
 * Calls resolve against the base URL given to ApiClient.create; fetch and fetchPage take a
 * caller-supplied url.
 */
public interface NmsApi {

    @q5.f_2
    p5.d_2<E_2> fetch(@y_2 String url, @j_2 Map<String, String> headers);
    @q5.f_2("country-iso")
    @k_2("Accept: application/json")
    p5.d_2<E_2> getCountryIso();

    @o_2("emm/surveydetails")
    p5.d_2<E_2> getSurveyDetails(@j_2 Map<String, String> headers);
    @q5.f_2
    p5.d_2<E_2> fetchPage(@y_2 String url);

}
