/*
 * Turns a parsed command response into TdcsCommand objects gathered in the public commands list.
 * visit either broadcasts a check-for-commands intent when a pending-commands marker is present,
 * or walks every top-level key, sending setParam arrays through visitCommands and other objects
 * through visitSingleCommand. Both of those require an "id" and hand off to visitCommand, which
 * picks pending, goSilent, setParam or generic handling. setParam commands are filled from the
 * config parser's param and link helpers, with link lists placed at data indexes after the plain
 * params.
 */
package app.gallano;

import android.content.Context;
import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;
import app.tellebex.CommandType;
import app.tellebex.ServiceLocator;
import app.tellebex.TdcsCommand;
import app.util2.AppConfig;
import app.util2.ClientIdentity;
import app.util2.MeterParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TdcpCommandResponseVisitor extends CommandResponseVisitor {
  /**
   * Grows across all visit calls; entries are only appended, through addCommand, and nothing in
   * this class removes them.
   */
  public final List commands;
  private final AppConfig keys;
  private final String logTag = "NMS:TdcpGetCmdResponseProcessorAWSVisitor";
  private final ClientIdentity settings;
  private final Context context;
  private final TdcpConfigParser configParser = ServiceLocator.getInstance().getHandler();
  private final String setParamTotalPrefix = "processSetParam - total params parsed: ";
  private final String otherCommandPrefix = "visitCommand - Process other Command: ";
  private final String addCommandPrefix = "add - TdcsCommand: ";
  private final String setParamPrefix = "processSetParam - command: ";
  private final String goSilentProcessMessage = "visitCommand - Process goSilent Command";
  private final String visitCommandPrefix = "visitCommand - Command: ";
  private final String pendingProcessMessage = "visitCommand - Process Pending Command";
  private final String visitIndexPrefix = "visit - cmd index: ";
  private final String pendingCommandsKey = "pendingCommands";
  private final String noCommandMessage = "No command or command id";
  private final String pathSeparator = "/";
  private final String pendingCmdsKey = "pendingCmds";
  private final String phase1Message = "Handle Phase 1 check for commands from pendingCommands";
  private final String visitPrefix = "visit - cmd from GET response: ";

  public TdcpCommandResponseVisitor(Context context) {
    settings = ClientIdentity.getInstance();
    keys = AppConfig.getInstance();
    commands = new ArrayList();
    this.context = context;
  }

  private void addCommand(TdcsCommand c) {
    FieldDiagnosticLog.debug(logTag, addCommandPrefix + c);
    commands.add(c);
  }

  /**
   * Adds the EULA links as one list entry at the given data index, only when the parser found at
   * least one; a null or empty result leaves the command unchanged.
   */
  private void addEulaLinks(TdcsCommand c, JSONObject jobj, JSONArray jarray, int index) throws JSONException {
    List list = configParser.getEulaLinks(context, jobj, jarray);
    if (list != null) {
      if (list.size() > 0) {
        c.setCommandDataList("name", "eula_links", null, index, list);
      }
    }
  }

  /**
   * Stores each link list from the parser's map at consecutive data indexes from index, and
   * returns how many it added so the caller can place later entries after them. Which key lands at
   * which index follows HashMap iteration order. E.g. index 3 with two link keys uses 3 and 4 and
   * returns 2.
   */
  private int addLinkCommands(TdcsCommand command, JSONObject jobj, JSONArray jsonArray, int index) throws JSONException {
    Map lMap = configParser.getLinkMap(jobj, jsonArray);
    if (lMap != null) {
      Set keySet = lMap.keySet();
      String[] keyArray = (String[]) keySet.toArray(new String[keySet.size()]);
      int len = keyArray.length;
      for (int i = 0; i < len; i++) {
        String key = keyArray[i];
        List list = (List) lMap.get(key);
        command.setCommandDataList("name", key, null, index + i, list);
      }
      return len;
    }
    return 0;
  }

  /**
   * Handles any command type without special handling; only an optional "text" field is carried
   * over, as data entry 0, and a missing or null "text" leaves the command without data.
   */
  private void addGenericCommand(String command, String cmdId, JSONObject jobj) throws JSONException {
    TdcsCommand c = new TdcsCommand(1);
    c.setCommand(command);
    c.setCommandId(cmdId);
    String text = null;

    if (!jobj.isNull("text")) {
      text = jobj.getString("text");
    }

    if (text != null) {
      c.setCommandData("name", "text", text, 0);
    }

    c.setSilentFlag("0");
    addCommand(c);
  }

  private void addPrivacyPolicyLinks(TdcsCommand c, JSONObject jobj, JSONArray jsonArray, int index) throws JSONException {
    List list = configParser.getPrivacyPolicyLinks(jobj, jsonArray);
    if (list != null) {
      if (list.size() > 0) {
        c.setCommandDataList("name", "privacy_policy_links", null, index + 1, list);
      }
    }
  }

  /**
   * Plain params fill data indexes 0 to n-1 and link lists follow them; the command is added to
   * the list before its link data is set, so the entry in commands is the same object that later
   * receives the links.
   */
  private void processSetParam(String command, String cmdId, JSONObject jobj) throws JSONException {
    FieldDiagnosticLog.debug(logTag, setParamPrefix + jobj);
    JSONArray jarray = jobj.names();
    int len = jarray.length();
    TdcsCommand c = new TdcsCommand(len);
    c.setCommand("setParam");
    c.setCommandId(cmdId);
    List plist = configParser.getParams(jobj, jarray);
    FieldDiagnosticLog.debug(logTag, setParamTotalPrefix + plist.size());
    int n = plist.size();

    for (int i = 0; i < n; ++i) {
      MeterParam p = (MeterParam) plist.get(i);
      c.setCommandData("name", p.getName(), p.getValue(), i);
    }

    c.setSilentFlag("0");
    addCommand(c);
    // With 3 plain params and 2 keyed link lists, those lists take indexes 3 and 4 and index
    // becomes 5; a eula_links entry then goes to 5, while addPrivacyPolicyLinks puts its list at
    // index + 1, which is 6.
    int index = n + addLinkCommands(c, jobj, jarray, n);

    for (int i = 0; i < jarray.length(); ++i) {
      String s = jarray.getString(i);
      if (s.compareTo("privacy_policy_links") == 0) {
        addPrivacyPolicyLinks(c, jobj, jarray, index);
      } else if (s.compareTo("eula_links") == 0) {
        addEulaLinks(c, jobj, jarray, index);
      }
    }
  }

  @Override
  public void visit(Context context, Object o) throws JSONException {
    FieldDiagnosticLog.debug(logTag, visitPrefix + o);
    StringBuilder stringBuilder = new StringBuilder();
    JSONObject jobj = (JSONObject) o;
    // A pending-commands marker only triggers a separate check for commands
    if (!jobj.isNull(pendingCommandsKey) || !jobj.isNull(pendingCmdsKey)) {
      FieldDiagnosticLog.debug(logTag, phase1Message);
      Intent intent = new Intent("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS");
      context.sendBroadcast(intent);
    } else {
      // A value with the wrong shape makes a JSONException propagate, stopping the keys after it;
      // commands added before it stay in the list.
      JSONArray jsonarray = jobj.names();
      if (jsonarray != null) {
        int len = jsonarray.length();
        for (int i = 0; i < len; ++i) {
          FieldDiagnosticLog.debug(logTag, visitIndexPrefix + i);
          String name = jsonarray.getString(i);
          // Only setParam holds an array of command objects; every other name must map to a single
          // object.
          if (name.compareTo("setParam") == 0) {
            JSONArray jsonary = jobj.getJSONArray(name);
            this.visitCommands(name, jsonary, stringBuilder);
          } else {
            JSONObject jobjx = jobj.getJSONObject(name);
            this.visitSingleCommand(name, jobjx, stringBuilder);
          }
        }
      }
    }
  }

  public void visitCommand(String command, String cmdId, JSONObject jobj, StringBuilder stringBuilder) throws JSONException {
    // The builder is shared across calls and cleared first, so each debug line holds only this
    // command and id.
    stringBuilder.delete(0, stringBuilder.length());
    stringBuilder.append(visitCommandPrefix);
    stringBuilder.append(command);
    stringBuilder.append(pathSeparator);
    stringBuilder.append(cmdId);
    FieldDiagnosticLog.debug(logTag, stringBuilder.toString());

    if (command.compareTo(pendingCmdsKey) == 0) {
      FieldDiagnosticLog.debug(logTag, pendingProcessMessage);
      TdcsCommand c = new TdcsCommand(0);
      c.setCommand(command);
      // A pending-commands entry gets id "0" whatever cmdId was passed.
      c.setCommandId("0");
      c.setSilentFlag("0");
      this.addCommand(c);
    } else if (command.equals(CommandType.TDCP_CMD_GOSILENT.toString())) {
      FieldDiagnosticLog.debug(logTag, goSilentProcessMessage);
      TdcsCommand c = new TdcsCommand(0);
      c.setCommand(command);
      c.setCommandId(cmdId);
      // Without a non-null "mode" field no command is added; only an exception is logged.
      if (!jobj.isNull("mode")) {
        c.setGoSilentMode(jobj.getString("mode"));
        c.setSilentFlag("0");
        this.addCommand(c);
      } else {
        FieldDiagnosticLog.logException(logTag, "Exception", new Exception());
      }
    } else if (command.equals(CommandType.TDCP_CMD_SETPARAM.toString())) {
      this.processSetParam(command, cmdId, jobj);
    } else {
      FieldDiagnosticLog.debug(logTag, otherCommandPrefix + command);
      this.addGenericCommand(command, cmdId, jobj);
    }
  }

  /**
   * An element without a non-null "id" is logged and skipped while the rest are still processed; a
   * non-object element makes getJSONObject throw.
   */
  public void visitCommands(String command, JSONArray jsonary, StringBuilder stringBuilder) throws JSONException {
    int len = jsonary.length();

    for (int i = 0; i < len; ++i) {
      JSONObject jobj = jsonary.getJSONObject(i);
      if (!jobj.isNull("id")) {
        String cmdId = jobj.getString("id");
        visitCommand(command, cmdId, jobj, stringBuilder);
      } else {
        FieldDiagnosticLog.debug(logTag, noCommandMessage);
      }
    }
  }

  public void visitSingleCommand(String command, JSONObject jobj, StringBuilder stringBuilder) throws JSONException {
    if (!jobj.isNull("id")) {
      String cmdId = jobj.getString("id");
      visitCommand(command, cmdId, jobj, stringBuilder);

    } else {
      FieldDiagnosticLog.debug(logTag, noCommandMessage);
    }
  }
}
