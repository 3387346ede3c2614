// Stand-in start of SeldaVel PDF Signer on a machine without Windows: it poses
// as Windows with MscapiStubProvider registered as "SunMSCAPI", so that the
// program's Windows paths (certificate store, trust setup) run. Not part of
// the program's jar; see the README.
package winstub;

import com.seldavel.signer.Main;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.nio.channels.ServerSocketChannel;
import java.security.Security;

public final class WindowsStubLauncher {

    public static void main(String[] args) throws Exception {
        prepare();
        Main.main(args);
    }

    /** Loads the JDK's own Linux parts first, then sets a Windows os.name and registers the stand-in provider. */
    public static void prepare() throws Exception {
        // Each of these reads os.name once, when first loaded, and fails when it says Windows.
        Toolkit.getDefaultToolkit();
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        Class.forName("java.lang.ProcessImpl");
        ServerSocketChannel.open().close();
        System.setProperty("os.name", "Windows 10");
        if (Security.getProvider("SunMSCAPI") == null) {
            Security.addProvider(new MscapiStubProvider());
        }
    }

    private WindowsStubLauncher() {}
}
