package app.model;

import java.util.List;

/**
 * The reply of the survey-details request (Gson): the surveys open to the panelist, each with the
 * name shown in the list and the link it opens.
 */
public class SurveysResponse {
    public List<Survey> surveys;

    public static class Survey {
        public String name;
        public String url;
    }
}
