package bridge;

import java.io.File;
import java.util.Properties;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric on the app that the system property "flavour" names (ssqyl or vellenex): its
 * resource apk, built by aapt from its manifest, and its manifest for the target SDK.
 */
public class FlavourRunner extends RobolectricTestRunner {
    public FlavourRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        String flavour = System.getProperty("flavour", "ssqyl");
        Properties config = new Properties();
        config.setProperty("android_resource_apk", new File("target/" + flavour + ".ap_").getAbsolutePath());
        config.setProperty("android_merged_manifest", new File("src/" + flavour + "/AndroidManifest.xml").getAbsolutePath());
        return config;
    }
}
