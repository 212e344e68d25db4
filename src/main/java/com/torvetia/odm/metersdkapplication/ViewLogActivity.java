/*
 * Shows the meter SDK data store as a scrollable table, and lets the user pick which records to
 * show or search them from one text field. The field's text is matched against the option names
 * from the resources. A matching option index picks a visitor from visitorArray, which clears the
 * table and rebuilds its rows from the store. Enter then searches the shown cells for the text and
 * scrolls to the next match. The visitors, findNext and the search state fields all work on the
 * one TableLayout, and a changed field text starts the search over. Each resume registers the
 * broadcast receiver, exports the store to a cache file and puts the first option in the field;
 * onPause unregisters the receiver.
 */
package com.torvetia.odm.metersdkapplication;

import app.events2.EventEntry;
import app.events2.MultimediaUsage;
import app.events2.WebUsage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;

import app.diagnostics.FieldDiagnosticLog;

import emm.db.DataStoreProvider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import meter.MeterCollectorFactory;

/**
 * Provides a view into meter sdk local db database temp file.
 */
public class ViewLogActivity extends Activity {

  /** The tag. */
  private final String TAG = "NMS:ViewLogActivity";

  /**
   * Prefixes for the FieldDiagnosticLog debug messages below; each is joined with a value where it
   * is used, e.g. VISIT_SIZE + 12 logs "visit - size: 12".
   */
  private final String UPDATE_DATA = "updateData - value: ";
  private final String VISIT_SIZE = "visit - size: ";
  private final String UPDATE_DATA_ON_UI_THREAD = "updateDataOnUiThread - eval event type value: ";
  private final String SEARCH_AND_SCROLL = "searchAndScroll";
  private final String DISMISS_PROGRESS = "dismissProgress";
  private final String FIND_NEXT_SEARCH_AT = "findNext search at: ";
  private final String SEARCH_Y = " search y: ";
  private final String ON_CREATE = "onCreate - Loaded EventTypes total: ";
  private final String RESETTING_SEARCH = "resetting search";
  private final String SHOW_PROGRESS = "showProgress";
  private final String DBVISITOR = " DbVisitor: ";

  /**
   * Every exception caught in this class, in the visitors or in the update runnable, is passed to
   * crashlyticsUtil.logError with this TAG.
   */
  private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
  private final AndroidConstants androidConstants = AndroidConstants.getInstance();
  /**
   * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
   * activity is resumed.
   */
  private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, TAG);

  /** Event filters used by intent filter. */
  private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();

  /** Application dialog used by show progress and dismiss progress */
  private ProgressDialog dialog;

  /** Table cell index used to start search */
  private long currentTableCellIndex = 0;

  /** Used when building a log table */
  private LayoutInflater mInflater;

  /** Arrays used by auto complete text view */
  private String[] stringArray;

  /** AutoCompleteTextView current selection value */
  private String currentValue = null;

  /** Current index for selected table data */
  private int currentIndex = -1;

  /** Zero vector */
  private final int[] ORIGIN = { 0, 0 };

  /** Visits browser table of meter sdk db */
  private final class BrowserDbVisitor extends DbVisitor {

    /**
     * Header labels for the three columns, in the same order as the data cells added per record
     * below.
     */
    private final String URL = "url";
    private final String TIME = "time";
    private final String PACKAGE_NAME = "package name";

    /**
     * Instantiates a new browser db visitor.
     *
     * @param includeHeaders
     *          -
     *          True indicates table rows include header cell labels
     */
    public BrowserDbVisitor(boolean includeHeaders) {
      // The flag is read back as includeHeaders in visit() to decide whether an empty result still
      // gets a header row.
      super(includeHeaders);
    }

    @Override
    public void visit() {
      super.visit();
      // Reads every web usage record from the store on the calling thread, which is the UI thread
      // when reached through updateData.
      List<WebUsage> webUsages = DataStoreProvider.getStore(ViewLogActivity.this).getWebUsages();
      // Rows are appended to whatever the table already holds; updateData clears it first, and
      // AllDbVisitor relies on this appending to stack several sections in one table.
      TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
      int total = webUsages.size();
      // A header row is added when there is data, or when headers were asked for even with no
      // data; with includeHeaders false and an empty list nothing is added, so an empty section
      // leaves no trace in the combined view.
      if (total > 0 || includeHeaders) {
        TableRow tr = (TableRow) inflate(R.layout.table_row, null);
        TextView textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(URL);
        tr.addView(textView);
        textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(TIME);
        tr.addView(textView);
        textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(PACKAGE_NAME);
        tr.addView(textView);
        table.addView(tr);
      }
      // One row per record with cells in header order: URL, device time, package name. Every child
      // the visitors add is a TableRow of TextViews, which findNext depends on when it casts them.
      for (int i = 0; i < total; i++) {
        TableRow tr;
        tr = (TableRow) inflate(R.layout.table_row, null);
        WebUsage webUsage = webUsages.get(i);
        TextView cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(webUsage.getUrl());
        tr.addView(cell);
        cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(webUsage.getDeviceTime());
        tr.addView(cell);
        cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(webUsage.getPackageName());
        tr.addView(cell);
        table.addView(tr);
      }
    }
  }

  /** Visits audit table of meter sdk db */
  private final class AuditDbVisitor extends DbVisitor {

    /**
     * Labels for five of the nine header cells; the other four labels are written inline below.
     */
    private final String PACKAGE_NAME = "package name";
    private final String APP_NAME = "app name";
    private final String INSTALL_TIME = "install time";
    private final String UPDATE_TIME = "update time";
    private final String TIME = "event time";

    /**
     * Instantiates audit db visitor.
     *
     * @param includeHeaders
     *          -
     *          True indicates table rows include header cell labels
     */
    public AuditDbVisitor(boolean includeHeaders) {
      super(includeHeaders);
    }

    @Override
    public void visit() {
      // Any exception ends the visit and is logged; rows already added stay in the table. A
      // missing key makes getString throw JSONException, and a non-object entry makes
      // optJSONObject return null.
      try {
        super.visit();
        JSONArray json = new JSONArray();
        // readAuditRecords fills the passed array in place, so total below is its length after the
        // call.
        DataStoreProvider.getStore(ViewLogActivity.this).readAuditRecords(json);
        TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
        int total = json.length();
        // Nine header cells, matching the nine keys read per record in the loop below.
        if (total > 0 || includeHeaders) {
          TableRow tr = (TableRow) inflate(R.layout.table_row, null);
          TextView textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText(PACKAGE_NAME);
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText(APP_NAME);
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("executable");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("path");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("type");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("version");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText(INSTALL_TIME);
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText(UPDATE_TIME);
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText(TIME);
          tr.addView(textView);
          table.addView(tr);
        }
        // Each record must carry all nine keys; getString also turns non-string values such as
        // numbers into text.
        for (int i = 0; i < total; i++) {
          TableRow tr = (TableRow) inflate(R.layout.table_row, null);
          JSONObject item = json.optJSONObject(i);
          TextView cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("package_name"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("app_name"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("executable"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("path"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("type"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("version"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("install_time"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("update_time"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("event_time"));
          tr.addView(cell);
          table.addView(tr);
        }
      } catch (Exception e) {
        crashlyticsUtil.logError(TAG, "Exception", e);
      }
    }
  }

  /** Visits battery table of meter sdk db */
  private final class BatteryDbVisitor extends DbVisitor {

    /**
     * Labels for two of the seven header cells; the rest are written inline.
     */
    private final String CHARGER_SOURCE = "charger source";
    private final String EVENT_TIME = "event time";

    /**
     * Instantiates a new battery db visitor.
     *
     * @param includeHeaders
     *          -
     *          True indicates table rows include header cell labels
     */
    public BatteryDbVisitor(boolean includeHeaders) {
      super(includeHeaders);
    }

    @Override
    public void visit() {
      // Same handling as the audit visitor: the first bad record stops the loop and the exception
      // is logged, leaving earlier rows in place.
      try {
        super.visit();
        JSONArray json = new JSONArray();
        // The store fills the array in place; total is read only after this call.
        DataStoreProvider.getStore(ViewLogActivity.this).readBatteryRecords(json);
        TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
        int total = json.length();
        if (total > 0 || includeHeaders) {
          TableRow tr = (TableRow) inflate(R.layout.table_row, null);
          TextView textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("level");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("voltage");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("health");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("technology");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("temperature");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText(CHARGER_SOURCE);
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText(EVENT_TIME);
          tr.addView(textView);
          table.addView(tr);
        }
        // One row per battery record, cells in header order from level through event_time.
        for (int i = 0; i < total; i++) {
          TableRow tr = (TableRow) inflate(R.layout.table_row, null);
          JSONObject item = json.optJSONObject(i);
          TextView cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("level"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("voltage"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("health"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("technology"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("temperature"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("charger_source"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(item.getString("event_time"));
          tr.addView(cell);
          table.addView(tr);
        }
      } catch (Exception e) {
        crashlyticsUtil.logError(TAG, "Exception", e);
      }
    }
  }

  /** Visits webid table of meter sdk db */
  private final class WebIdDbVisitor extends DbVisitor {

    /**
     * Label of the second header cell; the first is written inline.
     */
    private final String TIME = "event time";

    /**
     * Instantiates a new web identifier database visitor.
     *
     * @param includeHeaders
     *          -
     *          True indicates table rows include header cell labels
     */
    public WebIdDbVisitor(boolean includeHeaders) {
      super(includeHeaders);
    }

    @Override
    public void visit() {
      try {
        super.visit();
        // The web id comes from the meter collector rather than the data store, as one object; a
        // null result adds no data row.
        JSONObject json = MeterCollectorFactory.getCollector(ViewLogActivity.this).getWebId();
        TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
        // Header when there is an object or headers were requested, so the combined view shows
        // nothing for an absent web id.
        if (json != null || includeHeaders) {
          TableRow tr = (TableRow) inflate(R.layout.table_row, null);
          TextView textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText("Web id");
          tr.addView(textView);
          textView = (TextView) inflate(R.layout.table_column, null);
          textView.setText(TIME);
          tr.addView(textView);
          table.addView(tr);
        }
        // At most one data row: the id and its event_time.
        if (json != null) {
          TableRow tr = (TableRow) inflate(R.layout.table_row, null);
          TextView cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(json.getString("id"));
          tr.addView(cell);
          cell = (TextView) inflate(R.layout.table_column, null);
          cell.setText(json.getString("event_time"));
          tr.addView(cell);
          table.addView(tr);
        }
      } catch (Exception e) {
        crashlyticsUtil.logError(TAG, "Exception", e);
      }
    }
  }

  /** Visits event table of meter sdk db */
  private final class EventsDbVisitor extends DbVisitor {

    private final String ID = "Id";
    private final String ACTION = "Action";
    private final String COMMENT = "Comment";
    private final String DEVICE_TIME = "Time";
    /**
     * Width cap in pixels for the comment cell, so a long comment cannot make its column wider
     * than 4000 pixels.
     */
    private final int MAX_WIDTH = 4000;

    /**
     * Instantiates a new event db visitor.
     *
     * @param includeHeaders
     *          -
     *          True indicates table rows include header cell labels
     */
    public EventsDbVisitor(boolean includeHeaders) {
      super(includeHeaders);
    }

    @Override
    public void visit() {
      super.visit();
      // Entries come back as a list; row order follows the list order.
      List<EventEntry> events = DataStoreProvider.getStore(ViewLogActivity.this).getEventEntries();
      // Logs only the record count, e.g. "visit - size: 0" for an empty table.
      FieldDiagnosticLog.debug(TAG, VISIT_SIZE + events.size());
      TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
      int total = events.size();
      if (total > 0 || includeHeaders) {
        TableRow tr = (TableRow) inflate(R.layout.table_row, null);
        TextView textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(ID);
        tr.addView(textView);
        textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(ACTION);
        tr.addView(textView);
        textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(COMMENT);
        tr.addView(textView);
        textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(DEVICE_TIME);
        tr.addView(textView);
        table.addView(tr);
      }
      for (int i = 0; i < total; i++) {
        TableRow tr;
        tr = (TableRow) inflate(R.layout.table_row, null);
        EventEntry event = events.get(i);
        TextView cell = (TextView) inflate(R.layout.table_column, null);
        // The numeric id is shown as decimal text.
        cell.setText(Long.valueOf(event.getId()).toString());
        tr.addView(cell);
        cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(event.getAction());
        tr.addView(cell);
        cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(event.getComment());
        // Only the comment column gets the width cap; the other cells size to their text.
        cell.setMaxWidth(MAX_WIDTH);
        tr.addView(cell);
        cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(event.getDeviceTime());
        tr.addView(cell);
        table.addView(tr);
      }
    }
  }

  /** Visits multimedia table of meter sdk db */
  private final class MultimediaDbVisitor extends DbVisitor {

    private final String NAME = "Name";
    private final String ARTIST = "Artist";
    private final String DURATION = "Duration";
    private final String PACKAGE = "Package";
    private final String TIME = "Time";

    /**
     * Instantiates a new multimedia db visitor.
     *
     * @param includeHeaders
     *          -
     *          True indicates table rows include header cell labels
     */
    public MultimediaDbVisitor(boolean includeHeaders) {
      super(includeHeaders);
    }

    @Override
    public void visit() {
      super.visit();
      // Read on the calling thread like the other store visitors; an exception here is not caught
      // locally and reaches the runnable in updateDataOnUiThread.
      List<MultimediaUsage> multimediaUsages = DataStoreProvider.getStore(ViewLogActivity.this).getMultimediaUsages();
      FieldDiagnosticLog.debug(TAG, VISIT_SIZE + multimediaUsages.size());
      TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
      int total = multimediaUsages.size();
      if (total > 0 || includeHeaders) {
        TableRow tr = (TableRow) inflate(R.layout.table_row, null);
        TextView textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(NAME);
        tr.addView(textView);
        textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(ARTIST);
        tr.addView(textView);
        textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(DURATION);
        tr.addView(textView);
        textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(PACKAGE);
        tr.addView(textView);
        textView = (TextView) inflate(R.layout.table_column, null);
        textView.setText(TIME);
        tr.addView(textView);
        table.addView(tr);
      }
      for (int i = 0; i < total; i++) {
        TableRow tr;
        tr = (TableRow) inflate(R.layout.table_row, null);
        MultimediaUsage multimediaUsage = multimediaUsages.get(i);
        TextView cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(multimediaUsage.getName());
        tr.addView(cell);
        cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(multimediaUsage.getArtistName());
        tr.addView(cell);
        cell = (TextView) inflate(R.layout.table_column, null);
        // Duration is shown as its plain decimal number, with no unit formatting.
        cell.setText(Long.valueOf(multimediaUsage.getDuration()).toString());
        tr.addView(cell);
        cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(multimediaUsage.getPackageName());
        tr.addView(cell);
        cell = (TextView) inflate(R.layout.table_column, null);
        cell.setText(multimediaUsage.getDeviceTime());
        tr.addView(cell);
        table.addView(tr);
      }
    }
  }

  /** Visits all tables combined of meter sdk db. */
  private final class AllDbVisitor extends DbVisitor {

    /** The visitor array. */
    private final DbVisitor[] visitorArray = new DbVisitor[] { new AuditDbVisitor(false), new BatteryDbVisitor(false), new BrowserDbVisitor(false), new EventsDbVisitor(false), new MultimediaDbVisitor(false), new WebIdDbVisitor(false) };

    /**
     * Instantiates a new all db visitor.
     *
     * @param includeHeaders
     *          -
     *          True indicates table rows include header cell labels
     */
    public AllDbVisitor(boolean includeHeaders) {
      // The six child visitors are built with headers off, so only sections that have records add
      // rows.
      super(includeHeaders);
    }

    @Override
    public void visit() {
      super.visit();
      // Runs the child visitors in order audit, battery, browser, events, multimedia, web id; each
      // appends its own header row and data rows to the same table.
      for (int i = 0, length = visitorArray.length; i < length; i++) {
        visitorArray[i].visit();
      }
    }
  }

  /** The visitor array by table names in enumerated order. */
  private final DbVisitor[] visitorArray = new DbVisitor[] { new AllDbVisitor(true), new AuditDbVisitor(true), new BatteryDbVisitor(true), new BrowserDbVisitor(true), new EventsDbVisitor(true), new MultimediaDbVisitor(true), new WebIdDbVisitor(true) };

  /**
   * Dismisses any visible progress dialog.
   */
  private void dismissProgress() {
    // Only the dialog held in the field is dismissed; showProgress calls this before storing a new
    // dialog, so it closes the previous one.
    if (dialog != null && dialog.isShowing()) {
      FieldDiagnosticLog.debug(TAG, DISMISS_PROGRESS);
      dialog.dismiss();
    }
  }

  /**
   * Exports db to the temp file view_temp.db in the application cache directory.
   */
  private void exportDb() {
    // Runs on the calling thread, which is the UI thread in both onCreate and onResume; the path
    // is fixed, so every call targets the same file.
    DataStoreProvider.getStore(this).exportTo(getApplicationContext().getCacheDir() + "/view_temp.db");
  }

  /**
   * Gets the index based on auto complete textView display value.
   *
   * @param event_type_value -
   *          Name of displayed column header option
   *
   * @return -
   *         the index of meter sdk db table option
   */
  private int getIndexChanged(String event_type_value) {
    // Exact, case-sensitive match against the option names. A match with the table already shown
    // also gives -1, so re-entering the current option does not reload it. Example: with
    // currentIndex 1, the text of option 1 gives -1 and the text of option 2 gives 2.
    for (int i = 0, length = stringArray.length; i < length; i++) {
      if (event_type_value.compareTo(stringArray[i]) == 0 && currentIndex != i) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Inflates a layout resource used for building log table rows and cells.
   */
  public View inflate(int resource, ViewGroup root) {
    // With a null root the view comes back unattached; the visitors attach it themselves with
    // addView.
    return mInflater.inflate(resource, root);
  }

  /**
   * Find next used to locate next search match in table.
   *
   * @param evtValue -
   *          The search target value
   * @return returns an array containing scroll coordinates if match found else the origin
   */
  public int[] findNext(String evtValue) {
    // Reused for the one debug message written on a match.
    StringBuilder sb = new StringBuilder();
    // coordinates[0] stays 0, so there is no horizontal scroll; coordinates[1] sums the heights of
    // rows already passed, which is the top of the current row.
    int[] coordinates = new int[2];
    TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
    int childCount = table.getChildCount();
    // Counts every cell across all rows, row by row from 0; currentTableCellIndex holds the count
    // of the last match.
    long cellIndex = 0;
    for (int i = 0; i < childCount; i++) {
      TableRow tableRow = (TableRow) table.getChildAt(i);
      int columnCount = tableRow.getChildCount();
      for (int j = 0; j < columnCount; j++) {
        CharSequence cs = ((TextView) tableRow.getChildAt(j)).getText();
        // Only cells strictly after the last match are tested, by case-sensitive substring.
        // Example: rows of 4 cells with heights 40, 40 and 60 and a last match at 3; a hit in the
        // third row's second cell has cellIndex 9 and returns y 80.
        if (cellIndex > currentTableCellIndex && cs.toString().indexOf(evtValue) >= 0) {
          sb.delete(0, sb.length());
          FieldDiagnosticLog.debug(TAG, sb.append(FIND_NEXT_SEARCH_AT).append(cellIndex).append(SEARCH_Y).append(coordinates[1]).toString());
          currentTableCellIndex = cellIndex;
          return coordinates;
        }
        cellIndex++;
      }
      // Added after the row's cells are tested, so a match uses only the heights of the rows above
      // it.
      coordinates[1] += tableRow.getHeight();
    }
    // Nothing matched after the last hit, so the next call scans again from the first row.
    resetSearch();
    // The shared zero vector scrolls the view back to the top.
    return ORIGIN;
  }

  @Override
  public void onBackPressed() {
    FieldDiagnosticLog.debug(TAG, "onBackPressed");
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    FieldDiagnosticLog.debug(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    // Called on the crashlyticsUtil singleton with this activity, after super.onCreate and before
    // the layout is set.
    crashlyticsUtil.registerTokenListener(this);
    setContentView(R.layout.view_log);
    // Created once per instance; the visitors' inflate calls need it, so no visitor may run before
    // this.
    if (mInflater == null) {
      mInflater = LayoutInflater.from(this);
    }
    final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
    // AutoCompleteTextView applies a threshold of 1 for values of 0 or less, so suggestions appear
    // from the first typed character.
    autoCompleteTextView.setThreshold(0);
    // Option names; position i selects visitorArray[i], so both must list tables in the same
    // order, and onResume reads entry 0.
    stringArray = getResources().getStringArray(R.array.event_types_array);
    FieldDiagnosticLog.debug(TAG, ON_CREATE + stringArray.length);
    autoCompleteTextView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, stringArray));
    // A picked suggestion is handled through the field's full text, not through position, which is
    // only logged.
    autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FieldDiagnosticLog.debug(TAG, "onItemClick - position: " + position);
        String value = autoCompleteTextView.getText().toString();
        int index = getIndexChanged(value);
        updateDataOnUiThread(autoCompleteTextView, value, index);
      }

    });
    autoCompleteTextView.setSingleLine();
    // Handles hardware key events on the field; the listener returns true where the key is fully
    // handled here.
    autoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        FieldDiagnosticLog.debug(TAG, "onKey - keyCode: " + keyCode + " asString: " + KeyEvent.keyCodeToString(keyCode));

        // Back is consumed and forwarded for both its down and up events.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          onBackPressed();
          return true;
        }
        final String value = autoCompleteTextView.getText().toString();
        // Delete and either shift key trim the last character by hand; on an empty field they
        // leave the activity instead.
        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
          // Only the key-down of a press acts; its key-up is consumed as well.
          if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
          }
          if (value != null && !value.isEmpty()) {
            // Example: "Batt" becomes "Bat" and the cursor goes to 3, the end of the new text.
            final int index = value.length() - 1;
            autoCompleteTextView.setText(value.substring(0, index));
            autoCompleteTextView.setSelection(index);
            return true;
          } else {
            onBackPressed();
            return true;
          }
        } else {
          // Every other key, on both down and up, re-evaluates the text: a full option name loads
          // that table, and any other text only updates the search state.
          final int index = getIndexChanged(value);
          updateDataOnUiThread(autoCompleteTextView, value, index);
          // Enter searches on its key-down and both its events are consumed. Other keys return
          // false, so the field still handles them itself.
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              searchAndScroll(autoCompleteTextView, value, index);
            }
            return true;
          }
        }
        return false;
      }
    });
    // Exported once here and again in every onResume.
    exportDb();
  }

  @Override
  protected void onPause() {
    super.onPause();
    FieldDiagnosticLog.debug(TAG, "onPause");
    // Pairs with the registration in onResume; each pause must follow a matching resume.
    unregisterReceiver(meterSdkActivityReceiver);
  }

  @Override
  public void onResume() {
    FieldDiagnosticLog.debug(TAG, "onResume");
    super.onResume();
    // From API 33 a receiver flag is passed; RECEIVER_EXPORTED lets broadcasts from other apps
    // reach this receiver.
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(meterSdkActivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(meterSdkActivityReceiver, intentFilter);
    }
    // The dialog is shown, the export runs and the dialog is dismissed within this one UI-thread
    // call.
    showProgress();
    exportDb();
    dismissProgress();
    AutoCompleteTextView pkgTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
    // Puts the first option in the field; setText fires neither the key nor the item-click
    // listener, so no table loads until the user acts.
    pkgTextView.setText(stringArray[0]);
  }

  /**
   * Reset search to begin.
   */
  private void resetSearch() {
    // Logs only when a search was under way.
    if (currentTableCellIndex != 0) {
      FieldDiagnosticLog.debug(TAG, RESETTING_SEARCH);
    }
    currentTableCellIndex = 0;
  }

  /**
   * Search and scroll.
   *
   * @param autoCompleteTextView -
   *          the search field
   * @param value -
   *          the search target provided by user
   * @param index -
   *          the index of display colum option to support data refresh
   */
  public void searchAndScroll(AutoCompleteTextView autoCompleteTextView, String value, int index) {
    FieldDiagnosticLog.debug(TAG, SEARCH_AND_SCROLL);
    ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
    // Either the top of the next matching row or ORIGIN when no further cell matches.
    int[] coordinates = findNext(value);
    scrollView.scrollTo(coordinates[0], coordinates[1]);
  }

  /**
   * Provides a UI thread runnable for updating table data.
   *
   * @param autoCompleteTextView
   *          -
   *          the search field
   * @param value
   *          -
   *          the search target provided by user
   * @param index
   *          -
   *          the index of display colum option to support data refresh
   *
   */
  private void updateDataOnUiThread(AutoCompleteTextView autoCompleteTextView, String value, int index) {
    // Null or empty text does nothing, not even a search reset.
    if (value != null && !value.isEmpty()) {
      // A text different from the last one restarts the search from the first row.
      if (currentValue == null || currentValue.compareTo(value) != 0) {
        resetSearch();
        currentValue = value;
      }
      // Only the first character is upper-cased, e.g. "battery" becomes "Battery". The cursor stays
      // where it was.
      final int cursor = autoCompleteTextView.getSelectionStart();
      autoCompleteTextView.setText(Character.toUpperCase(value.charAt(0)) + value.substring(1));
      autoCompleteTextView.setSelection(cursor);
      FieldDiagnosticLog.debug(TAG, UPDATE_DATA_ON_UI_THREAD + value);
      // -1 means no option matched or the option is already shown, so only the capitalization
      // applies.
      if (index != -1) {
        showProgress();
        // The listeners run on the UI thread, where runOnUiThread runs the action at once, so the
        // table is rebuilt before this method returns; a visitor's exception is logged here
        // instead of reaching the listener.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              updateData(value, index);
            } catch (Exception e) {
              crashlyticsUtil.logError(TAG, "Exception", e);
            }
          }
        });
      }
    }
  }

  /**
   * Updates table data based on auto complete textView display value and search target.
   *
   * @param value
   *          -
   *          the search target provided by user
   * @param index
   *          -
   *          the index of display colum option to support data refresh
   */
  private void updateData(String value, int index) {
    // index must lie in visitorArray: 0 is the combined view with headers, 1 to 6 are audit,
    // battery, browser, events, multimedia and web id, each with headers on.
    FieldDiagnosticLog.debug(TAG, UPDATE_DATA + value + DBVISITOR + visitorArray[index]);
    TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
    // Clearing first makes the visitor's rows replace the old table instead of being appended to
    // it.
    tableLayout.removeAllViews();
    visitorArray[index].visit();
    dismissProgress();
    // Set only after visit returns, so getIndexChanged then treats this option as already shown.
    currentIndex = index;
  }

  /**
   * Shows progress dialog to display data refresh status ot user.
   */
  public void showProgress() {
    // Each call builds a fresh spinner dialog that the user cannot cancel.
    ProgressDialog dialog = new ProgressDialog(this, 2132017455);
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setMessage(getString(R.string.loadingMsg));
    dialog.setCancelable(false);
    // While finishing, the new dialog is neither shown nor kept, and any earlier one is left as it
    // is.
    if (!isFinishing()) {
      FieldDiagnosticLog.debug(TAG, SHOW_PROGRESS);
      dialog.show();
      // The field still holds the previous dialog here, so this closes that one before the new one
      // replaces it, leaving at most one tracked dialog.
      dismissProgress();
      this.dialog = dialog;
    }
  }
}
