/*
 * Holds a banner name and a web URL string, readable only through getters.
 */
package in.torvivik.models;

public class Banners {
    private String bannerName;
    private String webUrl;
    public String getBannerName() {
        return bannerName;
    }
    public String getWebUrl() {
        return webUrl;
    }
}
