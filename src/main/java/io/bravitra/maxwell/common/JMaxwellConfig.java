package io.bravitra.maxwell.common;

/**
 * Connection settings of the push client, taken from the "maxwell" block of the sign-in answer
 * (JMaxwellManager.configMaxwellInfo). Empty until then.
 */
public class JMaxwellConfig {
    private static String maxWellEndPoint = "";
    private static String password = "";
    private static long userName = -1;

    public static synchronized String getMaxWellEndPoint() {
        return maxWellEndPoint;
    }

    public static synchronized void setMaxWellEndPoint(String endPoint) {
        maxWellEndPoint = endPoint == null ? "" : endPoint;
    }

    public static synchronized String getPassword() {
        return password;
    }

    public static synchronized void setPassword(String value) {
        password = value == null ? "" : value;
    }

    public static synchronized long getUserName() {
        return userName;
    }

    public static synchronized void setUserName(long value) {
        userName = value;
    }
}
