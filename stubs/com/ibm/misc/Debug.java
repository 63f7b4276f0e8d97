/*
 * Stand-in for the host runtime's tracer, which is not part of this project.
 * getInstance returns null, and so switches tracing off, unless the system
 * property hdwrCCA.debug is "true"; when it is on, every call is written to
 * standard error.
 */
package com.ibm.misc;

import java.util.Arrays;

public class Debug
{
    private final String component;

    private Debug(String component)
    {
        this.component = component;
    }

    public static Debug getInstance(String component)
    {
        if (!Boolean.getBoolean("hdwrCCA.debug")) {
            return null;
        }
        return new Debug(component);
    }

    public void entry(long level, String className, String method, Object... args)
    {
        print(level, className, "entry " + method + " " + Arrays.deepToString(args));
    }

    public void exit(long level, String className, String method)
    {
        print(level, className, "exit " + method);
    }

    public void exit(long level, String className, String method, Object result)
    {
        print(level, className, "exit " + method + " -> " + Arrays.deepToString(new Object[] { result }));
    }

    public void text(long level, String className, String method, String text)
    {
        print(level, className, "text " + method + ": " + text);
    }

    public void exception(long level, String className, String method, Throwable thrown)
    {
        print(level, className, "exception " + method + ": " + thrown);
    }

    private void print(long level, String className, String message)
    {
        System.err.println("[" + component + " " + level + "] " + className + " " + message);
    }
}
