package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import middleware.MiddlewareServer;

/**
 * Robolectric as the device: runs the app's classes in Robolectric's sandbox against the
 * stand-in middleware, which runs outside the sandbox (one server for the whole JVM) and whose
 * address the app reads from the "tv.middleware.url" setting.
 */
public class HostRunner extends RobolectricTestRunner {

    /**
     * Created once for the whole JVM and shared by every test class that uses this runner.
     */
    private static MiddlewareServer server;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The server starts when the runner is built, before any test, so the URL properties are
        // set before the app reads them.
        server();
    }

    public static synchronized MiddlewareServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port. The real address then comes from
                // getUrl.
                server = MiddlewareServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in middleware did not start", e);
            }
            System.setProperty("tv.middleware.url", server.getUrl());
            // The mediascope address is the same server under the /V13a path.
            System.setProperty("tv.mediascope.url", server.getUrl() + "/V13a");
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Middleware classes stay outside the sandbox, so they are loaded once rather than again
        // for each test's class loader.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("middleware")
                .build();
    }
}
