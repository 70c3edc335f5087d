/*
 * Changes only the class-loader configuration of Robolectric's runner, excluding one package from
 * instrumentation; test classes take it up through @RunWith.
 */
package com.renvevel.mp200sdk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs under Robolectric but leaves android.serialport uninstrumented, so SerialPort's native
 * methods reach the serial_port library. Every test uses it: one sandbox loads the library.
 */
public class SerialPortTestRunner extends RobolectricTestRunner {
    public SerialPortTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("android.serialport")
                .build();
    }
}
