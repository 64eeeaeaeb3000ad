// Stand-in for the host platform: calls a business service by name (registry: every services.properties on the classpath).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Resolves a service name to a class through every services.properties on the classpath, read
 * once, then calls a new instance's method by reflection.
 */
public final class DispatchServiceHelper {
    private static Properties registry;

    private DispatchServiceHelper() {
    }

    /** Creates the class registered as serviceName and calls its public method methodName with args. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        // cloudId and appId are ignored here, whereas the platform routes the call by them.
        String className = serviceClassName(serviceName);
        if (className == null) {
            throw new IllegalStateException("no service registered as " + serviceName);
        }
        try {
            Class<?> type = Class.forName(className);
            Object service = type.getDeclaredConstructor().newInstance();
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service, args);
                }
            }
            throw new IllegalStateException("no method " + methodName + " with " + args.length
                    + " arguments on " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + serviceName + "." + methodName + ": " + e, e);
        }
    }

    /** The class registered as a service name, or null. */
    public static String serviceClassName(String serviceName) {
        String className = registry().getProperty(serviceName);
        return className == null ? null : className.trim();
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            Properties all = new Properties();
            try {
                Enumeration<URL> files = Thread.currentThread().getContextClassLoader()
                        .getResources("services.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        all.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read services.properties: " + e.getMessage(), e);
            }
            registry = all;
        }
        return registry;
    }
}
