/*
 * Singleton that gathers the TDCP helpers in one place. At construction it takes the shared
 * instances of the cache, post sender, config parser, init response parser, login keys and upgrade
 * sender. It also creates its own data helper and SMS JSON object and hands them all out through
 * getters. The request builder is not held; each call asks TdcpInitRequestBuilder.getInstance().
 */
package app.tellebex;

import app.gallano.LoginKeys;
import app.gallano.TdcpCache;
import app.gallano.TdcpConfigParser;
import app.gallano.TdcpDataHelper;
import app.gallano.TdcpInitRequestBuilder;
import app.gallano.TdcpInitResponseParser;
import app.gallano.TdcpSendPostJson;
import app.gallano.TdcpSendUpgradeJson;
import app.gallano.TdcpSmsJson;

public class ServiceLocator {
  private final TdcpSendPostJson statusStore;
  private final TdcpConfigParser handler;
  private final LoginKeys eventRecorder;
  private final TdcpInitResponseParser dispatcher;
  private final TdcpSmsJson memoryStatus;
  private final TdcpSendUpgradeJson upgradeSender;
  private final TdcpDataHelper dataHelper;
  private final TdcpCache cache;

  private static final ServiceLocator INSTANCE = new ServiceLocator();

  public ServiceLocator() {
    cache = TdcpCache.getInstance();
    statusStore = TdcpSendPostJson.getInstance();
    handler = TdcpConfigParser.getInstance();
    dispatcher = TdcpInitResponseParser.getInstance();
    eventRecorder = LoginKeys.getInstance();
    upgradeSender = TdcpSendUpgradeJson.getInstance();
    // Unlike the shared instances above, these two are created for each ServiceLocator, so a
    // second locator built with new gets its own copies.
    dataHelper = new TdcpDataHelper();
    memoryStatus = new TdcpSmsJson();
  }

  public static ServiceLocator getInstance() {
    return INSTANCE;
  }

  TdcpDataHelper getDataHelper() {
    return dataHelper;
  }

  public TdcpCache getCache() {
    return cache;
  }

  public TdcpConfigParser getHandler() {
    return handler;
  }

  public LoginKeys getEventRecorder() {
    return eventRecorder;
  }

  public TdcpInitResponseParser getDispatcher() {
    return dispatcher;
  }

  TdcpInitRequestBuilder getRequestBuilder() {
    return TdcpInitRequestBuilder.getInstance();
  }

  public TdcpSendPostJson getStatusStore() {
    return statusStore;
  }

  TdcpSendUpgradeJson getUpgradeSender() {
    return upgradeSender;
  }

  public TdcpSmsJson getMemoryStatus() {
    return memoryStatus;
  }
}
