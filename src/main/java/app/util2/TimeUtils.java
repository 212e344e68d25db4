/*
 * Formats times and durations and works out day boundaries and hour-of-day labels, all through one
 * shared instance. Durations are rendered two ways: formatClockDuration wraps hours at 24 and pads
 * through appendTwoDigits, while formatDuration keeps the full hour count. formatIsoTimestamp and
 * formatCurrentDateTime build a new SimpleDateFormat on each call, in the US locale and the
 * default time zone; each replaces a bad result with a fixed string and logs the problem. The
 * labels from hourRangeLabel lag the hour of day by one, and isFirstHourLabel recognises the label
 * given for hour 0.
 */
package app.util2;

import app.diagnostics.FieldDiagnosticLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    private static final TimeUtils instance = new TimeUtils();
    private final CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
    private final AppConfig2 defaults = AppConfig2.getInstance();
    private final Separators separators = Separators.getInstance();
    public final String dateKey = "date";

    private final String hourRange23 = "23-24";
    private final String hourRange0 = "0-1";
    private final String hourRange1 = "1-2";
    private final String hourRange2 = "2-3";
    private final String hourRange3 = "3-4";
    private final String hourRange4 = "4-5";
    private final String hourRange5 = "5-6";
    private final String hourRange6 = "6-7";
    private final String hourRange7 = "7-8";
    private final String hourRange8 = "8-9";
    private final String hourRange9 = "9-10";
    private final String hourRange10 = "10-11";
    private final String hourRange11 = "11-12";
    private final String hourRange12 = "12-13";
    private final String hourRange13 = "13-14";
    private final String hourRange14 = "14-15";
    private final String hourRange15 = "15-16";
    private final String hourRange16 = "16-17";
    private final String hourRange17 = "17-18";
    private final String hourRange18 = "18-19";
    private final String hourRange19 = "19-20";
    private final String hourRange20 = "20-21";
    private final String hourRange21 = "21-22";
    private final String hourRange22 = "22-23";

    private final String timeFormatErrorMessage = "Failed to format time ";
    public final int oneMinuteMillis = 60 * 1000;//ms in a min
    private final String isoDateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
    private final String durationFormat = "%02d:%02d:%02d";
    private final String epochIsoTimestamp = "1970-01-01T00:00:00+00:00";
    private final int expectedIsoLength = 25;
    private final String shortDateTimeFormat = "MM/dd/yy, h:mm a";


    /**
     * Pads to at least two digits; zero and negative numbers both print as "00", and values of 100
     * or more print in full.
     */
    private void appendTwoDigits(StringBuilder sb, long number) {
        if (number <= 0) {
            sb.append("0");
            sb.append("0");
        } else if (number < 10) {
            sb.append("0");
            sb.append(number);
        } else {
            sb.append(number);
        }
    }

    public static TimeUtils getInstance() {
        return instance;
    }

    /**
     * Sets a Calendar to now and reads it back, so the result is the current instant in
     * milliseconds since the epoch.
     */
    public static  long getCurrentTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.getTimeInMillis();
    }

    /**
     * @param millis  duration in ms
     * @return  HH:MM:SS with whole days stripped.
     */
    public String formatClockDuration(final long millis) {
        final StringBuilder sb = new StringBuilder();
        // Each unit is computed from the full millisecond count and then wrapped. Example:
        // 90,061,000 ms is 25 h 1 m 1 s, and the hours wrap to 1, so the result is "01:01:01".
        long seconds = millis / 1000;

        if (seconds >= 60) {
            seconds = seconds % 60;
        }
        long minutes = (millis / 1000) / 60;

        if (minutes >= 60) {
            minutes = minutes % 60;
        }
        long hours = (millis / 1000) / 60 / 60;

        if (hours >= 24) {
            hours = hours % 24;
        }
        appendTwoDigits(sb, hours);
        sb.append(":");
        appendTwoDigits(sb, minutes);
        sb.append(":");
        appendTwoDigits(sb, seconds);

        return sb.toString();
    }

    public String formatDuration(long duration) {

        // Hours are not wrapped here, so 90,061,000 ms gives "25:01:01", unlike
        // formatClockDuration.
        return String.format(Locale.US, durationFormat,
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1)
                // "%02d:%02d:%02d" means that the string should have at least 2 chars for hours
                // minutes and seconds if it is less it pads it with 0... e.g. 5 -> 05

        );
    }

    public String formatIsoTimestamp(final long millis) {
        final StringBuilder sb = new StringBuilder();
        // The Z pattern gives an offset such as +0000; inserting a colon two characters before the
        // end turns it into +00:00.
        sb.append(new SimpleDateFormat(isoDateFormat, Locale.US).format(new Date(millis)));
        sb.insert(sb.length() - 2, ":");
        String formattedTime = sb.toString();

        // A four-digit year gives 19 characters of date and time plus 6 of offset, 25 in all; any
        // other length, such as for a year beyond 9999, is logged with the input millis and
        // replaced by the epoch timestamp.
        if (formattedTime.length() != expectedIsoLength) {
            sb.delete(0, sb.length());
            sb.append(millis).append(":").append(formattedTime);
            String errorMessage = sb.toString();
            logger.logError("NMS:TimeUtils", "Exception", new Exception(errorMessage));
            formattedTime = epochIsoTimestamp;
        }

        return formattedTime;
    }

    /**
     * One day is 86,400,000 ms; a larger input becomes 86,340,000, while exactly one day, smaller
     * values and negative values pass through unchanged.
     */
    public final long clampMillis(final long millis) {
        // Any value greater than 24 hours is reduced to this value
        final long oneDayMillis = 24 * 60 * 60 * 1000;

        // one minute less than a day
        return (millis > oneDayMillis) ? oneDayMillis - oneMinuteMillis : millis;
    }


	/*
	 * label of the current hour; see hourRangeLabel
	 */
    public String getCurrentHourRange() {

        final Calendar cal = Calendar.getInstance();
        // Hour of day from 0 to 23 in the default time zone.
        final int hour_24 = cal.get(Calendar.HOUR_OF_DAY);

        return hourRangeLabel(hour_24);
    }

    // labels lag the hour of day by one: 0 gives "23-24", 1 gives "0-1", 23 gives "22-23"
    public String hourRangeLabel(final int hour) {

        // Only hours 0 to 23 are matched below; any other value, negative or 24 and up, returns
        // this empty string.
        String hour_range = "";


        if (hour == 0) {
            return hourRange23;
        }

        if (hour == 1) {
            return hourRange0;
        }

        if (hour == 2) {
            return hourRange1;
        }
        if (hour == 3) {
            return hourRange2;
        }
        if (hour == 4) {
            return hourRange3;
        }
        if (hour == 5) {
            return hourRange4;
        }
        if (hour == 6) {
            return hourRange5;
        }
        if (hour == 7) {
            return hourRange6;
        }
        if (hour == 8) {
            return hourRange7;
        }
        if (hour == 9) {
            return hourRange8;
        }
        if (hour == 10) {
            return hourRange9;
        }
        if (hour == 11) {
            return hourRange10;
        }
        if (hour == 12) {
            return hourRange11;
        }
        if (hour == 13) {
            return hourRange12;
        }
        if (hour == 14) {
            return hourRange13;
        }
        if (hour == 15) {
            return hourRange14;
        }
        if (hour == 16) {
            return hourRange15;
        }
        if (hour == 17) {
            return hourRange16;
        }
        if (hour == 18) {
            return hourRange17;
        }
        if (hour == 19) {
            return hourRange18;
        }
        if (hour == 20) {
            return hourRange19;
        }
        if (hour == 21) {
            return hourRange20;
        }
        if (hour == 22) {
            return hourRange21;
        }
        if (hour == 23) {
            return hourRange22;
        }

        return hour_range;
    }

    public String formatCurrentDateTime() {
        String dateFormatted;
        try {

            final long currentTimeMillis = getCurrentTimeMillis();

            final SimpleDateFormat formatter = new SimpleDateFormat(shortDateTimeFormat, Locale.US);
            // DateFormat accepts the long as a Number; the US-locale pattern gives a two-digit
            // month, day and year, a 12-hour clock without a leading zero, and an AM/PM marker.
            dateFormatted = formatter.format(currentTimeMillis);
        } catch (Exception e) {
            // Any formatting exception is logged and becomes an empty string, so callers never see
            // the exception.
            FieldDiagnosticLog.errorWithCause("NMS:TimeUtils", timeFormatErrorMessage, e);
            dateFormatted = "";
        }
        return dateFormatted;
    }

    public long getTomorrowStartMillis() {
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Keeps today's date with hour, minute and second set to zero; this call leaves
        // milliseconds untouched, so the next line clears them.
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding a day after the truncation rolls over month and year ends, giving the start of
        // the next calendar day in the default zone.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public long getTodayStartMillis() {
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Same truncation as getTomorrowStartMillis, without the added day.
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public boolean isFirstHourLabel(final String hourRange) {
        // "23-24" is the label hourRangeLabel gives for hour 0, so only that label returns true; a
        // null argument returns false.
        return hourRange23.equals(hourRange);
    }

}
