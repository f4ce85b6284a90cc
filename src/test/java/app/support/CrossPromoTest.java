/*
 * Robolectric tests for update status, VAST ad filtering, config loading, the active-subscription
 * reader and a serializer descriptor. Each test calls static entry points directly and sets static
 * inputs, such as the locale and country, itself before calling.
 */
package app.support;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.yandex.metrica.impl.subscription.SimSubscription;
import com.yandex.metrica.impl.subscription.SubscriptionInfos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.List;

import kotlinx.serialization.descriptors.SerialDescriptor;
import login.request.PasswordAuthBody;
import ru.dalrira.KapukiKanuki.KKApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cross-promo config's update status and VAST ads, and the public Kotlin calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {

    @Test
    public void updateStatusFollowsTheLatestVersion() {
        // Each assertion checks the status for the version parsed just before it, so every parse
        // must stay paired with its check.
        CrossPromoManager.parseVersion("3.40");
        assertEquals(CrossPromoManager.UpdateStatus.MINOR_UPDATE, CrossPromoManager.checkUpdateStatus());
        CrossPromoManager.parseVersion("4.0");
        assertEquals(CrossPromoManager.UpdateStatus.MAJOR_UPDATE, CrossPromoManager.checkUpdateStatus());
        CrossPromoManager.parseVersion("3.40.1");
        assertEquals(CrossPromoManager.UpdateStatus.MAJOR_UPDATE, CrossPromoManager.checkUpdateStatus());
        CrossPromoManager.parseVersion("3.33");
        assertEquals(CrossPromoManager.UpdateStatus.OK, CrossPromoManager.checkUpdateStatus());
    }

    @Test
    public void vastDocumentsAreBuiltFilteredByLanguageAndCountry() {
        KKApplication.country = "DE";
        CrossPromoManager.setLocale("en");
        String ad = "{\"id\":\"%s\",\"package\":\"com.example.p\",\"language\":\"%s\",\"geo\":[\"%s\"],\"duration\":\"00:00:15\","
                + "\"click_through\":\"https://x/p\",\"media_files\":[{\"type\":\"video/mp4\",\"bitrate\":\"500\","
                + "\"width\":\"640\",\"height\":\"360\",\"url\":\"https://x/%s.mp4\"}]}";
        // Builds three ads inside a nested array: a1 matches language en and geo de, a2 differs in
        // language, and a3 differs in geo, so only a1 should remain.
        String ads = "[[" + String.format(ad, "a1", "en", "de", "a1") + "," + String.format(ad, "a2", "ru", "de", "a2") + ","
                + String.format(ad, "a3", "en", "fr", "a3") + "]]";
        CrossPromoManager.VastDocument[] documents = CrossPromoManager.parseVastDocuments(ads);
        // Exactly one document remains, and its XML holds only a1's media URL; the country "DE"
        // matched the lowercase geo entry "de".
        assertEquals(1, documents.length);
        String xml = documents[0].getXml();
        assertTrue(xml.contains("https://x/a1.mp4"));
        assertTrue(!xml.contains("a2.mp4") && !xml.contains("a3.mp4"));
        // Input that cannot be parsed yields null rather than an empty array.
        assertNull(CrossPromoManager.parseVastDocuments("not json"));
    }

    @Test
    public void loadConfigEndsWhenTheFetchCannotStart() throws Exception {
        // Reflection clears the private static remoteConfig field, so loadConfig runs without an
        // instance.
        java.lang.reflect.Field remoteConfig = RemoteConfigCrossPromo.class.getDeclaredField("remoteConfig");
        remoteConfig.setAccessible(true);
        remoteConfig.set(null, null);
        Thread load = new Thread(new RemoteConfigCrossPromo()::loadConfig);
        load.start();
        // Waits at most five seconds; if the thread is still alive after that, loadConfig blocked
        // instead of returning.
        load.join(5000);
        assertFalse(load.isAlive());
    }

    @Test
    public void activeSubscriptionsAndLoginBodies() {
        Context context = RuntimeEnvironment.getApplication();
        // With no SIMs registered the shadow manager reports none, so the list is empty.
        assertTrue(SubscriptionInfos.getActiveSubscriptions(context).isEmpty());
        SubscriptionInfo info = SubscriptionInfoBuilder.newBuilder()
                .setId(1).setMcc("250").setMnc("01").setCarrierName("Carrier").buildSubscriptionInfo();
        // Registers one SIM with MCC "250" and MNC "01" through the Robolectric shadow of
        // SubscriptionManager.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(info);
        List<SimSubscription> subscriptions = SubscriptionInfos.getActiveSubscriptions(context);
        assertEquals(1, subscriptions.size());
        // The string MCC "250" comes back parsed as Integer 250.
        assertEquals(Integer.valueOf(250), subscriptions.get(0).getMcc());
        assertEquals("Carrier", subscriptions.get(0).getCarrierName());

        // Checks the generated kotlinx.serialization descriptor: its serial name, and that the
        // property at index 1 is named password.
        SerialDescriptor descriptor = PasswordAuthBody.Companion.serializer().getDescriptor();
        assertEquals("com.xsolla.lib_login.entity.request.PasswordAuthBody", descriptor.getSerialName());
        assertEquals("password", descriptor.getElementName(1));
    }
}
