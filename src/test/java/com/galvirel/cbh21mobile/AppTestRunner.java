package com.galvirel.cbh21mobile;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.ApiServer;
import stubserver.ChatServer;
import stubserver.HttpsFront;

/**
 * Robolectric with the stand-in API server and the chat server started once per JVM before the application is created;
 * the server's classes stay outside the sandbox so that tests and server share its state.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /**
     * Runs before any test of the class; a server that fails to start fails the whole class here
     * instead of each test timing out later.
     */
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            ApiServer.start();
            // the chat server beside it; SmackableImpl reads its host from cbh21.xmpp.host (the port stays 61205)
            System.setProperty("cbh21.xmpp.host", ApiServer.address());
            ChatServer.start();
            // the API stand-in over https too, and the host trusting its key as a phone trusts the real server's
            HttpsFront.start();
            HttpsFront.trustOnThisHost();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        // Every test mounts the storage card, clears the request log, and ends the app's process
        // afterwards.
        return PhoneLifecycle.class;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes of stubserver are loaded once, outside the sandbox, so tests read the same
        // Users, LOG and PUSH_INFO the servers write.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                // httpclient 4.5 whole from the class path: in the sandbox android-all's few old ones would come first
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
