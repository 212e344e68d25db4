/*
 * Holds one compile-time constant selecting ServerEnvironment.UAT for any code that reads it.
 */
package app.env;

import app.login.ServerEnvironment;

public abstract class EnvironmentConstants {
    public static final ServerEnvironment environment = ServerEnvironment.UAT;
}
