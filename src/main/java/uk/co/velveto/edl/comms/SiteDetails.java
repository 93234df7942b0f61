/*
 * Holds the base site URL that this package's request classes put in front of their API paths. It
 * is public, static and not final, so it can be reassigned at runtime.
 */
package uk.co.velveto.edl.comms;

public class SiteDetails
{
    public static String SITE_NAME = "https://www.projectlog.example";
}
