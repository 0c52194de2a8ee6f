/*
 * Robolectric tests showing that user attributes set through TalvoNix and PAgent become events
 * whose params reach the next log upload, along with device and misc fields. They also show that
 * logging obeys both the debug switch and the TalvoNixLogLevel tag. The uploadedParams helper
 * turns the events in Sdk.uploaded into a map from event name to param name and value.
 */
package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Sdk.start();
    }

    /** The params of each uploaded event, by event name (the last one of a name wins). */
    private static Map<String, Map<String, String>> uploadedParams() throws Exception {
        JSONArray events = Sdk.uploaded().getJSONArray("events");
        Map<String, Map<String, String>> byName = new HashMap<>();
        for (int i = 0; i < events.length(); i++) {
            Map<String, String> params = new HashMap<>();
            JSONArray array = events.getJSONObject(i).getJSONArray("params");
            // Each event's params arrive as an array of name/value objects, so a name repeated
            // within one event also keeps only its last value.
            for (int j = 0; j < array.length(); j++) {
                params.put(array.getJSONObject(j).getString("name"), array.getJSONObject(j).getString("value"));
            }
            byName.put(events.getJSONObject(i).getString("name"), params);
        }
        return byName;
    }

    @Test
    public void userDataReachesTheNextUpload() throws Exception {
        // The c and p referrer parameters come back below as the campaignOpenId and partnerId
        // params of the user-data events.
        Sdk.initRegistered(context, "utm_source=google&c=cmp-9&p=partner-4");
        // Fine-location permission, an enabled GPS provider and a last known fix at 12.5, 77.25
        // are what lie behind the latitude asserted in the upload's device block after
        // allowPermissionLocation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        TalvoNix.setAge(context, 30);
        TalvoNix.setPhoneno(context, "5550100");
        TalvoNix.setEmail(context, "user@example.org");
        assertEquals("client-7", TalvoNix.setClientUserId("client-7"));
        TalvoNix.allowPermissionLocation(context, true);

        Map<String, Map<String, String>> params = uploadedParams();
        assertEquals("30", params.get("_age").get("_age"));
        assertEquals("cmp-9", params.get("_age").get("campaignOpenId"));
        assertEquals("partner-4", params.get("_age").get("partnerId"));
        assertEquals("5550100", params.get("_phoneno").get("_phoneno"));
        assertEquals("user@example.org", params.get("_email").get("_email"));
        JSONObject upload = Sdk.backend.received("log").get(0);
        assertEquals("client-7", upload.getJSONObject("misc").getString("custom_one"));
        assertEquals(12.5, upload.getJSONObject("device").getDouble("latitude"), 0.001);
        assertEquals("U1000", TalvoNix.getUserId());
    }

    @Test
    public void genderAndBirthDateFollowTheirRules() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        assertEquals(TalvoNix.Gender.women, TalvoNix.setGender(context, "F"));
        assertEquals(PAgent.Gender.others, PAgent.setGender(context, "O"));
        // Gender codes are matched case-sensitively: lowercase f gives null, and the count of 2
        // below shows that it stores no _gender event.
        assertNull(TalvoNix.setGender(context, "f"));
        // PAgent.setAge takes the year last, while TalvoNix.setAge below takes it first. Here the
        // stored value is the current year minus 1990, which the test writes as years + 10; the
        // year 2000 below must give exactly years.
        PAgent.setAge(context, 1, 0, 1990);
        int years = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2000;
        assertTrue(AgentDatabase.getInstance().findAllEvent().stream().anyMatch(e -> e.params.toString().contains("\"" + (years + 10) + "\"")));
        TalvoNix.setAge(context, 2000, 0, 1);

        Map<String, Map<String, String>> params = uploadedParams();
        // Others comes from the PAgent call, the last _gender event. With no c in this referrer,
        // campaignOpenId is -1, and the count of 2 covers the F and O calls.
        assertEquals("Others", params.get("_gender").get("_gender"));
        assertEquals("-1", params.get("_gender").get("campaignOpenId"));
        assertEquals(2, AgentDatabase.getInstance().findAllEventCount().stream().filter(e -> e.eventName.equals("_gender")).findFirst().get().count);
        assertTrue(params.get("_age").get("_age").equals(String.valueOf(years)));
    }

    @Test
    public void debugSwitchTurnsTheLogOutputOnAndOff() {
        TalvoNix.setDebugEnabled(false);
        // ShadowLog.setLoggable sets what Log.isLoggable answers for that tag. With debug off,
        // ASSERT keeps the empty-key error out of the log, and ERROR lets it through once.
        ShadowLog.setLoggable("TalvoNixLogLevel", Log.ASSERT);
        TalvoNix.init(context, "", "channel-1");
        assertTrue(ShadowLog.getLogsForTag("TalvoNix - TalvoNix").isEmpty());
        ShadowLog.setLoggable("TalvoNixLogLevel", Log.ERROR);
        TalvoNix.init(context, "", "channel-1");
        assertEquals(1, ShadowLog.getLogsForTag("TalvoNix - TalvoNix").size());

        PAgent.setDebugEnabled(true);
        TalvoNix.init(context, "", "channel-1");
        // ShadowLog keeps earlier entries within a test, so get(0) is the line logged by the init
        // at ERROR level.
        assertEquals("AppKey can't be empty", ShadowLog.getLogsForTag("TalvoNix - TalvoNix").get(0).msg);
    }
}
