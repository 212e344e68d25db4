/*
 * Turns kernel traffic counters read from /proc into per-interval usage rows. readIfaceStats reads
 * per-interface totals and readUidStats reads per-interface, per-tag, per-set, per-uid totals.
 * Each subtracts the previous raw reading kept in ParamStore, writes the delta through
 * insertIfaceUsage or insertUidUsage, returns it in a list, then saves the raw reading as the next
 * baseline. Uid rows get a package from the package manager and a display name from a
 * launcher-label map that the first constructor builds and all instances share through static
 * fields. readIfaceStats skips a bad line and carries on, while readUidStats stops at the first
 * parse error and returns what it has.
 */
package app.netstats;

import app.vpn.parser.PatternHolder;
import app.vpn.parser.RegexUtil;

import app.events2.DataUsageStats;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import app.util2.ParamStore;
import app.util2.PackageManagerUtilBase;
import app.util2.PackageManagerUtilHolder;
import app.util2.TimeUtils;
import app.util2.Separators;
import app.util2.AppConfig2;
import app.util2.ErrorReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import emm.db.DataStoreProvider;
import app.events2.NetStatsEntry;
import app.diagnostics.FieldDiagnosticLog;

public class NetworkStatsFactory {
	private AppConfig2 appConfig2 = AppConfig2.getInstance();
	private Separators separators = Separators.getInstance();
	private TimeUtils timeUtils = TimeUtils.getInstance();
	private RegexUtil regexMatcher = RegexUtil.getInstance();
	private PackageManagerUtilBase packageUtil = PackageManagerUtilHolder.getInstance().getPackageUtil();
	/**
	 * Launcher query used by loadAppNames; the constructor adds the launcher category before the
	 * first load, so that load must stay after the addCategory call.
	 */
	private final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
	/**
	 * Matches a single hex letter; parseAcctTag uses it to tell a bare hex tag from a decimal one.
	 */
	private PatternHolder hexPattern = new PatternHolder("([A-F]|[a-f])");
	private final String activeState = "active";
	private final String unknownLabel = "UNKNOWN";
	private final String systemAppLabel = "System App";
	private final String androidSystemKey = "Android_System";
	private final String androidSystemLabel = "Android System";
	private final String dubaTag = "DUBAs";
	private ParamStore paramStore = ParamStore.getInstance();
	private final File qtaguidStatsFile;
	private final File netDevFile;
	private final File ifaceStatFile;
	private final File ifaceStatFmtFile;
	/**
	 * Both statics are shared by every instance: each constructor replaces appContext, while
	 * appNames maps package name to launcher label and is filled by the first constructor or an
	 * explicit loadAppNames call.
	 */
	public static Context appContext;
	public static HashMap appNames;

	public NetworkStatsFactory(Context context) {
		appContext = context;
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		qtaguidStatsFile = new File(new File("/proc/"),
				"net/xt_qtaguid/stats");
		netDevFile = new File(new File("/proc/"), "net/dev");
		ifaceStatFile = new File(new File("/proc/"),
				"net/xt_qtaguid/iface_stat");
		ifaceStatFmtFile = new File(new File("/proc/"),
				"net/xt_qtaguid/iface_stat_fmt");
		// Names load once per process; later instances reuse the existing map even when given a
		// different context.
		if(appNames == null)
			loadAppNames(context);
	}

	/**
	 * Blank keys and keys containing Android_System give the Android System label; otherwise the
	 * part before the first COLON is looked up in appNames. For example, "com.example:remote" is
	 * looked up as "com.example", and with no launcher entry that string itself is returned.
	 */
	private String resolveAppName(String key) {
		if (TextUtils.isEmpty(key))
			return androidSystemLabel;
		else if (key.contains(androidSystemKey))
			return androidSystemLabel;
		else {
			String appName = "";
			try {
				// process names like "package:service" are looked up by package
				if(key.contains(separators.COLON))
				{
					try
					{
						key = key.substring(0,key.indexOf(separators.COLON));
					}
					catch(Exception ex)
					{
						ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", ex);
					}
				}
				appName = (String) appNames.get(key);
			} catch (Exception ex) {
				ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", ex);
			}
			// The lookup failed or found nothing, so the stripped key stands in as the name.
			if (TextUtils.isEmpty(appName)) {
				appName = key;
			}
			// Reached only when the key became empty, such as a key that starts with the COLON
			// separator; the package manager then supplies the label.
			if(TextUtils.isEmpty(appName))
			{
				return packageUtil.getAppLabel(appContext, key);
			}
			else
				return appName;

		}

	}

	/**
	 * Returns the string "null", not a null reference, when the uid has no package; readUidStats
	 * checks for both.
	 */
	private String resolveUidName(int uid) {
		String pkg = packageUtil.getPackageNameForUidOrNull(appContext, uid);
		if (pkg != null)
			return pkg;
		else
			return "null";
	}

	/**
	 * A missing column counts as 0; a non-numeric value throws NumberFormatException, which ends
	 * readUidStats.
	 */
	private int parseIntValue(HashMap fields, String key) {
		String val = (String) fields.get(key);
		return val != null ? Integer.parseInt(val) : 0;
	}

	private long parseLongValue(HashMap fields, String key) {
		String val = (String) fields.get(key);
		return val != null ? Long.parseLong(val) : 0L;
	}

	/**
	 * Pairs headers and cells by position up to the shorter list, so a short row leaves trailing
	 * columns absent and they parse as 0.
	 */
	private void mapColumns(ArrayList columnHeaders, ArrayList row,
			HashMap fields) {
		fields.clear();
		int nColumns = Math.min(columnHeaders.size(), row.size());
		for (int i = 0; i < nColumns; i++) {
			fields.put((String) columnHeaders.get(i), (String) row.get(i));
		}
	}

	/**
	 * Splits on whitespace and colons and drops empty tokens, so "wlan0: 12 34" yields wlan0, 12
	 * and 34. A null line makes StringTokenizer throw NullPointerException.
	 */
	private void tokenize(String line, ArrayList tokens) {
		tokens.clear();
		StringTokenizer st = new StringTokenizer(line, " \t\n\r\f:");
		while (st.hasMoreTokens())
			tokens.add(st.nextToken());
	}

	/**
	 * Rebuilds appNames from every activity matching launcherIntent, keyed by package, so a
	 * package with several launcher activities keeps the label of the last one listed. On an
	 * exception the map keeps whatever entries were added before it.
	 */
	public void loadAppNames(Context context) {
		try {
			appNames = new HashMap();
			List launcherActivities = packageUtil.queryActivities(context,
					launcherIntent, 0);
			int nLaunchers = launcherActivities.size();

			for (int i = 0; i < nLaunchers; i++) {
				ResolveInfo info = (ResolveInfo) launcherActivities.get(i);
				appNames.put(info.activityInfo.packageName, packageUtil.getResolveInfoLabel(context, info).toString());
			}
		} catch (Exception ex) {
			ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", ex);
		}
	}

	/**
	 * Baselines are keyed by interface and field name joined with UNDERSCORE; an unset key reads
	 * as 0, which readIfaceStats treats as no previous reading.
	 */
	public long readBaseline(DataUsageStats u3, String key) {
		return paramStore.getLongOrDefault(appContext, u3.iface + separators.UNDERSCORE + key, 0L);
	}

	/**
	 * Stores the raw counter, not the delta, so the next read can subtract it.
	 */
	public void saveBaseline(DataUsageStats u3, String key, long value) {
		paramStore.setLongInRange(appContext,u3.iface + separators.UNDERSCORE + key, value, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	/**
	 * Uid baselines add the tag held in rxPackets, the counter set and the uid to the key, so each
	 * interface/tag/set/uid row keeps its own previous reading; readUidStats writes these keys
	 * with the same layout.
	 */
	public long readTaggedBaseline(NetStatsEntry u4, String key) {
		
		return paramStore.getLongOrDefault(appContext,u4.iface + separators.UNDERSCORE + u4.rxPackets + separators.UNDERSCORE + u4.set + separators.UNDERSCORE + u4.uid + separators.UNDERSCORE + key, 0L);
	}

	/**
	 * Writes one row to factory_adu when hasTraffic allows and returns the inserted id cast to
	 * int, or 0 when nothing was written or the insert threw. A missing package or app name is
	 * replaced by Android_System joined to the uid.
	 */
	public int insertUidUsage(NetStatsEntry u4) {
		int id = 0;
		if (u4.hasTraffic()) {
			Calendar cal = Calendar.getInstance();
			ContentValues values = new ContentValues();
			values.put("iface", u4.iface);
			if (!TextUtils.isEmpty(u4.apn))
				values.put("package_name", u4.apn);
			else
				values.put("package_name", new StringBuilder().append(androidSystemKey).append(separators.UNDERSCORE)
						.append(u4.uid).toString());
			if (!TextUtils.isEmpty(u4.operatorName))
				values.put("app_name", u4.operatorName);
			else
				values.put("app_name", new StringBuilder().append(androidSystemKey).append(separators.UNDERSCORE)
						.append(u4.uid).toString());
			values.put("cnt_set", Integer.valueOf(u4.set));
			values.put("rx_bytes", Long.valueOf(u4.rxBytes));
			values.put("tx_bytes", Long.valueOf(u4.txBytes));
			// Each column takes the field that readUidStats parsed from the stats column of the
			// same name, so stored columns line up with the source columns even though the field
			// names differ.
			values.put("rx_tcp_bytes", Long.valueOf(u4.rxOtherBytes));
			values.put("rx_udp_bytes", Long.valueOf(u4.txUdpBytes));
			values.put("rx_other_bytes", Long.valueOf(u4.rxTcpBytes));
			values.put("tx_tcp_bytes", Long.valueOf(u4.txOtherBytes));
			values.put("tx_udp_bytes", Long.valueOf(u4.rxUdpBytes));
			values.put("tx_other_bytes", Long.valueOf(u4.txTcpBytes));
			values.put("cycle", timeUtils.getCurrentHourRange());
			// Calendar field 5 is the day of month; uid rows carry no month or year, unlike
			// interface rows.
			values.put("day", Integer.valueOf(cal.get(5)));
			values.put("device_time", Long.valueOf(System.currentTimeMillis()));

			try {
				id = (int) DataStoreProvider.getStore(appContext).insert("factory_adu", values);
			} catch (Exception ex) {
				ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", ex);
			}
		}

		return id;
	}

	/**
	 * Same shape as insertUidUsage but for interface totals: it writes to factory_data_usage using
	 * the fields' own names and adds month and year.
	 */
	public int insertIfaceUsage(DataUsageStats u3) {
		int id = 0;
		if (u3.hasTraffic()) {
			Calendar cal = Calendar.getInstance();
			ContentValues values = new ContentValues();
			values.put("iface", u3.iface);
			values.put("rx_bytes", Long.valueOf(u3.rxBytes));
			values.put("tx_bytes", Long.valueOf(u3.txBytes));
			values.put("rx_tcp_bytes", Long.valueOf(u3.rxTcpBytes));
			values.put("rx_udp_bytes", Long.valueOf(u3.rxUdpBytes));
			values.put("rx_other_bytes", Long.valueOf(u3.rxOtherBytes));
			values.put("tx_tcp_bytes", Long.valueOf(u3.txTcpBytes));
			values.put("tx_udp_bytes", Long.valueOf(u3.txUdpBytes));
			values.put("tx_other_bytes", Long.valueOf(u3.txOtherBytes));
			values.put("cycle", timeUtils.getCurrentHourRange());
			values.put("day", Integer.valueOf(cal.get(5)));
			// Calendar months count from zero, hence the plus one.
			values.put("month", Integer.valueOf(1 + cal.get(2)));
			values.put("year", Integer.valueOf(cal.get(1)));
			values.put("device_time", Long.valueOf(System.currentTimeMillis()));

			try {
				id = (int) DataStoreProvider.getStore(appContext).insert("factory_data_usage", values);
			} catch (Exception ex) {
				ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", ex);
			}
		}

		return id;
	}

	/**
	 * Derives a tag from acct_tag_hex. A blank value gives 0, and a 0x value drops its last four
	 * characters and decodes the rest, so "0x1234abcd" gives 0x1234, which is 4660.
	 */
	public long parseAcctTag(String acctTagHex) {
		long tag = 0;
		if (!TextUtils.isEmpty(acctTagHex)) {
			if (acctTagHex.startsWith("0x")) {
				// A 0x value of four characters or fewer, such as "0x12", leaves the tag at 0.
				if (acctTagHex.length() > 4) {
					tag = Long.decode(acctTagHex.substring(0,
							acctTagHex.length() - 4));
				}
			} else {
				StringBuilder acctTagHexBuffer = new StringBuilder();
				// hex digits without a prefix are read as hex
				if (regexMatcher.matchGroups(acctTagHex, hexPattern, null,
						acctTagHexBuffer).length > 1 && acctTagHex.length() > 4) {
					// When the hex-letter match reports more than one group and the text is over
					// four characters, it is given a 0x prefix and cut the same way, so "1234abcd"
					// also gives 4660.
					acctTagHexBuffer
							.delete(0, acctTagHexBuffer.length());
					acctTagHexBuffer.append("0x")
							.append(acctTagHex);
					tag = Long.decode(acctTagHexBuffer.toString()
							.substring(
									0,
									acctTagHexBuffer.toString().length() - 4));
				} else {
					// Otherwise the value is decoded as a number, where Long.decode reads a
					// leading 0 as octal, and only the upper 32 bits are kept: "8589934592" gives
					// 2. Undecodable text throws NumberFormatException to the caller.
					long acctTag = Long.decode(acctTagHex).longValue();
					tag = acctTag >> 32;
				}
			}
		}

		return tag;
	}

	public List readIfaceStats() {
		List entries = new ArrayList();

		try {
			BufferedReader reader = null;
			ArrayList tokens = new ArrayList();
			DataUsageStats entry = null;

			try {
				DataUsageStats u3=null;
				reader = new BufferedReader(new FileReader(ifaceStatFmtFile));
				// Discards the header row.
				reader.readLine();

				do {
					String line = reader.readLine();

					if (line != null) {
						FieldDiagnosticLog.debug(dubaTag, line);
						tokenize(line, tokens);
						u3 = new DataUsageStats();

						try {
							// Columns are positional: 0 is the interface, 1 is rx bytes and 3 is
							// tx bytes. The per-protocol counters come from the odd columns 5
							// through 15 only when a row has more than five tokens; a row with 6
							// to 15 tokens throws on the index and is skipped.
							u3.iface = (String) tokens.get(0);
							u3.rxBytes = Long.parseLong(((String) tokens
									.get(1)));
							Long.parseLong(((String) tokens
									.get(2)));
							u3.txBytes = Long.parseLong(((String) tokens
									.get(3)));
							if (tokens.size() > 5) {
								Long.parseLong(((String) tokens
										.get(4)));
								u3.rxTcpBytes = Long.parseLong(((String) tokens
										.get(5)));
								u3.rxUdpBytes = Long
										.parseLong(((String) tokens
												.get(7)));
								u3.txTcpBytes = Long
										.parseLong(((String) tokens
												.get(11)));
								u3.txUdpBytes = Long
										.parseLong(((String) tokens
												.get(13)));
								u3.rxOtherBytes = Long
										.parseLong(((String) tokens
												.get(9)));
								u3.txOtherBytes = Long
										.parseLong(((String) tokens
												.get(15)));
							}

							// Keeps the raw counters before u3 is reduced to deltas; these raw
							// values, not the deltas, become the next baselines.
							entry = new DataUsageStats(u3);
							// Each counter becomes now minus baseline, and both a missing baseline
							// and a counter below its baseline, as after a reset, give 0. Example:
							// with baseline 1000, a reading of 1500 gives 500 and a reading of 800
							// gives 0; the first read for an interface gives 0.
							if (readBaseline(u3, "rx_bytes") > 0L) {
								if (u3.rxBytes >= readBaseline(u3, "rx_bytes"))
									u3.rxBytes -= readBaseline(u3, "rx_bytes");
								else
									u3.rxBytes = 0L;
							} else
								u3.rxBytes = 0L;

							if (readBaseline(u3, "tx_bytes") > 0L) {
								if (u3.txBytes >= readBaseline(u3, "tx_bytes"))
									u3.txBytes -= readBaseline(u3, "tx_bytes");
								else
									u3.txBytes = 0L;
							} else
								u3.txBytes = 0L;

							if (readBaseline(u3, "rx_udp_bytes") > 0L) {
								if (u3.rxUdpBytes >= readBaseline(u3,
										"rx_udp_bytes"))
									u3.rxUdpBytes -= readBaseline(u3,
											"rx_udp_bytes");
								else
									u3.rxUdpBytes = 0L;
							} else
								u3.rxUdpBytes = 0L;

							if (readBaseline(u3, "tx_udp_bytes") > 0L) {
								if (u3.txUdpBytes >= readBaseline(u3,
										"tx_udp_bytes"))
									u3.txUdpBytes -= readBaseline(u3,
											"tx_udp_bytes");
								else
									u3.txUdpBytes = 0L;
							} else
								u3.txUdpBytes = 0L;

							if (readBaseline(u3, "rx_tcp_bytes") > 0L) {
								if (u3.rxTcpBytes >= readBaseline(u3,
										"rx_tcp_bytes"))
									u3.rxTcpBytes -= readBaseline(u3,
											"rx_tcp_bytes");
								else
									u3.rxTcpBytes = 0L;
							} else
								u3.rxTcpBytes = 0L;

							if (readBaseline(u3, "tx_tcp_bytes") > 0L) {
								if (u3.txTcpBytes >= readBaseline(u3,
										"tx_tcp_bytes"))
									u3.txTcpBytes -= readBaseline(u3,
											"tx_tcp_bytes");
								else
									u3.txTcpBytes = 0L;
							} else
								u3.txTcpBytes = 0L;

							if (readBaseline(u3, "rx_other_bytes") > 0L) {
								if (u3.rxOtherBytes >= readBaseline(u3,
										"rx_other_bytes"))
									u3.rxOtherBytes -= readBaseline(u3,
											"rx_other_bytes");
								else
									u3.rxOtherBytes = 0L;
							} else
								u3.rxOtherBytes = 0L;

							if (readBaseline(u3, "tx_other_bytes") > 0L) {
								if (u3.txOtherBytes >= readBaseline(u3,
										"tx_other_bytes"))
									u3.txOtherBytes -= readBaseline(u3,
											"tx_other_bytes");
								else
									u3.txOtherBytes = 0L;
							} else
								u3.txOtherBytes = 0L;

							// The delta is returned and stored before the baselines move forward.
							entries.add(u3);
							insertIfaceUsage(u3);
							// Baselines advance even when insertIfaceUsage wrote nothing, so an
							// idle interval is not counted again later.
							saveBaseline(entry, "rx_bytes", entry.rxBytes);
							saveBaseline(entry, "tx_bytes", entry.txBytes);
							saveBaseline(entry, "rx_tcp_bytes",
									entry.rxTcpBytes);
							saveBaseline(entry, "tx_tcp_bytes",
									entry.txTcpBytes);
							saveBaseline(entry, "rx_udp_bytes",
									entry.rxUdpBytes);
							saveBaseline(entry, "tx_udp_bytes",
									entry.txUdpBytes);
							saveBaseline(entry, "rx_other_bytes",
									entry.rxOtherBytes);
							saveBaseline(entry, "tx_other_bytes",
									entry.txOtherBytes);
							continue;
						} catch (NullPointerException npe) {
							// Any per-line failure is reported and the loop moves on to the next
							// line.
							ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", npe);
							continue;
						} catch (NumberFormatException nfe) {
							ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", nfe);
							continue;
						} catch (Exception e) {
							ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", e);
							continue;
						}
					}
					// End of file.
					break;
				} while (true);
			} catch (IOException ioe) {
				ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "IOException", ioe);
			} catch (Exception e) {
				ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", e);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "IOException", e);
				} catch (Exception ex) {
					ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", ex);
				}
			}
		} catch (Exception ex) {
			ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", ex);
		}
		return entries;
	}

	/**
	 * Reads per-uid rows from the qtaguid stats file, maps cells to header names and computes
	 * deltas against baselines keyed by interface, tag, set and uid. Each delta is inserted before
	 * the raw values are saved. Unlike readIfaceStats, the first parse failure ends the whole
	 * read, and the entries gathered so far are returned.
	 */
	public List readUidStats() {
		List entries = new ArrayList();

		BufferedReader reader = null;
		String line = null;
		HashSet lines = new HashSet();
		ArrayList columnHeaders = new ArrayList();
		ArrayList tokens = new ArrayList();
		HashMap fields = new HashMap();
		// expectedlineNo counts accepted rows; lineNumber holds the last idx read.
		int lineNumber = 1;
		int expectedlineNo = 1;

		try {
			NetStatsEntry u4=null;
			reader = new BufferedReader(new FileReader(qtaguidStatsFile));
			line = reader.readLine();
			// An empty file gives a null header line, so the tokenizer throws NullPointerException
			// and an empty list is returned.
			tokenize(line, columnHeaders);

			do {
				line = reader.readLine();

				if (line != null) {
					tokenize(line, tokens);
					mapColumns(columnHeaders, tokens, fields);
					u4 = new NetStatsEntry();
					// a repeated line or a gap in the idx column ends the read
					if (lines.add(line)) {
						lineNumber = parseIntValue(fields, "idx");
						// The first data row must carry idx 2 and each later row one more than the
						// previous, so idx matches the row's line in the file: rows 2, 3 and 4
						// pass, and a jump to 6 stops the read.
						expectedlineNo += 1;
						if (lineNumber != expectedlineNo) {
							break;
						}
						u4.iface = (String) fields.get("iface");
						// A missing or "null" interface is recorded as UNKNOWN, which then also
						// forms part of the baseline key.
						if (u4.iface != null) {
							if (u4.iface
									.equalsIgnoreCase("null")) {
								u4.iface = unknownLabel;
							}
						} else {
							u4.iface = unknownLabel;
						}

						u4.uid = parseIntValue(fields, "uid_tag_int");
						u4.set = parseIntValue(fields, "cnt_set");
						// rxPackets here holds the tag from parseAcctTag, not a packet count, and
						// it is part of the baseline key.
						u4.rxPackets = parseAcctTag((String) fields
								.get("acct_tag_hex"));
						u4.rxBytes = parseLongValue(fields, "rx_bytes");
						parseLongValue(fields, "rx_packets");
						u4.txBytes = parseLongValue(fields, "tx_bytes");
						parseLongValue(fields, "tx_packets");
						// Fields take the columns named here. insertUidUsage and the baseline keys
						// use the same column-to-field pairing, so all three must change together.
						u4.txUdpBytes = parseLongValue(fields,
								"rx_udp_bytes");
						u4.rxUdpBytes = parseLongValue(fields,
								"tx_udp_bytes");
						u4.rxOtherBytes = parseLongValue(fields,
								"rx_tcp_bytes");
						u4.txOtherBytes = parseLongValue(fields,
								"tx_tcp_bytes");
						u4.rxTcpBytes = parseLongValue(fields,
								"rx_other_bytes");
						u4.txTcpBytes = parseLongValue(fields,
								"tx_other_bytes");
					} else {
						break;
					}
				} else {
					break;
				}
				try {
					// A uid with no package is labelled System App.
					u4.apn = resolveUidName(u4.uid);
					if (u4.apn == null || "null".equals(u4.apn)) {
						u4.apn = systemAppLabel;
						u4.operatorName = systemAppLabel;
					} else {
						u4.operatorName = ((String) appNames.get(u4.apn));
					}
				} catch (Exception ex) {
					ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", ex);
				}
				// operatorName is set again from the package through resolveAppName, which strips
				// any COLON suffix and falls back to the package itself; for System App it returns
				// System App.
				u4.operatorName = resolveAppName(u4.apn);

				// reading keeps the raw counters, which are saved as baselines after the delta is
				// stored; baseline starts as a copy so that only the counters below are replaced.
				final NetStatsEntry reading = new NetStatsEntry(u4);
				NetStatsEntry baseline = new NetStatsEntry(u4);
				// Each field is read back under the same key it is saved under at the end of the
				// loop, so these pairs must stay in step with those writes.
				baseline.rxBytes = readTaggedBaseline(u4, "rx_bytes");
				baseline.txBytes = readTaggedBaseline(u4, "tx_bytes");
				baseline.rxTcpBytes = readTaggedBaseline(u4,"rx_other_bytes");
				baseline.txTcpBytes = readTaggedBaseline(u4,"tx_other_bytes");
				baseline.rxOtherBytes = readTaggedBaseline(u4,"rx_tcp_bytes");
				baseline.txUdpBytes = readTaggedBaseline(u4,"rx_udp_bytes");
				baseline.txOtherBytes = readTaggedBaseline(u4, "tx_tcp_bytes");
				baseline.rxUdpBytes = readTaggedBaseline(u4, "tx_udp_bytes");
				

				// Same delta rule as readIfaceStats: no baseline, or a counter below it, yields 0.
				if (baseline.rxBytes > 0L) {
					if (u4.rxBytes >= baseline.rxBytes)
						u4.rxBytes -= baseline.rxBytes;
					else
						u4.rxBytes = 0L;
				} else
					u4.rxBytes = 0L;

				if (baseline.txBytes > 0L) {
					if (u4.txBytes >= baseline.txBytes)
						u4.txBytes -= baseline.txBytes;
					else
						u4.txBytes = 0L;
				} else
					u4.txBytes = 0L;

				if (baseline.txUdpBytes > 0L) {
					if (u4.txUdpBytes >= baseline.txUdpBytes)
						u4.txUdpBytes -= baseline.txUdpBytes;
					else
						u4.txUdpBytes = 0L;
				} else
					u4.txUdpBytes = 0L;

				if (baseline.rxUdpBytes > 0L) {
					if (u4.rxUdpBytes >= baseline.rxUdpBytes)
						u4.rxUdpBytes -= baseline.rxUdpBytes;
					else
						u4.rxUdpBytes = 0L;
				} else
					u4.rxUdpBytes = 0L;

				if (baseline.rxOtherBytes > 0L) {
					if (u4.rxOtherBytes >= baseline.rxOtherBytes)
						u4.rxOtherBytes -= baseline.rxOtherBytes;
					else
						u4.rxOtherBytes = 0L;
				} else
					u4.rxOtherBytes = 0L;

				if (baseline.txOtherBytes > 0L) {
					// This check is strictly greater, but an equal value gives 0 either way.
					if (u4.txOtherBytes > baseline.txOtherBytes)
						u4.txOtherBytes -= baseline.txOtherBytes;
					else
						u4.txOtherBytes = 0L;
				} else
					u4.txOtherBytes = 0L;

				if (baseline.rxTcpBytes > 0L) {
					if (u4.rxTcpBytes >= baseline.rxTcpBytes)
						u4.rxTcpBytes -= baseline.rxTcpBytes;
					else
						u4.rxTcpBytes = 0L;
				} else
					u4.rxTcpBytes = 0L;

				if (baseline.txTcpBytes > 0L) {
					if (u4.txTcpBytes >= baseline.txTcpBytes)
						u4.txTcpBytes -= baseline.txTcpBytes;
					else
						u4.txTcpBytes = 0L;
				} else
					u4.txTcpBytes = 0L;

				entries.add(u4);					
				insertUidUsage(u4);
				// Builds the shared key prefix of interface, tag, set and uid, each followed by
				// UNDERSCORE, then appends each field name to it.
				StringBuilder builder = new StringBuilder();
				builder.append(u4.iface).append(separators.UNDERSCORE).append(u4.rxPackets).append(separators.UNDERSCORE)
						.append(u4.set).append(separators.UNDERSCORE).append(u4.uid).append(separators.UNDERSCORE);
				String paramPrefix = builder.toString();
				builder.delete(0, builder.length());
				paramStore.setLongInRange(appContext, builder.append(paramPrefix).append("rx_bytes").toString(), reading.rxBytes, Long.MIN_VALUE, Long.MAX_VALUE);
				builder.delete(0, builder.length());
				paramStore.setLongInRange(appContext,builder.append(paramPrefix).append("tx_bytes").toString(), reading.txBytes, Long.MIN_VALUE, Long.MAX_VALUE);
				builder.delete(0, builder.length());
				paramStore.setLongInRange(appContext,builder.append(paramPrefix).append("tx_udp_bytes").toString(), reading.rxUdpBytes, Long.MIN_VALUE, Long.MAX_VALUE);
				builder.delete(0, builder.length());
				paramStore.setLongInRange(appContext, builder.append(paramPrefix).append("rx_udp_bytes").toString(), reading.txUdpBytes, Long.MIN_VALUE, Long.MAX_VALUE);
				builder.delete(0, builder.length());
				paramStore.setLongInRange(appContext, builder.append(paramPrefix).append("rx_tcp_bytes").toString(), reading.rxOtherBytes, Long.MIN_VALUE, Long.MAX_VALUE);
				builder.delete(0, builder.length());
				paramStore.setLongInRange(appContext, builder.append(paramPrefix).append("tx_tcp_bytes").toString(), reading.txOtherBytes, Long.MIN_VALUE, Long.MAX_VALUE);
				builder.delete(0, builder.length());
				paramStore.setLongInRange(appContext, builder.append(paramPrefix).append("rx_other_bytes").toString(), reading.rxTcpBytes, Long.MIN_VALUE, Long.MAX_VALUE);
				builder.delete(0, builder.length());
				paramStore.setLongInRange(appContext, builder.append(paramPrefix).append("tx_other_bytes").toString(), reading.txTcpBytes, Long.MIN_VALUE, Long.MAX_VALUE);
				// The accepted idx becomes the base for the next row's check.
				expectedlineNo = lineNumber;
				continue;
			} while (true);
		} catch (NullPointerException npe) {
			// A parse or read failure ends the loop, but entries already added are still returned.
			ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", npe);
		} catch (NumberFormatException nfe) {
			ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "Exception", nfe);
		} catch (IOException ioe) {
			ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "IOException", ioe);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				ErrorReporter.getInstance().errorWithCause("NMS:NetworkStatsFactory", "IOException", e);
			}
		}

		return entries;
	}

}
