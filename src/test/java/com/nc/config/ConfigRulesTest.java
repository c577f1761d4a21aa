/*
 * Checks ConfigChecker's pause rule and how AgentConfig.reparseConfigUrl stores a URL's addresses
 * in AddressStore.
 */
package com.nc.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nc.AgentTestSupport;
import com.nc.agent.android.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest extends AgentTestSupport {

    @Test
    public void configIsNeededOnceThePauseHasRun() {
        // No pause end stored means config is needed; one in the future suppresses it and one just
        // past needs it again.
        assertTrue(ConfigChecker.needsConfig(app));
        Preferences.getInstance().putLong(ConfigChecker.PAUSE_END, System.currentTimeMillis() + 60000L);
        assertFalse(ConfigChecker.needsConfig(app));
        Preferences.getInstance().putLong(ConfigChecker.PAUSE_END, System.currentTimeMillis() - 1L);
        assertTrue(ConfigChecker.needsConfig(app));
    }

    @Test
    public void reparsedAddressesAreKeptInBothForms() {
        assertNull(AddressStore.getAddresses("uploadUrl"));
        assertNull(AddressStore.getAddressesCompat("uploadUrl"));

        AgentConfig.reparseConfigUrl("http://localhost:8443/upload", 0, true);
        String[] addresses = AddressStore.getAddresses("uploadUrl");
        assertTrue(Arrays.asList(addresses).contains("127.0.0.1:8443/upload"));
        String[] compat = AddressStore.getAddressesCompat("uploadUrl");
        // Sorted because the compat form may hold the same addresses in another order.
        Arrays.sort(addresses);
        Arrays.sort(compat);
        assertArrayEquals(addresses, compat);
        assertNull(AddressStore.getAddresses("configUrl"));

        // false files under configUrl, and 9000 supplies the port the URL lacks.
        AgentConfig.reparseConfigUrl("https://localhost/config", 9000, false);
        assertTrue(Arrays.asList(AddressStore.getAddressesCompat("configUrl")).contains("127.0.0.1:9000/config"));
    }
}
