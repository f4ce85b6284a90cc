/*
 * Uses the base class unchanged, with its no-op loadConfig and initialize and the built-in ad
 * config.
 */
package app.support;

public class DefaultCrossPromo extends CrossPromoManager
{

}
