// Stand-in for the host platform's log factory: loggers that print to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            public void info(String message) {
                System.err.println("INFO " + owner.getSimpleName() + ": " + message);
            }

            public void error(String message) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message);
            }

            public void error(String message, Throwable cause) {
                error(message + " " + cause);
            }
        };
    }
}
