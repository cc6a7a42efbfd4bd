/*
 * Read-only holder for a version string and a flag, exposed through two getters.
 */
package in.torvivik.models;

public class AppUpdate {
    private String version;
    private boolean updateNecessary;

    public String getVersion() {
        return version;
    }

    public boolean isUpdateNecessary() {
        return updateNecessary;
    }

}
