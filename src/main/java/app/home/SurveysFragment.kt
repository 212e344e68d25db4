/*
 * Shows an onboarding screen that fetches a survey list and displays it or an empty-state view.
 * onCreateView inflates the layout and derives surveyUrl from a locale-selected survey link;
 * onResume then calls loadSurveys, which shows a progress dialog and passes surveyUrl and request
 * headers to the presenter with this fragment as callback. onResult hands the JSON to showSurveys
 * on the UI thread, which fills the list and dismisses the dialog. So the order onAttach,
 * onCreateView, onResume matters for context and surveyUrl.
 */
package app.home

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.headers.RequestHeaders
import app.links.LinkUtils
import app.diagnostics.FieldDiagnosticLog
import app.model.SurveysResponse
import app.mvp.RetroFitService
import app.mvp.StringCallback
import app.ui2.SurveysAdapter
import com.google.gson.Gson
import com.torvetia.odm.metersdkapplication.R
import com.torvetia.odm.utilities.DialogUtil
import eula.EulaUtil

class SurveysFragment : OnboardingScreenFragment(), StringCallback {
    private var rootView: View? = null
    private var surveyList: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: SurveysAdapter? = null
    /**
     * Set in onAttach and null before it; used for the dialog, headers, link lookup and adapter.
     */
    private var context: Context? = null
    private var progressDialog: ProgressDialog? = null
    private var emptyView: LinearLayout? = null
    private var listContainer: LinearLayout? = null
    private var analytics: DialogUtil? = null
    private val controller = EulaUtil.getInstance()
    private val presenter = RetroFitService()
    private var surveyUrl: String? = null

    override fun getScreenType(): OnboardingScreen = OnboardingScreen.SURVEYS_SCREEN

    init {
        analytics = DialogUtil.getInstance()
    }

    override fun onAttach(context: Context) {
        this.context = context
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_surveys, container, false)

        val title = rootView?.findViewById<View>(R.id.title) as TextView
        title.text = controller.getEulaString(getContext(), R.string.eula_surveys)

        listContainer = rootView?.findViewById(R.id.list_container)
        emptyView = rootView?.findViewById(R.id.empty_view)
        surveyList = rootView?.findViewById(R.id.my_recycler_view)

        val surveys = LinkUtils.getInstance()
            .selectLinkWithOption(context, "survey_links", controller.getEulaLocale(context, false), true)
        FieldDiagnosticLog.debug("SurveysFragment", "Survey URL $surveys")
        // Every occurrence of the path is removed, so "base/emm/surveydetails" becomes "base/"; a
        // null link leaves surveyUrl null.
        surveyUrl = surveys?.replace("emm/surveydetails", "")

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen fetches again and shows a new dialog.
        loadSurveys()
    }

    private fun loadSurveys() {
        // Kept in a field so showSurveys can dismiss it once the response arrives.
        progressDialog = analytics?.showProgressDialog(context as Activity?)
        val headers = RequestHeaders.buildHeaders(context)
        presenter.fetchToken(surveyUrl, headers, this@SurveysFragment)
    }

    override fun onResult(json: String) {
        // Views are touched on the UI thread, where Retrofit calls back on Android.
        (context as Activity?)?.runOnUiThread { showSurveys(json) }
    }

    private fun showSurveys(json: String) {
        val surveyResponse = Gson().fromJson(json, SurveysResponse::class.java)
        Log.d("SurveysFragment", "onSuccess: ")
        // A null parse result or a null or empty surveys list counts as zero, so {"surveys":[]}
        // shows the empty view.
        if ((surveyResponse?.surveys?.size ?: 0) > 0) {
            // Stays null when context is null, leaving the list without an adapter.
            adapter = context?.let { SurveysAdapter(it, surveyResponse) }
            layoutManager = LinearLayoutManager(context)
            surveyList?.layoutManager = layoutManager
            surveyList?.adapter = adapter
            listContainer?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
        } else {
            listContainer?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        }
        // Runs in both branches, so the dialog from loadSurveys closes whether or not surveys were
        // found.
        progressDialog?.dismiss()
    }
}
