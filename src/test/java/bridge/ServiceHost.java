package bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for DownloadFileService: Robolectric never creates a service on start or
 * bind, so register() does.
 */
public class ServiceHost {
    /**
     * Creates the flavour's DownloadFileService and binds its action, held to the app's package,
     * to it, as Android would.
     */
    public static Service register() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Service> type = Class.forName(app.getPackageName() + ".DownloadFileService").asSubclass(Service.class);
        Service service = Robolectric.buildService(type).create().get();
        Intent action = new Intent(app.getPackageName() + ".IDownloadService").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action, new ComponentName(app, type), service.onBind(action));
        return service;
    }
}
