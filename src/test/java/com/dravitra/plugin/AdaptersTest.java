/*
 * Robolectric tests that run AlternateTrackerAdapter and TertiaryTrackerAdapter inside a real
 * RecyclerView and check filtering, sorting, drag ordering and row binding by reading the laid-out
 * row views. TestSupport supplies the shared activity and mapView and is set up and torn down
 * around every test, and the self marker is placed at 0,0 so distances are measured from the
 * origin. show attaches an adapter, col settles the main looper and lays out all rows before
 * joining one column's text, and v reaches a view in one row; each check after show relies on that
 * order.
 */
package com.dravitra.plugin;

import static com.dravitra.plugin.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.maps.ar;
import com.atakmap.coremap.maps.coords.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;

/** The pane's list adapters: filter, sort, drag order and row binding, read from laid-out rows. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * Expected colour of mid-level battery text and lit signal bars: 50% and 16% battery show it,
     * while 51% and 60% are green and 15%, 8% and 5% are red.
     */
    private static final int ORANGE = Color.rgb(255, 165, 0);
    /**
     * Replaced on every show call; col and v read whichever adapter was shown last.
     */
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Distances are measured from this point, so a tracker at latitude 0.01 is about 1.11 km
        // away, shown as 1.1 km or 3648 ft.
        mapView.getSelfMarker().setPoint(new GeoPoint(0, 0));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    /**
     * A new RecyclerView each time, set as the activity's content so it is attached to a window
     * and can lay out rows.
     */
    private void show(RecyclerView.Adapter<?> a) {
        rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(a);
        activity.setContentView(rv);
    }

    /** Lays out every row and joins each row's text under id with commas. */
    private String col(int id) {
        // Runs work posted to the main thread, such as filter results and change notifications,
        // before the rows are measured.
        shadowOf(Looper.getMainLooper()).idle();
        // The 100000-pixel exact height makes the RecyclerView lay out every row, so getChildCount
        // matches the item count; a screen-sized height would leave rows out of the joined text.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 100000);
        StringJoiner j = new StringJoiner(",");
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Empty text still adds a segment, which is how expectations such as "Main USA,,Leeds
            // UK," show blank cells.
            j.add(this.<TextView>v(i, id).getText());
        }
        return j.toString();
    }

    /**
     * Child index equals adapter position only because nothing is scrolled and all rows are laid
     * out from the top.
     */
    private <T extends View> T v(int row, int id) {
        return rv.getChildAt(row).findViewById(id);
    }

    /**
     * trackerId, serial, name and nameTag all get the same text, so a test clears fields to see
     * which one a row falls back to.
     */
    private static TrackerRecord rec(String id, String source) {
        TrackerRecord r = new TrackerRecord();
        r.setTrackerId(id); r.setSerial(id); r.setName(id); r.setNameTag(id); r.setRecordSource(source);
        return r;
    }

    /** Nova has every field set; Bravo is named Zed under its tag; Cee shows its name Kilo; wifi and invalid have no GPS. */
    private static List<TrackerRecord> filterSet(String source) {
        // Bravo's battery stays at -1, which the "-1" filter case matches.
        TrackerRecord a = rec("Nova", source), b = rec("Bravo", source), c = rec("Cee", source);
        a.setRoleTag("Medic"); a.setModelTag("ModelX"); a.setAddress("Oslo"); a.setHwId("HW-9");
        a.setBattery(42); a.getAdditionalAttributes().put("Team", "Red"); a.setLocationType("gps");
        b.setName("Zed"); b.setLocationType("WIFI");
        c.setNameTag(null); c.setName("Kilo"); c.setLocationType("invalid"); c.setBattery(7);
        return List.of(a, b, c);
    }

    /**
     * cases alternates a query and the expected joined column; the query doubles as the assertion
     * message.
     */
    private void checkFilter(Consumer<String> filter, int id, String... cases) {
        for (int i = 0; i < cases.length; i += 2) {
            filter.accept(cases[i]);
            assertEquals(cases[i], cases[i + 1], col(id));
        }
    }

    @Test
    public void alternateFilterMatchesShownNameAddressSerialHwIdBatteryAttributesButNotRoleOrHiddenName() {
        AlternateTrackerAdapter ad = new AlternateTrackerAdapter(activity);
        show(ad);
        ad.setTrackers(filterSet(null));
        // zed finds nothing because Bravo shows its tag, not its name, and medic finds nothing
        // because role is not searched; no gps catches the WIFI and invalid location types but not
        // gps, and ee reaches Kilo only through its id Cee.
        checkFilter(ad::filter, R.id.name, "NOVA", "Nova", "oslo", "Nova", "hw-9", "Nova", "42", "Nova",
                "team", "Nova", "RED", "Nova", "bra", "Bravo", "-1", "Bravo", "zed", "", "medic", "",
                "kil", "Kilo", "no gps", "Bravo,Kilo", "", "Nova,Bravo,Kilo", "ee", "Kilo");
        // The last query, ee, stays applied to the new list, so of Bee and Ant only Bee shows.
        ad.setTrackers(List.of(rec("Bee", null), rec("Ant", null)));
        assertEquals("Bee", col(R.id.name));
    }

    @Test
    public void alternateHeaderClicksSortEachColumnAscThenDescWithOffsetTimes() {
        TrackerRecord a = rec("bravo", null), b = rec("S3", null), c = rec("alpha", null);
        a.setSerial("S2"); a.setAddress("Main st"); a.setBattery(80);
        a.setRawLastConnectionString("2024-01-02T00:00:00.000+00:00");
        b.setNameTag(null); b.setName(null); b.setRawLastConnectionString("2024-01-01T00:00:00.000+00:00");
        c.setSerial("S1"); c.setAddress("Zulu st"); c.setBattery(20); c.setRawLastConnectionString("bad");
        AlternateTrackerAdapter ad = new AlternateTrackerAdapter(activity);
        // Six plain views receive the header click listeners; the digit leading each step below
        // picks which one is clicked.
        View[] h = new View[6];
        for (int i = 0; i < 6; i++) {
            h[i] = new View(activity);
        }
        ad.setColumnHeaderClickListeners(h[0], h[1], h[2], h[3], h[4], h[5]);
        show(ad);
        ad.setTrackers(List.of(a, b, c));
        // A second click on the same header reverses its order, as the repeated steps on headers 1
        // and 4 show; header 3 puts the row with the unparseable time "bad" first, and the row
        // with no name or tag still shows S3.
        for (String s : new String[] {"1S3,alpha,bravo", "1bravo,alpha,S3", "0alpha,bravo,S3", "2S3,bravo,alpha",
                "3alpha,S3,bravo", "4S3,alpha,bravo", "4bravo,alpha,S3"}) {
            h[s.charAt(0) - '0'].performClick();
            assertEquals(s, s.substring(1), col(R.id.name));
        }
        // Clearing the filter keeps the last sort, header 4 descending.
        ad.filter("");
        assertEquals("bravo,alpha,S3", col(R.id.name));
    }

    @Test
    public void alternateFilterMatchingNothingUnderSortEmptiesShownRows() {
        AlternateTrackerAdapter ad = new AlternateTrackerAdapter(activity);
        show(ad);
        ad.setTrackers(List.of(rec("b", null), rec("a", null)));
        ad.sortByColumn(AlternateTrackerAdapter.COLUMN_NAME);
        assertEquals("a,b", col(R.id.name));
        // A query matching nothing under an active sort must give zero items and leave no stale
        // rows on screen.
        ad.filter("zzz");
        assertEquals(0, ad.getItemCount());
        assertEquals("", col(R.id.name));
    }

    @Test
    public void alternateRowShowsNameFallbacksShortAddressBatteryColourAndTagTint() {
        TrackerRecord a = rec("T", null), b = rec("x", null), c = rec("S", null), d = rec("D", null);
        // Addresses are shortened by country, United States of America to USA and England to UK; d
        // has no address and battery -1, so it shows an empty address and "--".
        a.setBattery(51); a.setColorTag("red"); a.setAddress("Main United States of America");
        b.setNameTag(""); b.setName("N"); b.setBattery(50); b.setColorTag("bogus");
        c.setNameTag(null); c.setName(null); c.setBattery(15); c.setAddress("Leeds England");
        AlternateTrackerAdapter ad = new AlternateTrackerAdapter(activity);
        show(ad);
        ad.setTrackers(List.of(a, b, c, d));
        assertEquals("T,N,S,D", col(R.id.name));
        assertEquals("Main USA,,Leeds UK,", col(R.id.address));
        assertEquals("51%,50%,15%,--", col(R.id.battery));
        // Battery text is green at 51%, orange at 50%, red at 15% and white with no reading; the
        // indicator takes the tag's colour for red and stays cyan for a bogus or missing tag.
        int[] colours = {Color.GREEN, ORANGE, Color.RED, Color.WHITE};
        int[] tints = {Color.RED, Color.CYAN, Color.CYAN, Color.CYAN};
        for (int i = 0; i < 4; i++) {
            assertEquals(colours[i], this.<TextView>v(i, R.id.battery).getCurrentTextColor());
            assertEquals(tints[i], v(i, R.id.status_indicator).getBackgroundTintList().getDefaultColor());
        }
    }

    @Test
    public void tertiaryFilterAlsoMatchesRoleAndModelAndDragOnlyWhenUnfilteredInDefaultOrder() {
        // Unlike the alternate adapter this one also matches role and model, and its serial_id
        // column shows Cee rather than the name Kilo.
        TertiaryTrackerAdapter ad = new TertiaryTrackerAdapter(activity, filterSet("traccar"));
        show(ad);
        checkFilter(ad::filter, R.id.serial_id, "NOVA", "Nova", "medic", "Nova", "modelx", "Nova", "oslo", "Nova",
                "hw-9", "Nova", "team", "Nova", "RED", "Nova", "42", "Nova", "-1", "Bravo", "zed", "",
                "kil", "Cee", "no gps", "Bravo,Cee", "ee", "Cee");
        // Drag stays off while a filter is active.
        assertFalse(ad.isDragEnabled());
        // The active query ee still applies to the new list, leaving only Bee.
        ad.setTrackers(List.of(rec("Bee", null), rec("Ant", null)));
        assertEquals("Bee", col(R.id.serial_id));
        ad.filter("");
        assertTrue(ad.isDragEnabled());
        assertEquals("Bee,Ant", col(R.id.serial_id));
        ad.sortBy(TertiaryTrackerAdapter.SortCriteria.NAME);
        ad.filter("");
        assertFalse(ad.isDragEnabled()); // clearing the filter keeps drag off under a sort
        ad.filter("a");
        ad.sortBy(TertiaryTrackerAdapter.SortCriteria.DEFAULT);
        assertFalse(ad.isDragEnabled()); // the default sort keeps drag off while filtered
    }

    @Test
    public void tertiarySortByEachCriterionFlipsOnSecondChoice() {
        // Worked data: names alpha, charlie, Delta and zulu; times 500, 1000, 2000 and none for q;
        // batteries from 0 to 90; q has no address and sits at 0,0 on the self marker.
        TrackerRecord p = rec("p", "traccar"), q = rec("q", "traccar"), r = rec("r", "traccar"), s = rec("s", "traccar");
        p.setNameTag("Delta"); p.setTimestamp(2000L); p.setBattery(10); p.setAddress("b st"); p.setSpeed(5);
        p.setAltitude(100); p.setLatitude(1); p.setLongitude(1);
        q.setNameTag(null); q.setName("charlie"); q.setBattery(90); q.setSpeed(50); q.setAltitude(10);
        r.setNameTag("alpha"); r.setTimestamp(1000L); r.setBattery(50); r.setAddress("C st"); r.setSpeed(20);
        r.setAltitude(300); r.setLatitude(2); r.setLongitude(2);
        s.setNameTag("zulu"); s.setTimestamp(500L); s.setBattery(0); s.setAddress("a"); s.setLatitude(3);
        s.setLongitude(3);
        TertiaryTrackerAdapter ad = new TertiaryTrackerAdapter(activity, List.of(p, q, r, s));
        show(ad);
        // NAME and ADDRESS ignore case and LAST_SEEN puts the missing time last, each flipping on
        // a repeat; BATTERY, SPEED and ALTITUDE start highest first; DISTANCE puts q last even at
        // zero distance; DEFAULT keeps the current order.
        String[] steps = {"NAME", "r,q,p,s", "NAME", "s,p,q,r", "LAST_SEEN", "s,r,p,q", "LAST_SEEN", "q,p,r,s",
                "BATTERY", "q,r,p,s", "ADDRESS", "s,p,r,q", "SPEED", "q,r,p,s", "DISTANCE", "p,r,s,q",
                "ALTITUDE", "r,p,q,s", "DEFAULT", "r,p,q,s"};
        for (int i = 0; i < steps.length; i += 2) {
            ad.sortBy(TertiaryTrackerAdapter.SortCriteria.valueOf(steps[i]));
            assertEquals(steps[i], steps[i + 1], col(R.id.serial_id));
            // Only the DEFAULT criterion turns drag on.
            assertEquals(steps[i], steps[i].equals("DEFAULT"), ad.isDragEnabled());
        }
    }

    @Test
    public void tertiaryItemMoveIgnoresOutOfRangeAndOrderFinishedReportsNewOrder() {
        TertiaryTrackerAdapter ad = new TertiaryTrackerAdapter(activity,
                List.of(rec("a", "traccar"), rec("b", "traccar"), rec("c", "traccar")));
        show(ad);
        List<List<TrackerRecord>> got = new ArrayList<>();
        ad.setOnOrderChangedListener(got::add);
        // A move to index 3 of three rows and a move from -1 are ignored; moving a from 0 to 2
        // gives b,c,a.
        ad.onItemMove(0, 3);
        ad.onItemMove(-1, 0);
        ad.onItemMove(0, 2);
        // The listener fires once, on onOrderFinished, with a list equal to the adapter's but a
        // separate object.
        ad.onOrderFinished();
        assertEquals("b,c,a", col(R.id.serial_id));
        assertEquals(1, got.size());
        assertEquals(ad.getTrackers(), got.get(0));
        assertNotSame(ad.getTrackers(), got.get(0));
    }

    /**
     * Assumes the text is Spanned and carries at least one ForegroundColorSpan, and returns the
     * first span's colour.
     */
    private static int spanColour(TextView t) {
        Spanned s = (Spanned) t.getText();
        return s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void tertiaryRowShowsBatteryChargingUnitsLocationWarningSignalAndCourse() {
        TrackerRecord l = rec("L", "lightbug"), t = rec("T", "traccar"), n = rec("N", "network"),
                m = rec("M", "network"), g = rec("G", "traccar");
        // L is lightbug at 5% with signal 15, T traccar charging at 16%, N network charging with
        // no battery reading, M network charging at 8%, G traccar at 60%.
        l.setBattery(5); l.setGsmSignal(15); l.setLocationType("wifi");
        t.setBattery(16); t.setCurrentCharging(true); t.setLocationType("gsm"); t.setGsmSignal(20);
        t.setSpeed(100); t.setAltitude(100); t.setLatitude(0.01);
        n.setCurrentCharging(true); n.setLocationType("invalid");
        m.setBattery(8); m.setCurrentCharging(true); m.setAltitude(50); m.setAgl(10); m.setTemperature(20.0);
        m.setCourse(90);
        g.setBattery(60); g.setLocationType("gps");
        TertiaryTrackerAdapter ad = new TertiaryTrackerAdapter(activity, List.of(l, t, n, m, g));
        show(ad);
        String bolt = " \u26a1\ufe0e";
        // Only L and T get a text suffix, and the bolt follows charging rows that have a battery
        // reading: T and M but not N.
        assertEquals("L (CHARGE),T (LOW BAT)" + bolt + ",N,M" + bolt + ",G", col(R.id.name));
        assertEquals("5%,16%,,8%,60%", col(R.id.battery));
        // Row 2 has no battery reading, so the loop skips its colour slot.
        int[] colours = {Color.RED, ORANGE, 0, Color.RED, Color.GREEN};
        // WIFI and GSM location types give a yellow assist warning and invalid a red No GPS one; M
        // with no type and G on gps hide it.
        String[] warn = {" (WIFI Assist / No GPS)", " (GSM Assist / No GPS)", " (No GPS)"};
        int[] warnColours = {Color.YELLOW, Color.YELLOW, Color.RED};
        for (int i = 0; i < 5; i++) {
            if (i != 2) {
                assertEquals(colours[i], this.<TextView>v(i, R.id.battery).getCurrentTextColor());
            }
            TextView w = v(i, R.id.location_status_text);
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, w.getVisibility());
            if (i < 3) {
                assertEquals(warn[i], w.getText().toString());
                assertEquals(warnColours[i], spanColour(w));
            }
        }
        // The settings button is clickable on the traccar row but not on the network row N.
        assertFalse(v(2, R.id.settings_button).isClickable());
        assertTrue(v(1, R.id.settings_button).isClickable());
        int[] bars = {R.id.signal_bar_1, R.id.signal_bar_2, R.id.signal_bar_3, R.id.signal_bar_4, R.id.signal_bar_5};
        // Signal 15 lights the first three of five bars in orange; unlit bars are #444444.
        for (int i = 0; i < 5; i++) {
            assertEquals(i < 3 ? ORANGE : Color.parseColor("#444444"),
                    ((ColorDrawable) v(0, bars[i]).getBackground()).getColor());
        }
        // T's signal container is hidden even though its signal is 20.
        assertEquals(View.GONE, v(1, R.id.signal_strength_container).getVisibility());
        // 100 km/h shows as 62.1 mph by default, altitude stays in metres, and the 0.01 degree
        // offset gives 1.1 km.
        assertEquals("Speed: 62.1 mph / Alt: 100 m / Dist: 1.1 km", this.<TextView>v(1, R.id.speed_altitude_text).getText());
        assertEquals(View.GONE, v(0, R.id.course_agl_container).getVisibility());
        // 20 degrees Celsius shows as 68.0 degrees Fahrenheit (20 × 9/5 + 32), and the arrow turns
        // to the 90 degree course.
        assertEquals("Temp: 68.0\u00b0F / Height: 10 m / Course: 90\u00b0", this.<TextView>v(3, R.id.agl_text).getText());
        assertEquals(90f, v(3, R.id.course_arrow).getRotation(), 0f);
        // Switching to km/h and feet changes every length: 100 m to 328 ft, 10 m to 33 ft and 1.1
        // km to 3648 ft; temperature stays in Fahrenheit.
        Preferences prefs = Preferences.getInstance(activity);
        prefs.setSpeedUnitMph(false);
        prefs.setDistanceUnitFeet(true);
        ad.notifyDataSetChanged();
        // Lays the rows out again after the change notification; the returned text is not needed.
        col(R.id.name);
        assertEquals("Speed: 100.0 km/h / Alt: 328 ft / Dist: 3648 ft", this.<TextView>v(1, R.id.speed_altitude_text).getText());
        assertEquals("Temp: 68.0\u00b0F / Height: 33 ft / Course: 90\u00b0", this.<TextView>v(3, R.id.agl_text).getText());
    }

    /**
     * Compares pixels with Bitmap.sameAs, so only bitmap drawables can match the resource.
     */
    private boolean shows(ImageView v, int res) {
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) ContextCompat.getDrawable(activity, res)).getBitmap());
    }

    @Test
    public void tertiaryStatusIconByLocationRoleAndMarkerColoursTheMarker() {
        // Rows 0 to 5 map roles to icons, ignoring case; row 6 has a role but latitude 0 and gets
        // the no-location icon; rows 7 to 9 have no icon role.
        String[] roles = {"Truck", "boat", "asset", "para", "drone", "sat", "Truck", null, null, "hostile"};
        int[] icons = {R.drawable.ic_steering_wheel, R.drawable.ic_boat, R.drawable.ic_pelican_case,
                R.drawable.ic_parachute, R.drawable.drone_icon, R.drawable.ic_starlink_dish, R.drawable.ic_no_location};
        List<TrackerRecord> list = new ArrayList<>();
        List<ar> markers = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            TrackerRecord r = rec("t" + i, "traccar");
            r.setRoleTag(roles[i]); r.setColorTag("Blue"); r.setLatitude(i == 6 ? 0 : 1);
            list.add(r);
            // Row 0's marker uses the .cot UID form and the others the bare id, and the blue
            // checks below show both are found; row 8's marker is never added to the map.
            ar m = new ar(i == 0 ? "t0.cot" : "t" + i, new GeoPoint(1, 1));
            if (i == 7) {
                m.setMetaString("type", "a-f-G");
            }
            if (i != 8) {
                mapView.getRootGroup().addItem(m);
            }
            markers.add(m);
        }
        TertiaryTrackerAdapter ad = new TertiaryTrackerAdapter(activity, list);
        show(ad);
        col(R.id.name);
        // Each found marker is coloured blue from the tag except row 6's, whose icon colour stays
        // 0.
        for (int i = 0; i < 7; i++) {
            assertTrue(roles[i] + i, shows(v(i, R.id.status_indicator), icons[i]));
            assertEquals(i == 6 ? 0 : Color.BLUE, markers.get(i).getIconColor());
        }
        // Row 7's marker carries a type meta string, and its indicator holds a ColorDrawable with
        // no background.
        ImageView tactical = v(7, R.id.status_indicator);
        assertTrue(tactical.getDrawable() instanceof ColorDrawable);
        assertNull(tactical.getBackground());
        assertEquals(Color.BLUE, markers.get(7).getIconColor());
        // Row 8, with no marker on the map, gets a blue oval; row 9, with role hostile, a blue
        // rectangle.
        int[] shapes = {GradientDrawable.OVAL, GradientDrawable.RECTANGLE};
        for (int i = 8; i < 10; i++) {
            ImageView shape = v(i, R.id.status_indicator);
            assertNull(shape.getDrawable());
            assertEquals(shapes[i - 8], ((GradientDrawable) shape.getBackground()).getShape());
            assertEquals(Color.BLUE, ((GradientDrawable) shape.getBackground()).getColor().getDefaultColor());
        }
        assertEquals(Color.BLUE, markers.get(9).getIconColor());
    }
}
