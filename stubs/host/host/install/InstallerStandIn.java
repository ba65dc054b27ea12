// Stand-in for the system's package installer service (part of the Android host): as on a device,
// abandoning a session that is finished or unknown throws SecurityException; Robolectric's
// installer ignores it.
package host.install;

import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.class)
public class InstallerStandIn extends ShadowPackageInstaller
{
    @Implementation
    protected void abandonSession(final int sessionId)
    {
        if (getSessionInfo(sessionId) == null)
        {
            throw new SecurityException("Caller has no access to session " + sessionId);
        }
        super.abandonSession(sessionId);
    }
}
