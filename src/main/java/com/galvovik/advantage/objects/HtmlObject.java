/*
 * Carries the outcome of one ad download from the code that fetches it to the code that shows it.
 * Every field starts at a neutral default and changes only through its setter, so a fresh object
 * means no URL, empty HTML, no error and a campaign present.
 */
package com.galvovik.advantage.objects;

/**
 * Result of an ad download: the requested URL, the HTML, an error text ("" when none) and whether
 * the HTML says that no campaign is booked.
 */
public class HtmlObject {

    private String url = null;
    private String source = "";
    /**
     * Success is an empty string, not null, so a caller can test the length without a null check.
     */
    private String error = "";
    private boolean noCampaign = false;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean getNoCampaign() {
        return noCampaign;
    }

    public void setNoCampaign(boolean noCampaign) {
        this.noCampaign = noCampaign;
    }
}
