/*
 * Checks that LicenseManager stays on the trial state unless a Premium provider verifies the key,
 * and that AbyssLinkServer.entitled then refuses access. The two-argument constructor gives the
 * shipped FREE_TRIAL edition. The four-argument constructor injects the edition and a provider
 * lambda to model no provider, a refusal and an I/O failure.
 */
package world.leviathan.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import world.leviathan.abysslink.AbyssLinkServer;
import world.leviathan.config.LeviathanConfig;

/** The build is Free Trial, and a Premium edition without a verified licence stays trial. */
class LicenseManagerTest {
    private final Logger logger = Logger.getLogger("LicenseManagerTest");
    /**
     * The file is never read here; tests set fields directly on this instance.
     */
    private final LeviathanConfig config = new LeviathanConfig(new File("unused.yml"), logger);

    @Test
    void shippedBuildIsFreeTrial() {
        LicenseManager license = new LicenseManager(config, logger);
        license.validate();
        assertEquals(Edition.FREE_TRIAL, license.edition());
        assertEquals(LicenseManager.State.TRIAL, license.state());
        assertFalse(AbyssLinkServer.entitled(license.edition(), license.isLicensed()));
    }

    @Test
    void premiumWithoutVerifiedLicenceStaysTrial() {
        // A key is set so that only the provider's answer decides the outcome.
        config.licenseKey = "any-key";
        LicenseManager noProvider = new LicenseManager(config, logger, Edition.PREMIUM, null);
        noProvider.validate();
        assertEquals(LicenseManager.State.TRIAL, noProvider.state());

        // The provider refuses, and the tier stays "trial" even though the result names another
        // tier.
        LicenseManager refused = new LicenseManager(config, logger, Edition.PREMIUM, key -> new PremiumLicenseProvider.Result(false, "gold"));
        refused.validate();
        assertEquals(LicenseManager.State.TRIAL, refused.state());
        assertEquals("trial", refused.tier());

        // A provider I/O error gives UNKNOWN rather than TRIAL, and that still grants no
        // entitlement.
        LicenseManager unreachable = new LicenseManager(config, logger, Edition.PREMIUM, key -> { throw new java.io.IOException("down"); });
        unreachable.validate();
        assertEquals(LicenseManager.State.UNKNOWN, unreachable.state());
        assertFalse(AbyssLinkServer.entitled(Edition.PREMIUM, unreachable.isLicensed()));
    }
}
