package app.gallano;

import devices.DeviceItem;
import eula.EulaDocument;

import java.util.ArrayList;

/**
 * What TdcpInitResponseParser.parseAck collects from an init reply.
 */
class ParseState {
    final ArrayList<String> mobileIds = new ArrayList<>();
    final ArrayList<String> deviceLinks = new ArrayList<>();
    final ArrayList<DeviceItem> devices = new ArrayList<>();
    final EulaDocument eulaDocument = new EulaDocument();
    String panelistId;
    String countryId;
    String householdId;
}
