package us.zoom.videomeetings;

/**
 * The signed-in user ("currentuser"); hhAdmin marks a meeting administrator, who may rename the
 * org's rooms.
 */
public class MyShipAccount {

    private String fullName;
    private boolean hhAdmin;

    public String getFullName() {
        return fullName;
    }

    public boolean isHhAdmin() {
        return hhAdmin;
    }
}
