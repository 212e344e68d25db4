package app.ui2;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.SurveysResponse;
import com.torvetia.odm.utilities.NavigationUtil;

/**
 * One row per survey showing its name; a tap opens the survey's link.
 */
public class SurveysAdapter extends RecyclerView.Adapter<SurveysAdapter.SurveyHolder> {
    private final Context context;
    private final SurveysResponse response;

    static class SurveyHolder extends RecyclerView.ViewHolder {
        final TextView name;

        SurveyHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
        }
    }

    public SurveysAdapter(Context context, SurveysResponse response) {
        this.context = context;
        this.response = response;
    }

    @Override
    public SurveyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SurveyHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(SurveyHolder holder, int position) {
        SurveysResponse.Survey survey = response.surveys.get(position);
        holder.name.setText(survey.name);
        holder.itemView.setOnClickListener(v -> NavigationUtil.getInstance().openUri(context, Uri.parse(survey.url)));
    }

    @Override
    public int getItemCount() {
        return response.surveys.size();
    }
}
