package bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Plays Android's part for DownloadFileService. Android accepts implicit service intents from
 * apps that target an SDK below 21, as both flavours do, where Robolectric rejects them whatever
 * the target; and Robolectric never creates a service on start or bind, so register() does.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }

    /** Creates the flavour's DownloadFileService and binds its action to it, as Android would. */
    public static Service register() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Service> type = Class.forName(app.getPackageName() + ".DownloadFileService").asSubclass(Service.class);
        Service service = Robolectric.buildService(type).create().get();
        Intent action = new Intent(app.getPackageName() + ".IDownloadService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action, new ComponentName(app, type), service.onBind(action));
        return service;
    }
}
