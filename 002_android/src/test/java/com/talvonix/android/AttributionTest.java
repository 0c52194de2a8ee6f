/*
 * Tests that an install referrer is stored, sent in the registration request and exposed through
 * TalvoNix, PAgent and PrefsReader, whether it arrives by the INSTALL_REFERRER broadcast or by the
 * Play install-referrer service. Each test starts from Sdk.start, so no singleton state leaks
 * between tests. It then delivers the referrer before or after TalvoNix.init. Finally it reads the
 * "referrer" object from the first "new" request the back-end stub received.
 */
package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import playstore.InstallReferrerService;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    /**
     * Holds both utm_ keys and the c, p, pkgName, className and dataUrl keys. The tests URL-encode
     * it once, so the SDK must decode it before splitting it on ampersands.
     */
    private static final String REFERRER = "utm_source=google&utm_medium=cpc&utm_campaign=spring&c=cmp-9&p=partner-4"
            + "&pkgName=com.talvonix.android&className=com.talvonix.android.ExampleHost$SecondActivity&dataUrl=app://offer/7";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Sdk.start();
    }

    /**
     * Waits up to 5 seconds for registration to finish, then returns the referrer object from the
     * first registration body. A referrer known before init lets registration go out without
     * waiting.
     */
    private static JSONObject registrationAtOnce() throws Exception {
        assertTrue(Sdk.registered(5));
        return Sdk.backend.received("new").get(0).getJSONObject("referrer");
    }

    @Test
    public void broadcastReferrerIsStoredAndSentAndTheCampaignComesBack() throws Exception {
        Sdk.sendReferrer(context, URLEncoder.encode(REFERRER, "UTF-8"));
        TalvoNix.init(context, "key-1", "channel-1");

        JSONObject referrer = registrationAtOnce();
        assertEquals("google", referrer.getString("utm_source"));
        assertEquals("spring", referrer.getString("utm_campaign"));
        PrefsReader prefs = new PrefsReader(context);
        assertEquals("cmp-9", prefs.getCampaign());
        assertEquals("app://offer/7", prefs.getDataurl());
        assertEquals("google", TalvoNix.getUtmSource());
        assertEquals("spring", TalvoNix.getCampaignName());
        assertEquals("spring", PAgent.getCampaignName());
        // The numeric campaign and channel ids are not in the referrer string; they come from the
        // registration reply the stub sends.
        assertEquals(100, TalvoNix.getCampaignId());
        assertEquals("google", PAgent.getChanelName());
        assertEquals(101, TalvoNix.getchannelId());
        assertEquals("cpc", TalvoNix.getMediaSource());
    }

    @Test
    public void playInstallReferrerIsStoredAndSent() throws Exception {
        // The two longs are the click and install-start timestamps, and they must reach the
        // registration body unchanged as g_clicktime and g_installstart.
        InstallReferrerService.install(RuntimeEnvironment.getApplication(), URLEncoder.encode(REFERRER, "UTF-8"), 1700000000L, 1700000100L);
        TalvoNix.init(context, "key-1", "channel-1");

        JSONObject referrer = registrationAtOnce();
        assertEquals("cpc", referrer.getString("utm_medium"));
        assertEquals(1700000000L, referrer.getLong("g_clicktime"));
        assertEquals(1700000100L, referrer.getLong("g_installstart"));
        assertEquals("partner-4", new PrefsReader(context).getPartner());
        assertEquals("spring", TalvoNix.getCampaignName());
    }

    @Test
    public void broadcastWithoutReferrerStoresNothingAndRegistrationWaitsForTheTimeOut() throws Exception {
        TalvoNix.init(context, "key-1", "channel-1");
        // Sent after init and with no referrer extra, so the SDK must ignore it rather than store
        // an empty referrer.
        Sdk.sendReferrer(context, null);

        assertNull(AppConfig.getInstance().installReferrer);
        assertEquals("", new PrefsReader(context).getCampaign());
        assertFalse(TransactionManager.getInstance(context, 10).isInstallReferrerReceived());
        // With no referrer, registration is held until the SDK stops waiting, hence 20 seconds
        // here against 5 elsewhere. It then sends an empty utm_source.
        assertTrue(Sdk.registered(20));
        JSONObject registration = Sdk.backend.received("new").get(0);
        assertEquals("", registration.getJSONObject("referrer").getString("utm_source"));
    }
}
