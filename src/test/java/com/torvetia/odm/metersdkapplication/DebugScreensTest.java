package com.torvetia.odm.metersdkapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.events2.LockEvent;
import app.login.MeterState;
import app.util2.ParamStore;

import eula.Eula;
import eula.EulaUtil;


import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The debug screens: the meter test panel drives the running engine's state machine, and the log
 * view shows the tables of the event store.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DebugScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
    }

    @Test
    public void meterButtonsSetTheStateOfTheRunningEngine() throws InterruptedException {
        TestMeterSdkActivity panel = panelOfARunningMeter();
        panel.findViewById(R.id.meter_off_button).performClick();
        assertTrue(waitFor(() -> meterState() == MeterState.ODM_METER_STATE_METER_OFF));
        panel.findViewById(R.id.meter_on_button).performClick();
        assertTrue(waitFor(() -> meterState() == MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL));
    }

    @Test
    public void notifyEulaButtonEmulatesAnUpdateThatMakesTheGermanEulaTheDefault() throws Exception {
        EulaUtil.getInstance().saveEulaLinks(app, Arrays.asList(eula("en", true), eula("de", false)));
        TestMeterSdkActivity panel = panelOfARunningMeter();

        ((CheckBox) panel.findViewById(R.id.emulate_de_eula_toggle)).setChecked(true);
        panel.findViewById(R.id.notify_eula_button).performClick();

        assertTrue(waitFor(() -> EulaUtil.getInstance().loadEulaLinks(app).stream().anyMatch(e -> "de".equals(e.getLanguage()) && e.isDefault())));
    }

    private TestMeterSdkActivity panelOfARunningMeter() throws InterruptedException {
        ParamStore params = ParamStore.getInstance();
        params.setStringValue(app, "panelist_id", "panelist-1");
        params.setBooleanValue(app, "eula.accepted", true);
        params.setIntValue(app, "meter_state", MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL.getCode());
        Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        assertTrue(waitFor(() -> MainForegroundService.initialized));
        app.sendBroadcast(new Intent("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL").setPackage(app.getPackageName()));
        assertTrue(waitFor(() -> params.getBoolean(app, "main_foreground_service_initialized")));
        // The engine's start-up message comes 2 s after its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Robolectric.buildActivity(TestMeterSdkActivity.class).setup().get();
    }

    private static Eula eula(String language, boolean isDefault) throws Exception {
        return Eula.fromJson(new JSONObject().put("language", language).put("default", isDefault)
                .put("link", "http://127.0.0.1:8380/eula/" + language).put("version", "20140801"));
    }

    @Test
    public void logViewShowsTheChosenTableAndHeadersAloneForAnEmptyOne() {
        for (String action : new String[]{"screen_off", "screen_on"}) {
            LockEvent event = new LockEvent(7, Boolean.TRUE);
            event.action = action;
            event.writeToDb("NMS:Test", app);
        }
        ViewLogActivity log = Robolectric.buildActivity(ViewLogActivity.class).setup().get();
        TableLayout table = log.findViewById(R.id.tableLayout);

        choose(log, "Events");
        assertEquals(3, table.getChildCount());
        assertEquals("screen_on", cell(table, 2, 1));

        // A single empty table still shows its header row; the combined view leaves it out.
        choose(log, "Browser");
        assertEquals(1, table.getChildCount());
        assertEquals("url", cell(table, 0, 0));
        choose(log, "All");
        assertEquals(3, table.getChildCount());
    }

    @Test
    public void aPressOfDeleteInTheLogViewsSearchFieldRemovesOneCharacter() {
        ViewLogActivity log = Robolectric.buildActivity(ViewLogActivity.class).setup().get();
        AutoCompleteTextView search = log.findViewById(R.id.autoCompleteTextView1);
        search.setText("Events");
        search.setSelection(6);

        press(search, KeyEvent.KEYCODE_DEL);
        assertEquals("Event", search.getText().toString());
    }

    @Test
    public void lettersTypedInTheLogViewsSearchFieldFollowEachOther() {
        ViewLogActivity log = Robolectric.buildActivity(ViewLogActivity.class).setup().get();
        AutoCompleteTextView search = log.findViewById(R.id.autoCompleteTextView1);
        search.setText("");

        press(search, KeyEvent.KEYCODE_L);
        press(search, KeyEvent.KEYCODE_O);
        press(search, KeyEvent.KEYCODE_G);
        assertEquals("Log", search.getText().toString());
    }

    /** A key pressed and released, as the keyboard sends it. */
    private static void press(AutoCompleteTextView field, int keyCode) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the table's name into the search field and presses Enter, as a person does. */
    private static void choose(ViewLogActivity log, String name) {
        AutoCompleteTextView search = log.findViewById(R.id.autoCompleteTextView1);
        search.setText(name);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    private MeterState meterState() {
        return MeterState.fromCode(ParamStore.getInstance().getInt(app, "meter_state"));
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
